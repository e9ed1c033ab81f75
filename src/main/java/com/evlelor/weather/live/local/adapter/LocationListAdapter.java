/*
 * Shows saved addresses in a RecyclerView with two modes. In normal mode each row has a delete
 * button and a tap goes to the LocationChangeListener. In selection mode the button is hidden, and
 * a tap toggles the row's formatted address in selectedAddresses, which the row highlight
 * reflects. Deletion asks for confirmation, removes the data through Preference, then calls
 * OnAddressesChangedListener so the owner can refresh.
 */
package com.evlelor.weather.live.local.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    private boolean selectionMode = false;
    /**
     * Called after a deletion so the owner can reload addresses; selection-mode deletion depends
     * on it because the shown list is not edited there.
     */
    public interface OnAddressesChangedListener {
        void onAddressesChanged();
    }

    private OnAddressesChangedListener dataListener;
    private LocationChangeListener itemClickListener;
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * The selection is held as formatted-address strings, so rows with the same text are selected
     * and deleted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationListAdapter(Context context, ArrayList<Address> list, boolean selectionMode, LocationChangeListener itemClickListener,
                               OnAddressesChangedListener dataListener) {
        this.context = context;
        this.addresses = list;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.dataListener = dataListener;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction drops the current selection and redraws all rows.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isNothingSelected() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_location, viewGroup, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder viewHolder, int pos) {
        // Reset first because recycled rows may still carry an earlier highlight.
        viewHolder.rowLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            viewHolder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(pos).getFormatted_address())) {
                viewHolder.rowLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }
        viewHolder.locationText.setText(addresses.get(pos).getFormatted_address());
        // These lambdas capture pos at bind time; the range update in deleteAddress rebinds later
        // rows so their captured positions stay current.
        viewHolder.deleteButton.setOnClickListener(view -> showDeleteDialog(pos));
        viewHolder.rowLayout.setOnClickListener(view -> {
            if (selectionMode) {
                toggleAddress(addresses.get(pos).getFormatted_address());
            } else {
                itemClickListener.onItemClick(view, pos, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rowLayout;
        private TextView locationText;
        private ImageView deleteButton;

        public LocationViewHolder(View itemView) {
            super(itemView);
            locationText = itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            rowLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }

    private void toggleAddress(String address) {
        // if it was selected before then remove it. If not then add it
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // A full redraw updates the toggled row's highlight.
        notifyDataSetChanged();
    }

    public void showDeleteDialog(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_delete_address);
        alertDialogBuilder.setMessage(R.string.dialog_msg_delete_address);
        alertDialogBuilder.setPositiveButton(R.string.dialog_button_delete,
                (dialog, which) -> {
                    // In selection mode the tapped position is ignored and every selected address
                    // is deleted.
                    if (selectionMode) {
                        deleteSelectedAddresses();
                    } else {
                        deleteAddress(position);
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> {
        });

        alertDialogBuilder.show();
    }

    private void deleteSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            String address = selectedAddresses.get(i);
            // Removed from storage by address text; the in-memory list is left as is.
            Preference.removeAddressInDB(context, address);
        }
        selectedAddresses.clear();
        // The selection is cleared before notifying, so a reload starts with nothing selected.
        dataListener.onAddressesChanged();
    }

    private void deleteAddress(int position) {
        try {
            // The list entry is removed first, then the stored entry at the same index, which
            // relies on the list and the stored order matching.
            addresses.remove(position);
            Preference.removeDataBase(context, position);
            notifyItemRemoved(position);
            // Rebinds the rows after the removed one so their click lambdas get the shifted
            // positions.
            notifyItemRangeChanged(position, addresses.size());
            dataListener.onAddressesChanged();
        } catch (Exception e) {
            // Any exception, such as an out-of-range position, is only printed, and the remaining
            // steps are skipped.
            e.printStackTrace();
        }
    }
}

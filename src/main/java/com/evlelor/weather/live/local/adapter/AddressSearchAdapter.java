/*
 * Backs a list of address search results. Each row shows the formatted address, and tapping it
 * calls the LocationChangeListener with the row position and false. Rows are recycled through a
 * SearchViewHolder kept in the view tag.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private LocationChangeListener clickListener;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, LocationChangeListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly; it is not copied.
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay fixed when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;

        // A fresh row is inflated and its views are looked up once; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new SearchViewHolder();
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_location, null);
            holder.infoText = convertView.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        holder.infoText.setText(address.getFormatted_address());

        // Set on every bind, so a recycled row reports its current position rather than the one it
        // was built for.
        holder.itemLayout.setOnClickListener(view -> clickListener.onItemClick(view, position, false));

        return convertView;
    }

    public class SearchViewHolder {
        TextView infoText;
        LinearLayout itemLayout;
    }
}

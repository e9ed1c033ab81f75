/*
 * Shows the stored address list with a switch for using the current location, lets the user select
 * and delete addresses, and opens the search screen to add more. Addresses are read from
 * `Preference` into `addresses` and handed to `LocationListAdapter`, which reports row taps to
 * `onItemClick` and deletions to `onAddressesChanged`. Every toggle, add or delete sets
 * `addressListChanged`, refreshes all widgets and restarts the notification service when the
 * ongoing-notification preference is on. Leaving returns `RESULT_OK`, with a change flag extra
 * when something changed. Tapping a row also returns the chosen formatted address.
 */
package com.evlelor.weather.live.local.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.adapter.LocationListAdapter;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.service.NotificationService;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity
        implements LocationListAdapter.OnAddressesChangedListener,
        LocationChangeListener {

    /**
     * Backing list for the adapter. Reloads replace this reference instead of filling it, so each
     * reload also builds a new adapter over the new list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * True from the edit tap until the delete button is tapped with nothing selected. Each new
     * adapter is built with this value.
     */
    private boolean inDeleteMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by the toggle, by a successful search result and by deletions. It is reported to the
     * caller as the `KEY_ADDRESS_LIST_BE_CHANGED` extra.
     */
    private boolean addressListChanged = false;
    private RecyclerView recyclerView;
    private LinearLayout bannerLayout;
    private LocationListAdapter adapter;
    private ImageView editButton;
    private ImageView deleteButton;

    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    Toolbar toolbar;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * First stored address at creation; stays null when the list is empty.
     */
    private Address firstAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is attached again on every resume, and only when ad consent is given.
        showBanner();
    }

    private void showBanner() {
        if (AdHelper.hasAdConsent(this)) {
            AdHelper.attachAdView(this, bannerLayout, AdPlacement.mainBanner);
        }
    }

    private void initViews() {
        addresses = Preference.getAddressList(this);
        // A null or empty stored list becomes a fresh list, so the adapter never gets null.
        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();
        }

        if (addresses.size() > 0) {
            firstAddress = addresses.get(0);
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editButton = findViewById(R.id.iv_edit_location);
        deleteButton = findViewById(R.id.iv_delete_location);
        recyclerView = findViewById(R.id.rv_my_location);
        // The adapter starts out of selection mode, because `inDeleteMode` is still false here.
        // This activity serves as both of its listeners.
        adapter = new LocationListAdapter(this, addresses, inDeleteMode, this, this);
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Only the edit button shows at first; the delete button appears in delete mode.
        deleteButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The saved state is applied before the listener is attached, so `setChecked` does not
        // fire the listener or mark the list as changed.
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                addressListChanged = true;
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                    currentLocationEnabled = true;
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                    currentLocationEnabled = false;
                }
                // Marks the current-location weather as needing a refresh, since the toggle
                // decides whether it is used.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(),
                        ApplicationModules.IS_NEED_UPDATE_CURRENT);
                WeatherUtils.updateAllWidgets(getContext());
                startNotificationIfNeeded();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithResult();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterDeleteMode();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    // With nothing selected, the delete button just leaves delete mode. Otherwise
                    // the adapter shows its confirmation dialog and later reports back through
                    // `onAddressesChanged`.
                    if (adapter.isNothingSelected()) {
                        inDeleteMode = false;
                        deleteButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                        adapter.setSelectionMode(false);

                    } else {
                        adapter.showDeleteDialog(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one `onActivityResult` checks for.
                startActivityForResult(intent, 115);
            }
        });
    }

    /**
     * Closing through this path also goes via `exitWithResult`, so the empty-list check applies
     * there too.
     */
    @Override
    public synchronized void finishOnce() {
        exitWithResult();
    }

    /**
     * Leaving is blocked with a toast when there are no addresses and the current location is off.
     * The toggle state is read from preferences here, not from the field. Example: an empty list
     * with the toggle off shows the toast and stays open. The same list with the toggle on returns
     * `RESULT_OK`.
     */
    private void exitWithResult() {
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if ((Preference.getAddressList(getContext()) == null
                || (addresses != null && addresses.size() == 0))
                && !currentLocationEnabled) {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();

        } else {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            // The extra is put on the same Intent object that was passed to `setResult`.
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from the search screen reload the list. The search screen closes
        // without a result when the tapped address is already stored.
        if (resultCode == Activity.RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            addresses = Preference.getAddressList(this);
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            // The selection is taken from the old adapter and given to the new one, so checked
            // rows stay checked after the reload.
            List<String> removedAddress = new ArrayList<>();
            if (adapter != null) {
                removedAddress = adapter.getSelectedAddresses();
            }
            adapter = new LocationListAdapter(this, addresses, inDeleteMode, MyLocationActivity.this, MyLocationActivity.this);

            adapter.setSelectedAddresses(removedAddress);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Buttons follow the list: both are hidden when it is empty, otherwise the one
            // matching the current mode is shown.
            if (addresses == null || addresses.size() == 0) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                if (inDeleteMode) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }
            }
            WeatherUtils.updateAllWidgets(getContext());
            startNotificationIfNeeded();
        }
    }


    /**
     * The service is restarted only when the ongoing-notification preference is on, so it can pick
     * up the new address set.
     */
    private void startNotificationIfNeeded() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    /**
     * Does nothing when already in delete mode. Otherwise it swaps the buttons and puts the
     * adapter into selection mode, creating the adapter if none exists yet.
     */
    private void enterDeleteMode() {
        if (!inDeleteMode) {
            inDeleteMode = true;
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addresses, inDeleteMode, MyLocationActivity.this, MyLocationActivity.this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setSelectionMode(inDeleteMode);
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Reacts only to taps on the row view. It returns the tapped address's formatted address and
     * the change flag to the caller, then closes.
     */
    @Override
    public void onItemClick(View view, int position, boolean inDeleteMode) {
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            intent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onAddressesChanged() {
        // In delete mode the adapter is rebuilt over the stored list, since deleting the
        // selection removes entries from storage only.
        if (inDeleteMode) {
            // The stored list is copied into a new ArrayList, so `addresses` does not share the
            // list object returned by storage.
            List<Address> addressList = Preference.getAddressList(getContext());
            if (addressList == null || (addressList != null && addressList.size() == 0)) {
                addresses = new ArrayList<>();
            } else {
                addresses = new ArrayList<>(addressList);
            }
            adapter = new LocationListAdapter(this, addresses, inDeleteMode, MyLocationActivity.this, MyLocationActivity.this);
            recyclerView.setAdapter(adapter);
        }
        // Every deletion counts as a change, whether or not the screen was in delete mode.
        addressListChanged = true;
        // An empty list hides both buttons; `inDeleteMode` itself is left as it is.
        if (addresses.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (inDeleteMode) {

            }
        }

        WeatherUtils.updateAllWidgets(getContext());
        startNotificationIfNeeded();
    }
}

/*
 * Feeds a ViewPager one WeatherHomeFragment per saved address. With two or more addresses it adds
 * a copy of the last address before the first and a copy of the first after the last, so the pager
 * can wrap around. getCount and initFragments share this size rule, getAddressIndex turns a pager
 * position into a list index, and getItem fills the fragments cache lazily. refreshFragment,
 * reloadPage and updateFragmentAddress act only on positions whose fragment getItem has already
 * built.
 */
package com.evlelor.weather.live.local.adapter;

import android.util.SparseArray;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evlelor.weather.live.local.fragments.WeatherHomeFragment;
import com.evlelor.weather.live.local.models.Location.Address;

import java.util.ArrayList;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Cache of built fragments keyed by pager position; a null entry means getItem has not created
     * that page yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean loopEnabled = true;

    public AddressPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;

        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        initFragments();
    }

    private void initFragments() {
        this.fragments.clear();
        int addressCount = this.addresses.size();
        // Two extra slots hold the wrap copies, e.g. 3 addresses give 5 positions; 0 or 1 address
        // gets no copies.
        int count = addressCount > 1 ? addressCount + 2 : addressCount;

        for (int i = 0; i < count; i++) {
            this.fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int index = getAddressIndex(position);

        // The boolean passed to newInstance is false only at position 1, which holds the first
        // address when there are two or more.
        if (this.fragments.get(position) == null) {
            this.fragments.put(position, WeatherHomeFragment.newInstance(this.addresses.get(index), position != 1));
        }

        return this.fragments.get(position);
    }

    /**
     * Calculates the address index for a pager position. Position 0 maps to the last address
     * and position count + 1 to the first.
     */
    public int getAddressIndex(int position) {
        int index;
        int count = addresses.size();

        // With 3 addresses positions map 0→2, 1→0, 2→1, 3→2, 4→0; with one address only position 0
        // occurs and the first branch maps it to 0.
        if (position == 0) {
            index = count - 1;
        } else if (position == count + 1) {
            index = 0;
        } else {
            index = position - 1;
        }

        return index;
    }

    @Override
    public int getCount() {
        int addressCount = this.addresses.size();
        return addressCount > 1 ? addressCount + 2 : addressCount;
    }

    public void refreshFragment(int position) {
        int count = addresses.size();
        // Only real pages are refreshed; the two wrap copies are skipped. A single address has
        // none, so its page 0 is real.
        boolean update = count == 1 || position != 0 && position != count + 1;

        if (this.fragments.get(position) != null && update) {
            ((WeatherHomeFragment) this.fragments.get(position)).updateAdLayout();
        }
    }

    public void reloadPage(int position) {
        int count = addresses.size();
        boolean update;
        int index;

        // Same mapping as getAddressIndex, also deciding whether the page is real.
        if (position == 0) {
            index = count - 1;
            update = count == 1;
        } else if (position == count + 1) {
            index = 0;
            update = false;
        } else {
            index = position - 1;
            update = true;
        }

        // the wrap-around copies at both ends are skipped; a single address has none
        if (this.fragments.get(position) != null && update) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) this.fragments.get(position);
            // The second argument is true only when the page shows the first address.
            fragment.setAddress(addresses.get(index), (index == 0));
            fragment.updateAdLayout();
        }
    }

    public void updateFragmentAddress(int position) {
        int index;
        int count = addresses.size();

        if (position == 0) {
            index = count - 1;
        } else if (position == count + 1) {
            index = 0;
        } else {
            index = position - 1;
        }

        // Unlike reloadPage, this also updates the wrap copies at both ends.
        if (this.fragments.get(position) != null) {
            WeatherHomeFragment fragment = (WeatherHomeFragment) this.fragments.get(position);
            fragment.setAddress(addresses.get(index), (index == 0));
        }
    }

    public int getAddressCount() {
        return (addresses == null ? 0 : addresses.size());
    }
}

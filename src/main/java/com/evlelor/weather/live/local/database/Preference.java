/*
 * Keeps the user's saved addresses as one JSON array under a single key in PreferenceHelper's
 * storage. Every change reads the whole list, edits that copy and writes all of it back. A missing
 * list and an empty list both read as null.
 */
package com.evlelor.weather.live.local.database;

import android.content.Context;

import com.evlelor.weather.live.local.models.Location.Address;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The addresses the user saved, in the order they were added, stored as one list.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Null when no address is saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        // The TypeToken keeps the element type, so Gson gives back Address objects.
        Type type = new TypeToken<ArrayList<Address>>() {
        }.getType();
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, type, context);
        // An empty list is reported as null just like a missing one, so callers only need a null
        // test.
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses;
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Appends without checking for duplicates; the new address becomes the last saved one.
     */
    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * Removes the saved address at index.
     */
    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        // index counts saved addresses only; in ApplicationModules.getAddressList they move down
        // by one when the current location comes first. An index outside the list throws
        // IndexOutOfBoundsException.
        addresses.remove(index);
        saveAddressList(context, addresses);
    }

    /**
     * Removes the saved addresses whose formatted address is name.
     */
    public static void removeAddressInDB(Context context, String name) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        // Walks backwards so that a removal does not shift the items still to be checked; every
        // match is removed, not just the first.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (name.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        // Writes back even when nothing matched; a list emptied here is stored and later reads as
        // null.
        saveAddressList(context, addresses);
    }
}

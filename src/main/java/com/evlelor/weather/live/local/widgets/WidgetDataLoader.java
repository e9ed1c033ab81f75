/*
 * Resolves which saved address each home-screen widget shows and moves it through the list. Each
 * method reads the address list from ApplicationModules and clamps or steps the widget's stored
 * position. It then writes that position back through WidgetStore.saveWidgetAddress, together with
 * a location key built from the address's latitude and longitude. The switch methods then
 * broadcast an update to every instance of the given provider class, so the provider runs
 * loadAddress again and picks up the new position. Weather itself is looked up by that location
 * key through getWeatherEntity.
 */
package com.evlelor.weather.live.local.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetDataLoader {

    /**
     * Looks weather up by the location key string built with WeatherUtils.buildLocationKey, not by
     * a list index.
     */
    public WeatherEntity getWeatherEntity(Context context, String addressId) {
        return ApplicationModules.getInstance().getWeatherData(context, addressId);
    }

    /**
     * Clamps the requested position into the list range, then persists the clamped position so
     * later next/previous steps start from it. With 3 addresses, -1 becomes 0 and 7 becomes 2.
     * Returns null when the list is empty or when reading the coordinates or saving throws.
     */
    public Address loadAddress(Context context, int addressPosition, int appWidgetId) {
        List<Address> list = ApplicationModules.getAddressList(context);

        if (!list.isEmpty()) {
            // WidgetStore reports -1 for a widget with no saved entry, so a first-time widget
            // lands on the first address.
            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= list.size()) addressPosition = list.size() - 1;
            // Any exception while reading the address geometry or saving is swallowed and falls
            // through to return null, so the caller shows its empty layout.
            try {
                Address address = list.get(addressPosition);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
                return address;
            } catch (Exception e) {
            }
        } else {
            // With no addresses the widget's entry is reset to an empty key at position 0.
            WidgetStore.saveWidgetAddress(context, appWidgetId, "", 0);
        }

        return null;
    }

    /**
     * Advances circularly: positions below n-1 move up by one, while n-1 or anything larger wraps
     * to 0 (with 3 addresses, 2 → 0). A stored -1 takes the increment branch and becomes 0. The
     * update broadcast is sent even when the list is empty.
     */
    public void switchToNextAddress(Context context, int appWidgetId, Class widgetProviderClass) {
        List<Address> list = ApplicationModules.getAddressList(context);

        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!list.isEmpty()) {
            if (addressPosition >= (list.size() - 1)) {
                Address address = list.get(0);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                ++addressPosition;
                Address address = list.get(addressPosition);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            }
        }
        sendWidgetUpdate(context, widgetProviderClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    /**
     * Steps back circularly: positions 1..n-1 move down by one, while 0, -1 or any out-of-range
     * value jump to the last address (with 3 addresses, 0 → 2).
     */
    public void switchToPreviousAddress(Context context, int appWidgetId, Class widgetProviderClass) {
        List<Address> list = ApplicationModules.getAddressList(context);

        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!list.isEmpty()) {
            if (addressPosition > 0 && addressPosition <= (list.size() - 1)) {
                --addressPosition;
                Address address = list.get(addressPosition);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            } else {
                Address address = list.get(list.size() - 1);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), list.size() - 1);
            }
        }
        sendWidgetUpdate(context, widgetProviderClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to the provider with the ids of all its placed instances, so
     * every widget of that class redraws, not only the one tapped. Nothing is sent when no
     * instance is placed.
     */
    public void sendWidgetUpdate(Context context, Class widgetProviderClass) {
        Intent updateIntent = new Intent(context, widgetProviderClass);

        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetProviderClass));
        if (ids != null && ids.length > 0) {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateIntent);
        }
    }

}

package com.evlelor.weather.live.local.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Each bind request gets a new factory for the daily list rows.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetDailyFactory(this, intent);
    }
}

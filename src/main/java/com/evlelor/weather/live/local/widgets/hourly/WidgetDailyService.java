package com.evlelor.weather.live.local.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentDailyFactory;

/**
 * Each bind request gets a new factory for the daily list rows; the transparent widgets' daily
 * factory serves every daily list.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }
}

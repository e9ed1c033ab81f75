/*
 * Hands the widget host a fresh HourlyWidgetFactory, built from this service and the bind intent,
 * for each hourly list request.
 */
package com.evlelor.weather.live.local.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyWidgetFactory(this, intent);
    }
}

/*
 * Hands each transparent daily widget request a new WidgetTransparentDailyFactory built from the
 * service and its intent.
 */
package com.evlelor.weather.live.local.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService
        extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }
}

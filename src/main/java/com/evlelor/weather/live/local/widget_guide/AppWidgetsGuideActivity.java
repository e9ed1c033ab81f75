/*
 * Shows the widget guide screen by placing a new AppWidgetsGuideFragment into the layout's
 * container.
 */
package com.evlelor.weather.live.local.widget_guide;

import android.os.Bundle;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.BaseActivity;

/**
 * Hosts AppWidgetsGuideFragment. The fragment's "Got it" goes back, which closes this screen.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widgets_guide);
        // replace rather than add, so the container holds one guide fragment after this commit.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fr_container_guide, AppWidgetsGuideFragment.newInstance())
                .commit();
    }
}

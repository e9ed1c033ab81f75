/*
 * Drives the app as a user would: the first-run settings start MainActivity, a drawer row is
 * clicked, and the activity that click started is built from its captured intent. RecordingWebView
 * is installed for every WebView in these tests, so the radar page's URL and each script the app
 * sends can be checked in order. Its static list is cleared in openMain and again just before each
 * step whose loads are compared. The radar tests cover the first URL, the type menu, reload,
 * offline picks and reopening with the saved type. The other tests check the full-version screen
 * and the widget guide.
 */
package com.evlelor.weather.live.local.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.core.lib.utils.PurchaseUtils;
import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.BuildFlags;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.RemoveAdsActivity;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.widget_guide.AppWidgetsGuideActivity;
import com.evlelor.weather.live.local.widget_guide.PagerWidgetGuideItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The drawer's radar, full-version and widget-guide rows, each followed into its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RadarScreensTest.RecordingWebView.class)
public class RadarScreensTest {

    /** Keeps every URL a WebView is asked to load (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test in the process. It is only
         * correct because it is cleared before each comparison.
         */
        static final List<String> LOADS = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Records the URL before delegating, so an earlier javascript: call stays in the list
            // after a later load.
            LOADS.add(url);
            // Delegating keeps the stock shadow's getLastLoadedUrl working, and the radar tests
            // read the page URL through it.
            super.loadUrl(url);
        }
    }

    /**
     * Set by openMain. fromDrawer clicks rows in this activity, and the full-version test pauses
     * and resumes it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void openMain() throws Exception {
        // Started before any activity is built, because SettingActivity's setup already makes the
        // location lookup the next comment relies on.
        StandInServer.start();
        // Clears loads left over from an earlier test, since the list outlives each test.
        RecordingWebView.LOADS.clear();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The stand-in's IP lookup places us in Chicago: °F and mph are preset.
        Screens.pump(5000, () -> ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).isChecked());
        // Done starts MainActivity, and that start is taken from the settings shadow on the next
        // line.
        settings.findViewById(R.id.tvDone).performClick();
        // Built from the exact intent Done started, so MainActivity gets the same extras it would
        // on a device.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        // Waits up to 20 s until the splash is hidden and some text on screen is a bare whole
        // number. For example, "72" or "-3" match the pattern, but "72°" does not.
        Screens.pump(20000, () -> main.get().findViewById(R.id.rl_splash).getVisibility() != View.VISIBLE
                && Screens.texts(main.get().getWindow().getDecorView()).stream().anyMatch(t -> t.matches("-?\\d+")));
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Returns null if the click started no activity. The tests then pass that null straight to
     * buildActivity.
     */
    private Intent fromDrawer(int rowId) {
        main.get().findViewById(rowId).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** ButterKnife's click listeners take one click per main-looper turn. */
    private static void click(View view) {
        view.performClick();
        Screens.pump(200, null);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void radarShowsLocationAppliesPickedTypeAndReopensWithIt() {
        // The click starts RadarActivity with the chosen place's name and coordinates as extras.
        Intent intent = fromDrawer(R.id.llWeatherRadar);
        double lat = intent.getDoubleExtra("ADDRESS_LAT", 0), lng = intent.getDoubleExtra("ADDRESS_LNG", 0);
        // getDoubleExtra falls back to 0, so this only checks that both coordinates were really
        // passed.
        assertTrue(lat != 0 && lng != 0);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        WebView web = radar.findViewById(R.id.web_view_radar);

        // Nothing picked yet: the page and the label show the first type, rain.
        assertEquals(RadarActivity.BASE_RADAR_URL + "?lat=" + lat + "&lng=" + lng + "&overlay=rain",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(intent.getStringExtra("ADDRESS_NAME"), text(radar, R.id.tv_address_radar));
        assertEquals("Rain", text(radar, R.id.tv_type_radar));

        // The loaded page takes the progress cover away.
        String url = shadowOf(web).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the client's start and finish callbacks are
        // called by hand with the loaded URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Lets the main looper run whatever the callbacks posted before visibility is read.
        Screens.pump(200, null);
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // A later page (a redirect or a tap inside the map) leaves it shown.
        shadowOf(web).getWebViewClient().onPageStarted(web, url + "#later", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "#later");
        Screens.pump(200, null);
        assertEquals(View.VISIBLE, web.getVisibility());

        click(radar.findViewById(R.id.iv_drop_menu));
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // One row per radar type. The row at index 2 is the temperature type, as the assertions
        // after the pick show.
        assertEquals(6, menu.getChildCount());
        // Cleared here so that only the calls made by the pick are compared below.
        RecordingWebView.LOADS.clear();
        // The click goes to the row's inner view_type_radar_item, not to the row itself.
        menu.getChildAt(2).findViewById(R.id.view_type_radar_item).performClick();
        Screens.pump(200, null);
        // US units by default: the temperature overlay in °F.
        assertEquals(List.of("javascript:W.store.set('overlay', 'temp')", "javascript:W.overlays.temp.setMetric('°F')"),
                RecordingWebView.LOADS);
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        // Picking a type also closes the drop-down.
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        RecordingWebView.LOADS.clear();
        // Reload first re-centres the map on the same coordinates and then re-applies the picked
        // overlay. Only these first two loads are checked.
        click(radar.findViewById(R.id.btn_radar_reload));
        assertEquals("javascript:W.maps.setView([" + lat + "," + lng + "])", RecordingWebView.LOADS.get(0));
        assertEquals("javascript:W.store.set('overlay', 'temp')", RecordingWebView.LOADS.get(1));

        click(radar.findViewById(R.id.btn_back_radar));
        assertTrue(radar.isFinishing());

        // Same intent as before. The type picked above was saved, so the first URL now asks for
        // the temperature overlay and its unit.
        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        assertEquals(RadarActivity.BASE_RADAR_URL + "?lat=" + lat + "&lng=" + lng + "&overlay=temp&metricTemp=%C2%B0F",
                shadowOf((WebView) again.findViewById(R.id.web_view_radar)).getLastLoadedUrl());
        assertEquals("Temperature", text(again, R.id.tv_type_radar));
    }

    @Test
    public void radarOfflineKeepsTypeAndMenuClosed() {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, fromDrawer(R.id.llWeatherRadar)).setup().get();
        click(radar.findViewById(R.id.iv_drop_menu));
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // Set only after the menu has opened, because opening it offline is refused (as shown at
        // the end of this test).
        shadowOf((ConnectivityManager) radar.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecordingWebView.LOADS.clear();

        // Row 1 is picked while offline. The pick is rejected with a toast before anything is sent
        // to the page.
        menu.getChildAt(1).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals(radar.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(RecordingWebView.LOADS.isEmpty());
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        // Nothing has been picked in this test, so the stored type is still the default "rain".
        assertEquals("rain", PreferenceHelper.getRadarType(radar));

        // Closing is allowed offline, opening again is not.
        click(radar.findViewById(R.id.iv_close_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        click(radar.findViewById(R.id.iv_drop_menu));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void fullVersionPayAnswersUnpaidAndAdsStay() {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class, fromDrawer(R.id.ll_get_full_version))
                .setup().get();
        // The video choice is hidden only when BuildFlags.FEATURE_THREE is set.
        assertEquals(BuildFlags.FEATURE_THREE ? View.GONE : View.VISIBLE,
                screen.findViewById(R.id.ll_bt_choice_video).getVisibility());

        // In this environment pay completes no purchase, so FULL_VERSION_KEY stays unbought.
        screen.findViewById(R.id.bt_choice_pay).performClick();
        Screens.pump(200, null);
        assertFalse(PurchaseUtils.isPurchased(screen, BuildFlags.FULL_VERSION_KEY));
        screen.finish();
        // Pausing and resuming MainActivity makes it go through onResume again. The full-version
        // row must still be shown because nothing was bought.
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_get_full_version).getVisibility());
    }

    @Test
    public void widgetGuidePagesThroughToGotIt() {
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class, fromDrawer(R.id.ll_weather_widgets))
                .setup().get();
        // Lets the pager attach its first page fragments before their texts are read.
        Screens.pump(200, null);
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        int[] steps = {R.string.lbl_guide_app_widgets_step_0, R.string.lbl_guide_app_widgets_step_1,
                R.string.lbl_guide_app_widgets_step_2, R.string.lbl_guide_app_widgets_step_3};
        // Four pages. Each one must be the current item, show its own step text, and label the
        // button "next", except page 3, which labels it "got it".
        for (int page = 0; page < steps.length; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertTrue(Screens.texts(pager).contains(guide.getString(steps[page])));
            assertEquals(guide.getString(page == 3 ? R.string.lbl_ok_got_it : R.string.lbl_next), text(guide, R.id.tv_next_guide));
            assertFalse(guide.isFinishing());
            // On pages 0 to 2 this moves the pager on by one. On page 3 it finishes the activity
            // instead.
            click(guide.findViewById(R.id.ll_next_page));
        }
        assertTrue(guide.isFinishing());
        int pagesShown = 0;
        // ViewPager keeps only pages near the current one attached, so the test only requires at
        // least one guide page and checks that each attached page has an image.
        for (Fragment page : guide.getSupportFragmentManager().getFragments()) {
            if (page instanceof PagerWidgetGuideItem) {
                assertNotNull(((ImageView) page.getView().findViewById(R.id.iv_step_of_guide)).getDrawable());
                pagesShown++;
            }
        }
        assertTrue(pagesShown > 0);
    }
}

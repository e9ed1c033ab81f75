/*
 * Runs the search screen as the user reaches it from the location list, with the server started
 * and the famous-city list loaded before each test. Typing a prefix should fill the list from the
 * local famous cities. A name the local list lacks should come from the server's geocoder. A
 * picked row ends the search with RESULT_OK, and that result is handed back to MyLocationActivity,
 * which must then store the address and list it. The last test sends the search action to an
 * address with nothing listening and checks the spinner and the later local fallback.
 */
package com.evlelor.weather.live.local.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.MyLocationActivity;
import com.evlelor.weather.live.local.activities.SearchLocationActivity;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.utils.CityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Search and add: local famous cities while typing, the server's geocoder otherwise. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationTest {
    /**
     * Application context shared by the asset reader, CityHelper and the storage reads in the
     * assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Loads the Famous_Cities asset into CityHelper so the local prefix search has data;
        // without it "Par" would find nothing locally.
        CityHelper.saveFamousCities(context, WeatherUtils.readFromAssets(context, "Famous_Cities"));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Opens the search from MyLocationActivity's Add row, as the user does. */
    private SearchLocationActivity openSearch(MyLocationActivity list) {
        // The Add row must start the search for a result; the test checks the target class and
        // builds the search from that same intent so it gets the same extras.
        list.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchLocationActivity.class, started.intent).setup().get();
    }

    /**
     * Reads adapter items rather than row views, so it counts rows not yet laid out; a missing
     * adapter gives an empty list.
     */
    private static List<String> shown(SearchLocationActivity search) {
        ListView lv = search.findViewById(R.id.lv_search_location);
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.add(((Address) lv.getAdapter().getItem(i)).getFormatted_address());
        }
        return out;
    }

    /** Taps the shown row with this text; the result goes back to the list screen. */
    private static void pick(SearchLocationActivity search, MyLocationActivity list, String name) {
        ListView lv = search.findViewById(R.id.lv_search_location);
        // Waits up to 3 s for at least one row view, because a click needs a laid-out view rather
        // than an adapter item.
        Screens.pump(3000, () -> lv.getChildCount() > 0);
        // Clicks the first row whose text matches; if none matches, nothing is clicked and the
        // isFinishing assertion below fails.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_info_location_search)).getText().toString())) {
                row.performClick();
                break;
            }
        }
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The list screen gets the search's result intent by hand, as its onActivityResult would
        // receive it on return from the search.
        shadowOf(list).receiveResult(new Intent(list, SearchLocationActivity.class), Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
    }

    @Test
    public void typingParShowsFamousCitiesAndAddsOne() {
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        SearchLocationActivity search = openSearch(list);
        ((EditText) search.findViewById(R.id.et_search_location)).setText("Par");
        // "Par" must bring up Paris from the local list within 3 s.
        assertTrue(Screens.pump(3000, () -> shown(search).contains("Paris, France")));
        // The recent-address header is visible while local matches are shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_recent_address_searched).getVisibility());

        pick(search, list, "Paris, France");
        // The picked city is stored first in the address list and becomes the list screen's only
        // row.
        assertEquals("Paris, France", Preference.getAddressList(context).get(0).getFormatted_address());
        assertEquals(List.of("Paris, France"), MyLocationTest.rows(list));
    }

    @Test
    public void aNameOnlyTheServerKnowsIsAskedForListedAndAdded() {
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        SearchLocationActivity search = openSearch(list);
        ((EditText) search.findViewById(R.id.et_search_location)).setText("Hallstatt");
        // The full name the server's geocoder gives for "Hallstatt", which the local city list
        // does not hold.
        String name = "Hallstatt, Upper Austria, Austria";
        // Allows up to 10 s, since this answer comes over the network from the server.
        assertTrue(Screens.pump(10000, () -> shown(search).contains(name)));

        pick(search, list, name);
        Address saved = Preference.getAddressList(context).get(0);
        assertEquals(name, saved.getFormatted_address());
        // Latitude is compared within 1e-4, so any stored value from 47.5621 to 47.5623 passes.
        assertEquals(47.5622, saved.getGeometry().getLocation().getLat(), 1e-4);
        assertEquals(List.of(name), MyLocationTest.rows(list));
    }

    /** The search action skips the local search; a server that never answers falls back to it after 10 s. */
    @Test
    public void serverSilenceFallsBackToTheLocalSearch() throws Exception {
        // Binding to port 0 picks a free port; closing the socket at once leaves nothing listening
        // on it.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Points the proxy URL property at that port, so the search request gets no answer.
        System.setProperty(StandInServer.PROXY_URL_PROPERTY, "http://127.0.0.1:" + deadPort + "/api.php");
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText box = search.findViewById(R.id.et_search_location);
        box.setText("Par");
        // The search action goes to the server only, so after 1 s no rows are shown and the
        // progress bar is still visible.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.pump(1000, null);
        assertTrue(shown(search).isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(R.id.progressBar).getVisibility());

        // Moving the main looper's clock on by 10 s fires the fallback, which fills the list from
        // the local search and hides the progress bar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shown(search).contains("Paris, France"));
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }
}

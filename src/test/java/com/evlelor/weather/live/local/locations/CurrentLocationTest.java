/*
 * Checks how the current place reaches the main pager, with StandInServer started before each
 * test. With no GPS, the IP lookup names the first address page. A GPS fix is fed through
 * LocationService and FetchAddressIntentService, which fix runs by hand, and a repeated place is
 * named without the server. Picking a row in MyLocationActivity moves the pager to that address.
 * tearDown stops the server and clears the place property, so each test starts from the server's
 * default place.
 */
package com.evlelor.weather.live.local.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.MyLocationActivity;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.service.FetchAddressIntentService;
import com.evlelor.weather.live.local.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.net.ServerSocket;

/** The current location by IP and by GPS, and opening a listed location in the main pager. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager injects fixes and switches providers on or off.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        System.clearProperty(StandInServer.PLACE_PROPERTY);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Pumps until the pager shows name on its first address page. */
    private static boolean firstPageShows(MainActivity main, String name, long millis) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Index 1 is the first address page. Both the index and the toolbar title must match
        // before the 'millis' limit runs out.
        return Screens.pump(millis, () -> pager.getCurrentItem() == 1 && name.equals(title(main)));
    }

    private MainActivity startMain() {
        // Turns on the current-location page before MainActivity reads it in onCreate.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theIpPlaceBecomesTheFirstPage() {
        // Makes the IP lookup answer Tokyo instead of the default place.
        System.setProperty(StandInServer.PLACE_PROPERTY, "Tokyo");
        MainActivity main = startMain();
        assertTrue(firstPageShows(main, "Tokyo,Japan", 20000));
        Address current = ApplicationModules.getCurrentAddress(app);
        // The saved current address carries the looked-up latitude.
        assertEquals(35.6762, current.getGeometry().getLocation().getLat(), 1e-4);

        // a reply cut short keeps the place found before
        main.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"JP\",\"city\":\"Tok", "");
        // The cut-off JSON is delivered as a success answer. Pumping lets any resulting update run
        // before the title is checked.
        Screens.pump(1500, null);
        assertEquals("Tokyo,Japan", title(main));
    }

    /** Runs LocationService as the job scheduler would, feeds a fix and runs the address lookup it starts. */
    private void fix(double lat, double lng) throws Exception {
        // Only create is run. The work itself is started by hand below.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        Method work = LocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Calls onHandleWork through reflection with a plain intent, as the job would, without
        // going through the scheduler.
        work.invoke(service.get(), new Intent(app, LocationService.class));
        // Lets the service's location request take effect before a fix is sent.
        Screens.pump(300, null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered with the shadowed LocationManager.
        shadowOf(locationManager).simulateLocation(location);
        Screens.pump(300, null);
        Intent started;
        // Takes started services from the queue until FetchAddressIntentService, skipping any
        // others. The loop stops at null if none was started.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(FetchAddressIntentService.class.getName()));
        assertNotNull(started);
        // startCommand runs the address lookup on the intent the service received.
        Robolectric.buildService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
    }

    private void allowGps() {
        // Permissions and enabled providers are what LocationService needs before it asks for
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void aGpsFixFromTheLocationButtonBecomesTheFirstPage() throws Exception {
        allowGps();
        MainActivity main = startMain();
        // Before any fix, the IP place, Chicago by default, fills the first page.
        assertTrue(firstPageShows(main, "Chicago,United States", 20000));

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears jobs from startup, so the check below sees only the job the button schedules.
        jobs.cancelAll();
        // tapped from the page after it, the fix brings the pager back to the first page
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        main.findViewById(R.id.ivLocation).performClick();
        // The location button schedules a job under this id.
        assertNotNull(jobs.getPendingJob(179654));
        fix(67.8558, 20.2253);
        // The fix's place is named, and the pager returns from index 2 to index 1.
        assertTrue(firstPageShows(main, "Norrbotten, Sweden", 15000));
        assertEquals(67.8558, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-4);
    }

    /** Android's Geocoder finds nothing here: the first fix asks the server; the same place again, with the server silent, comes from the places kept then. */
    @Test
    public void aKnownPlaceIsNamedWithoutTheServer() throws Exception {
        allowGps();
        // No activity is running here. The server names this first fix, and the place is kept.
        fix(-54.8019, -68.3030);
        // Waits up to 10 s for the saved current address.
        assertTrue(Screens.pump(10000, () -> ApplicationModules.getCurrentAddress(app) != null));
        assertEquals("Tierra del Fuego, Argentina", ApplicationModules.getCurrentAddress(app).getFormatted_address());

        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed when this block ends, so nothing listens on the port and any
            // request to the server fails.
            System.setProperty(StandInServer.PROXY_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/api.php");
        }
        // Clears the saved address, so the wait below sees only the result of the new fix.
        PreferenceHelper.saveObjectSPR(null, "KEY_OBJECT_ADDRESS", app);
        // 0.00001° from the first fix, about a metre, so it counts as the same place and is named
        // from the kept entries.
        fix(-54.80191, -68.30301);
        assertTrue(Screens.pump(10000, () -> ApplicationModules.getCurrentAddress(app) != null));
        assertEquals("Tierra del Fuego, Argentina", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void aTappedLocationOpensInThePager() {
        // Both addresses share the point (1, 2), so only the row index sets which page opens.
        for (String name : new String[]{"Paris, France", "Tokyo, Japan"}) {
            Address address = new Address();
            address.setFormatted_address(name);
            address.setGeometry(new Geometry(new com.evlelor.weather.live.local.models.Location.Location(1, 2)));
            Preference.addDataBase(app, address);
        }
        // The current-location flag is not set, so the first saved address, Paris, is page 1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(firstPageShows(main, "Paris, France", 20000));

        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The toolbar title opens the location list for a result with this request code.
        assertEquals(110, open.requestCode);
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
        MyLocationTest.rows(list);
        ((ViewGroup) list.findViewById(R.id.rv_my_location)).getChildAt(1).performClick();
        // Hands the list's result back to MainActivity, as the system would on return.
        shadowOf(main).receiveResult(open.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Screens.pump(500, null);
        // The second row, Tokyo, is page 2, after Paris at page 1.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Tokyo, Japan", title(main));
    }
}

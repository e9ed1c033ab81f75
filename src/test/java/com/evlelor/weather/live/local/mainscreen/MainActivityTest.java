/*
 * Checks two main-screen behaviours after a full first run through MainScreens. The first is the
 * back key at the root raising an exit confirmation: its negative button keeps the activity and
 * its positive button finishes it. The second is a stored visit count of 4 leading to an offer
 * dialog whose positive button opens RemoveAdsActivity and sets a disable flag. Each test starts
 * StandInServer first, then tears down every activity MainScreens started before stopping the
 * server.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.RemoveAdsActivity;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the main screen's exit dialog and upsell prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // The server must already answer when firstRun runs, because launchMain keeps pumping
        // until the shown page has a numeric temperature.
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Destroys every controller MainScreens recorded during this test, so the next test starts
        // with none of these activities alive.
        MainScreens.closeAll();
        StandInServer.stop();
    }

    private static void back(MainActivity main) {
        // Both halves are sent because the activity only starts tracking the back key on
        // ACTION_DOWN and acts on it at ACTION_UP; a lone UP event would not raise the dialog.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the posted dialog time to show before the caller reads
        // ShadowDialog.getLatestDialog().
        Screens.pump(200, null);
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The cast assumes the dialog is an androidx AlertDialog; any other dialog type fails here
        // with a ClassCastException.
        Screens.pump(300, null);
    }

    @Test
    public void backAtTheRootAsksBeforeExiting() {
        MainActivity main = MainScreens.firstRun();
        back(main);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals(main.getString(R.string.msg_exit_app),
                ((TextView) asked.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button must leave the activity running. The second back press then raises a
        // new dialog, which getLatestDialog picks up.
        press(asked, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        back(main);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fifthVisitOffersTheFullVersion() {
        // Seeds the stored count at 4 before the first run, so the launch that follows reaches the
        // count that brings up the offer.
        SharedPreference.setInt(RuntimeEnvironment.getApplication(), "GET_PRO_APP_VERSION", 4);
        MainActivity main = MainScreens.firstRun();
        // Extra time for the offer dialog, which comes up after the launch has finished loading.
        Screens.pump(1000, null);
        MaterialDialog offer = null;
        // Scans every shown dialog rather than the latest one and matches on the iap_help2 text.
        // If none matches, offer stays null and the click below throws a NullPointerException,
        // failing the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && main.getString(R.string.iap_help2).equals(((MaterialDialog) d).getContentView().getText().toString())) {
                offer = (MaterialDialog) d;
            }
        }
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(RemoveAdsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Read with a false default, so the assertion fails if accepting never wrote the key.
        assertTrue(SharedPreference.getBoolean(main, "GET_PRO_APP_VERSION_DISABLE", false));
    }
}

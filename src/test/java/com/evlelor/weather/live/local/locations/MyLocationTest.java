/*
 * Drives MyLocationActivity under Robolectric against the saved address list. Each test seeds
 * storage through Preference.addDataBase before building the activity, so the rows it reads come
 * from what was saved. Clicks on delete icons, the edit and delete buttons, and the toggle are
 * then checked against two views: stored() reads storage again, and rows() reads the
 * RecyclerView's texts. Confirmation dialogs are answered through the latest AlertDialog, then the
 * main looper is idled so the answer's work finishes before anything is asserted.
 */
package com.evlelor.weather.live.local.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.MyLocationActivity;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Managing the saved locations: delete one, multi-select delete, the current-location toggle and back. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    /**
     * Application context used to seed and read the saved addresses outside any activity, so
     * stored() sees what the activity wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The names the list screen shows, after it has laid out its rows. */
    static List<String> rows(MyLocationActivity activity) {
        // Pumps before reading so rows bound after setup or after a change are present; reading at
        // once could return fewer names than are stored.
        Screens.pump(300, null);
        return Screens.texts(activity.findViewById(R.id.rv_my_location));
    }

    /**
     * Seeds one address per name, then opens the screen and requires it to list exactly those
     * names in the same order, e.g. openWith("Paris, France", "Tokyo, Japan") must show those two
     * rows and nothing else.
     */
    private MyLocationActivity openWith(String... names) {
        for (String name : names) {
            Address address = new Address();
            address.setFormatted_address(name);
            // Every seeded address gets a geometry, all at (1, 2), alongside its name.
            address.setGeometry(new Geometry(new Location(1, 2)));
            Preference.addDataBase(context, address);
        }
        MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // Fails at once if storage already held other entries, since the shown list must equal the
        // seeded names exactly.
        assertEquals(List.of(names), rows(activity));
        return activity;
    }

    /**
     * Child i of the RecyclerView is the i-th row only while every row is laid out, so callers
     * read rows() or pump first.
     */
    private static View row(MyLocationActivity activity, int i) {
        return ((ViewGroup) activity.findViewById(R.id.rv_my_location)).getChildAt(i);
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling runs whatever the button click posted to the main thread, so storage and the
        // adapter reflect the answer before the test checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads storage afresh each call; a null list counts as empty instead of failing.
     */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        List<Address> saved = Preference.getAddressList(context);
        for (int i = 0; saved != null && i < saved.size(); i++) {
            names.add(saved.get(i).getFormatted_address());
        }
        return names;
    }

    @Test
    public void deleteOneAfterConfirmation() {
        MyLocationActivity activity = openWith("Paris, France", "Tokyo, Japan");
        row(activity, 0).findViewById(R.id.ivDelete).performClick();
        // Answering with the negative button must leave both stored entries untouched.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Paris, France", "Tokyo, Japan"), stored());

        row(activity, 0).findViewById(R.id.ivDelete).performClick();
        // The positive answer removes row 0, Paris, from storage and from the list.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Tokyo, Japan"), stored());
        assertEquals(List.of("Tokyo, Japan"), rows(activity));
    }

    @Test
    public void multiSelectDeleteRemovesTheSelectedRows() {
        MyLocationActivity activity = openWith("Paris, France", "Tokyo, Japan", "Rome, Italy");
        View edit = activity.findViewById(R.id.iv_edit_location);
        View delete = activity.findViewById(R.id.iv_delete_location);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Edit switches the screen into multi-select mode, which must reveal the delete button.
        edit.performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        Screens.pump(300, null);
        // Selecting rows 0 and 2, Paris and Rome, should leave Tokyo as the only survivor once the
        // delete is confirmed.
        row(activity, 0).performClick();
        row(activity, 2).performClick();
        delete.performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Tokyo, Japan"), stored());
        assertEquals(List.of("Tokyo, Japan"), rows(activity));

        // Delete with nothing selected leaves delete mode; the edit button comes back.
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Called only for its pump, so the rebound row has laid out again before its own delete
        // icon is checked.
        rows(activity);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void backNeedsALocationAndTheToggleCounts() {
        // Built with nothing stored and the toggle off, so back has no location to return to and
        // must not close the screen.
        MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // Turning the current-location toggle on stores KEY_CURRENT_LOCATION as true; with that
        // alone, back finishes with RESULT_OK and the list-changed extra.
        activity.findViewById(R.id.tg_current_location).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }
}

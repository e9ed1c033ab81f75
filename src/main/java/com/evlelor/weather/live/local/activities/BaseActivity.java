/*
 * Holds the behaviour shared by the app's screens. A static field tracks whichever instance was
 * created or resumed most recently. Touch dispatch hides the soft keyboard when a finger lifts
 * outside the focused EditText. Activity results are forwarded to every attached fragment before
 * the base handling runs. The back key goes through a guarded finish that runs only once until
 * onStop clears the flag. The Volley and WeatherCallback methods are empty defaults for subclasses
 * to override.
 */
package com.evlelor.weather.live.local.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.base.app.activity.BaseCompatActivity;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;

import java.util.List;

public class BaseActivity extends BaseCompatActivity implements Response.ErrorListener, WeatherCallback {
    /**
     * Reassigned in both onCreate and onResume, so it names the instance that most recently ran
     * either one; getCurrentActivity hands it out as a Context for other code.
     */
    private static BaseActivity currentActivity;
    /**
     * Set by finishOnce and reset in onStop, so repeated back presses before the activity stops
     * reach finish a single time.
     */
    private boolean finishing = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the keyboard check only runs when an EditText held
        // focus as the touch began.
        View focusedBefore = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(ev);

        // hide the keyboard when touching outside the focused EditText; a touch that left no
        // view focused has nothing to check
        if (focusedBefore instanceof EditText && getCurrentFocus() != null) {
            View focusedNow = getCurrentFocus();
            int scrcoords[] = new int[2];
            focusedNow.getLocationOnScreen(scrcoords);
            // Moves the raw screen point into the focused view's parent coordinates. For example,
            // a view at screen x 100 with left 20, touched at raw x 90, gives x 10, which is left
            // of 20 and so counts as outside.
            float x = ev.getRawX() + focusedNow.getLeft() - scrcoords[0];
            float y = ev.getRawY() + focusedNow.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < focusedNow.getLeft() || x >= focusedNow.getRight()
                    || y < focusedNow.getTop() || y > focusedNow.getBottom())) {
                // A failure from the input method lookup or hide call is ignored, so the dispatch
                // result is still returned.
                try {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;

    }

    /**
     * Empty so that subclasses inherit a no-op error listener and only override what they use.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // Each non-null fragment gets the result before the activity's own handling. An
            // exception while forwarding is swallowed, so super still runs.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here instead of by super, which avoids a second finish; false is
        // returned after finishOnce.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishOnce();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMessage) {

    }

    @Override
    public void onSuccess(RequestType type, String result, String extra) {

    }

}

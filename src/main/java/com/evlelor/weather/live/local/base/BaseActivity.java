package com.evlelor.weather.live.local.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.pager.PagerTouchListener;
import com.evlelor.weather.live.local.weather.listener.screen.ScreenLifecycleListener;

import java.util.List;

/**
 * Base for screens. It registers with two AdPlacement listener lists for its lifetime and
 * hides the soft keyboard when a tap lands outside a focused text field.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView, ScreenLifecycleListener, PagerTouchListener {

    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch so that only touches starting on a focused EditText are
        // checked. It is read again afterwards because the touch may have moved focus, or left
        // no view focused, which ends the check.
        View focusedView = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (focusedView instanceof EditText && this.getCurrentFocus() != null) {
            focusedView = this.getCurrentFocus();
            int scrcoords[] = new int[2];
            focusedView.getLocationOnScreen(scrcoords);
            // This turns raw screen coordinates into the field's parent space, matching
            // getLeft/getRight. For example, raw x 300, left 20 and on-screen x 40 give 280.
            float x = event.getRawX() + focusedView.getLeft() - scrcoords[0];
            float y = event.getRawY() + focusedView.getTop() - scrcoords[1];
            // Hide the keyboard when a touch ends outside the focused text field
            if (event.getAction() == MotionEvent.ACTION_UP && (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom())) {
                // Exceptions are swallowed because the window may have no focused view by the time
                // the touch ends.
                try {
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        // Each register here is paired with an unregister in onDestroy, so the two places must
        // stay in step.
        AdPlacement.screenLifecycleListeners.register(this);
        AdPlacement.pagerTouchListeners.register(this);
    }

    /**
     * Forwards activity results to the attached fragments.
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Fragments get the result before the activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    public void onAfterCreate() {

    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissMaterialDialog();
        // Clearing the fields after dismissing makes any later dismiss call a no-op.
        materialDialog = null;
        progressDialog = null;
        AdPlacement.screenLifecycleListeners.unregister(this);
        AdPlacement.pagerTouchListeners.unregister(this);
        // super.onDestroy runs only after the dialogs and list registrations are released.
        super.onDestroy();
    }
}

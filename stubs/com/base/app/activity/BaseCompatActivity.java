// Stand-in for the maker's com.base.app.activity.BaseCompatActivity (not served by any registry):
// an AppCompatActivity with the reward-video and in-app-purchase entry points. Neither service
// exists here: no video ever loads, nothing is earned, and the purchase answers "unpaid".
package com.base.app.activity;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseCompatActivity extends AppCompatActivity {

    private static final String TAG = "BaseCompatActivity";

    /**
     * Called before setContentView; the maker's screen set-up (window flags, theme tweaks) has
     * nothing to do in this stand-in.
     */
    protected void prepareScreen() {
    }

    /**
     * The video button needs no state of its own here: no video ever becomes ready.
     */
    protected void initRewardVideoButton(TextView button) {
    }

    public void loadRewardVideo(String adId, boolean option) {
        Log.d(TAG, "Reward video " + adId + ": not available in this build, nothing loaded");
    }

    public void showRewardVideo() {
        Log.d(TAG, "Reward video: none loaded, nothing earned");
        Toast.makeText(this, "No reward video available", Toast.LENGTH_SHORT).show();
    }

    public void purchaseRemoveAds() {
        Log.d(TAG, "Purchase: billing not available in this build, not purchased");
        Toast.makeText(this, "Purchases are not available", Toast.LENGTH_SHORT).show();
    }
}

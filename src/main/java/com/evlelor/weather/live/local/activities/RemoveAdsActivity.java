/*
 * Offers ad removal either by purchase or by watching a reward video. When `FEATURE_THREE` is
 * enabled, the video options are hidden and no video is loaded. Otherwise the video button is set
 * up, and loading is posted to a Handler so it runs after `onCreate` returns. The back, pay and
 * video actions call methods inherited from `BaseActivity`.
 */
package com.evlelor.weather.live.local.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.feature.common.store.FeatureFlags;
import com.evlelor.weather.live.local.BuildFlags;
import com.evlelor.weather.live.local.R;

public class RemoveAdsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);

        TextView btViewRewardVideo = findViewById(R.id.bt_choice_view_video);
        final ViewGroup vgRewardVideoOptions = findViewById(R.id.ll_bt_choice_video);

        if (FeatureFlags.isEnabled(this, BuildFlags.FEATURE_THREE)) {
            vgRewardVideoOptions.setVisibility(View.GONE);
        } else {
            initRewardVideoButton(btViewRewardVideo);

            // Posting defers the load to a later message on this thread, after the content view is
            // set and `onCreate` has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    RemoveAdsActivity.this.loadRewardVideo(getString(R.string.reward_video_remove_ads),
                            BuildFlags.FEATURE_FOUR);
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveAdsActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.bt_choice_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveAdsActivity.this.purchaseRemoveAds();
            }
        });

        btViewRewardVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveAdsActivity.this.showRewardVideo();
            }
        });
    }
}

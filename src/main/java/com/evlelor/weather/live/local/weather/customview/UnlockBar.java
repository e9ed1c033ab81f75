/*
 * SeekBar that is its own change listener and acts only when a touch ends. Progress at or past 90
 * of 100 fires the unlock callback, and the thumb always returns to zero.
 */
package com.evlelor.weather.live.local.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar: the thumb dragged to the end and let go unlocks; let go earlier, it slides
 * back to the start.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Progress (out of 100) from which letting go counts as unlocking.
     */
    private static final int UNLOCK_PROGRESS = 90;

    private UnlockListener unlockListener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed at 100 so that UNLOCK_PROGRESS reads as a percentage of the track.
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    /**
     * Puts the thumb back at the start.
     */
    public void reset() {
        setProgress(0);
    }

    public void setOnUnlockListener(UnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Checked before reset, since reset sets progress to 0; without a listener a full drag
        // only resets.
        if (getProgress() >= UNLOCK_PROGRESS && unlockListener != null) {
            unlockListener.onUnlock();
        }
        reset();
    }

    public interface UnlockListener {
        void onUnlock();
    }
}

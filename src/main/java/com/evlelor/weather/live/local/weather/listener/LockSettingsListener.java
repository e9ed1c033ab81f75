/*
 * Callback that carries the new lock-screen state and a tag naming its source, so two toggles can
 * stay in step.
 */
package com.evlelor.weather.live.local.weather.listener;

/**
 * Told when the lock-screen setting is switched on or off elsewhere: MainActivity's lock icon and
 * the drawer's lock toggle tell each other, with a tag naming where the change came from
 * ("LOCK_HOME" or "LOCK_SETTINGS").
 */
public interface LockSettingsListener {
    void onLockSettingsChanged(boolean isEnable, String action);
}

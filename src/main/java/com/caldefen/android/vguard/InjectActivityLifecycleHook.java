/*
 * Pauses the countdown and starts the background finder's transition timer when an activity
 * pauses, then restarts the countdown and stops the timer on resume, without checking whether the
 * app had gone to the background.
 */
package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;

class InjectActivityLifecycleHook implements VGuardLifecycleHook{
    private final static String TAG = "InjectActivityLifecycleHook";
    private Countdown mCountdown;
    private SecurePreferences mSecurePrefs;

    /** Inject Activity life cycle Hook Constructor */
    public InjectActivityLifecycleHook(Countdown countdown) {
        this.mCountdown = countdown;
        this.mSecurePrefs = SecurePreferences.getInstance(Config.appCtx);
    }

    @Override
    public void onPause(AppInBackgroundFinder backgroundFinder) {
        mCountdown.stopCountdown();
        backgroundFinder.startActivityTransitionTimer();
    }

    @Override
    public void onResume(AppInBackgroundFinder backgroundFinder) {
        mCountdown.startCountdown();
        // Stopping the timer clears the background flag and notifies observers with false.
        backgroundFinder.stopActivityTransitionTimer();
    }
}

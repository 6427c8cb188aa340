/*
 * Reacts to activity pause and resume: pause starts the background finder's transition timer, and
 * on resume, if that timer had already marked the app as backgrounded, the VGuard instance is
 * asked for a new scan and fresh signatures from the web service.
 */
package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

public class ActivityLifecycleHook implements VGuardLifecycleHook {
    private final static String TAG = "ActivityLifecycleHook";
    private VGuard mVGuard;
    private SecurePreferences mSecurePrefs;

    public ActivityLifecycleHook(VGuard mVGuard) {
        this.mVGuard = mVGuard;
        this.mSecurePrefs = SecurePreferences.getInstance(Config.appCtx);
    }

    @Override
    public void onPause(AppInBackgroundFinder backgroundFinder) {
        backgroundFinder.startActivityTransitionTimer();
    }

    @Override
    public void onResume(AppInBackgroundFinder backgroundFinder) {
        // Read before stopping the timer, because stopping it resets the background flag to false.
        boolean wasInBackground = backgroundFinder.wasInBackground();
        if (wasInBackground) {
            // went to foreground
            if (mVGuard != null) {
                mVGuard.requestScan();
                Log.d("VGuard-lifecycle", "Resume in app's activity, let's try to get new profile and signatures");
                mVGuard.getSignatureFromWebService();
            }
        }
        backgroundFinder.stopActivityTransitionTimer();
    }

}

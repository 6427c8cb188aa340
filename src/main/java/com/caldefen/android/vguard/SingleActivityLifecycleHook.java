package com.caldefen.android.vguard;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

/**
 * Lifecycle hook: arms the background-transition timer on pause and stops it on resume. It rescans
 * and refreshes the profile and signatures only when VOS is already started.
 */
public class SingleActivityLifecycleHook implements VGuardLifecycleHook {

    private static final String TAG = "ActivityLifecycleHook";
    private SecurePreferences mSecurePrefs;

    private VGuard mVGuard;

    /**
     * @param vGuard {@link VGuard} object
     */
    public SingleActivityLifecycleHook(VGuard vGuard) {
        this.mVGuard = vGuard;
        mSecurePrefs = SecurePreferences.getInstance(Config.appCtx);
    }

    @Override
    public void onPause(AppInBackgroundFinder appInBackgroundFinder) {
        appInBackgroundFinder.startActivityTransitionTimer();

    }

    @Override
    public void onResume(AppInBackgroundFinder appInBackgroundFinder) {
        // NOTE: when VGuard is not started (vosStarted == false), don't force
        // VOS to start here.
        if (this.mVGuard.getIsVosStarted()) {
            this.mVGuard.requestScan();
            Log.d("VGuard-lifecycle", "Resume in app's activity, let's try to get new profile and signatures");

            // try to get a new profile and signatures on every resume
            mVGuard.getSignatureFromWebService();
        }

        // Runs whether or not VOS is started, so every timer start in onPause gets a matching
        // stop.
        appInBackgroundFinder.stopActivityTransitionTimer();
    }

}

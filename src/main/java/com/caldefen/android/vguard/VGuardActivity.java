/*
 * Base activity that, on creation, fetches the shared VGuard, wraps it in an
 * ActivityLifecycleHook, and registers a VGuardBroadcastReceiver for ACTION_FINISH with the local
 * broadcast manager. onResume and onPause then pass that hook to VGuard, and onDestroy unregisters
 * the receiver. A subclass inherits all of this.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.caldefen.android.internal.vguard.util.Log;

/**
 * Activity that forwards onResume and onPause to VGuard and finishes on the finish broadcast.
 */
public class VGuardActivity extends Activity {

    private static final String TAG = "VGuardActivity";
    protected VGuard mVGuard;
    private VGuardLifecycleHook mHook;
    private VGuardBroadcastReceiver mBroadcastRvcr;

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below Froyo, or if setup throws, mVGuard stays null and the resume and pause forwarding
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        try {
            mVGuard = VGuardManager.sharedVGuard(this);
            mHook = new ActivityLifecycleHook(mVGuard);
            mBroadcastRvcr = new VGuardBroadcastReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastRvcr, new IntentFilter(VGuardBroadcastReceiver.ACTION_FINISH));
        } catch (Exception e) {
            Log.e(TAG, "VGuardActivity", e);
        }
        }
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastRvcr!=null) {
            // The null check covers the cases where onCreate never created the receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastRvcr);
        }

        super.onDestroy();
    }

    /**
     * Callback when VGuard exception occurred.
     *
     * @param e
     */
    protected void onVGuardException(Exception e) {}

    @Override
    protected void onPause() {
        super.onPause();
        if (mVGuard != null) {
            // Called after super.onPause, with the same hook that onResume passes.
            mVGuard.onPause(mHook);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVGuard != null) {
            mVGuard.onResume(mHook);
        }
    }
}

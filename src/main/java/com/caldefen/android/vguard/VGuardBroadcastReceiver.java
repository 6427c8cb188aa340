/*
 * Broadcast receiver that VGuardActivity registers locally for ACTION_FINISH; on that action it
 * sends the activity's whole task to the background and finishes the activity. The other constants
 * name actions and extras that this receiver does nothing with.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that moves the activity to the back and finishes it on ACTION_FINISH.
 */
public class VGuardBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_SIGNATURE = "vkey.android.vguard.SIGNATURE";
    public static final String IS_ENCRYPT = "vkey.android.vguard.IS_ENCRYPT";

    public static final String ACTION_SIGNATURE_RESULT = "vkey.android.vguard.SIGNATURE_RESULT";

    public static final String ACTION_SCAN_COMPLETE = "vkey.android.vguard.SCAN_COMPLETE";
    public static final String SCAN_COMPLETE_RESULT = "vkey.android.vguard.SCAN_COMPLETE_RESULT";

	public static final String APP_CHECK_COMPLETE = "vkey.android.vguard.APP_CHECK_COMPLETE";
	public static final String VGUARD_OVERLAY_DETECTED = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED";
	public static final String VGUARD_OVERLAY_DETECTED_DISABLE = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE";
	public static final String VGUARD_VIRTUAL_SPACE_DETECTED = "vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED";
	public static final String VGUARD_SEND_TROUBLESHOOTING_LOGS = "vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS";
	public static final String VGUARD_STOP_OVERLAY_SERVICE = "vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE";
	public static final String VGUARD_STATUS = "vkey.android.vguard.status";
	public static final String VGUARD_MESSAGE = "vkey.android.vguard.message";
	public static final String ACTION_FINISH = "vkey.android.vguard.Finish";
	public static final String VOS_READY = "vkey.android.vguard.VOS_READY";

    private static final String TAG = "VGuardBroadcastReceiver";
    /**
     * May be null, in which case the finish broadcast has no effect.
     */
    private Activity mActivity;

    /**
     * Keeps the activity it will close; VGuardActivity passes itself.
     */
    public VGuardBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent with a null action simply fails the test.
        if (ACTION_FINISH.equals(intent.getAction())) {
            if (mActivity!=null) {
                // With true, the task moves back even when this activity is not the task's root,
                // so the app leaves the screen before finish runs.
                mActivity.moveTaskToBack(true);
                mActivity.finish();
            }
        }
    }
}

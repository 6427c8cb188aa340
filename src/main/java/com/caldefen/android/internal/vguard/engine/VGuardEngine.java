/*
 * Holds two ordered lists of Check objects built by setSignature and runs them on a new background
 * thread for each scan. setSignature must come first; before it both lists are empty and a scan
 * delivers two empty reports. The scan thread merges each list's results, calls the listener, then
 * records the level with VGDialogManager. A single RuntimeCodeInjectCheck is shared by every
 * engine in the process through static fields guarded by the class lock.
 */
package com.caldefen.android.internal.vguard.engine;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.checks.Check;
import com.caldefen.android.internal.vguard.engine.checks.RuntimeCodeInjectCheck;
import com.caldefen.android.internal.vguard.engine.checks.SUCheck;
import com.caldefen.android.internal.vguard.engine.checks.SoftKeyboardProCheck;
import com.caldefen.android.internal.vguard.engine.checks.SuperSUCheck;
import com.caldefen.android.internal.vguard.engine.checks.SuperUserCheck;
import com.caldefen.android.internal.vguard.engine.checks.SwiftKeyCheck;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.vguard.VGDialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the device checks that the decrypted signature drives. A scan reports twice through the
 * ScanListener: first the level 1/2 threats, while isScanningLevel1Level2() is still true, then
 * the level 3 threats. After each report the dialog manager is told that level is done.
 */
public class VGuardEngine {
    private static final String TAG = "VGuardEngine";
    private static final String SCAN_MESSAGE = "threatResponseDialogScan";

    /**
     * The maps observer of RuntimeCodeInjectCheck cannot be stopped, so one check serves the
     * process, made with the runtime table of the first signature. It reports to the listener of
     * the newest engine.
     */
    private static RuntimeCodeInjectCheck sRuntimeCodeInjectCheck;
    /**
     * Volatile so the shared check's callback reads the listener most recently stored by
     * setSignature without taking the class lock.
     */
    private static volatile ScanListener sRuntimeListener;

    private final Context mCtx;
    private final ScanListener mListener;
    private final NativeThreatsChecker mNativeThreatsChecker = new NativeThreatsChecker();

    private List<Check> mLevel1Level2Checks = new ArrayList<>();
    private List<Check> mLevel3Checks = new ArrayList<>();

    private Thread mScanThread;
    /**
     * Both flags are written on the scan thread and read by other threads, hence volatile.
     */
    private volatile boolean mScanning = false;
    private volatile boolean mScanningLevel1Level2 = false;

    public VGuardEngine(Context ctx, ScanListener listener) {
        mCtx = ctx;
        mListener = listener;
    }

    /**
     * Builds the checks from the decrypted signature, {"signature":{"data":{...}}}. The optional
     * "RootDetection" object of data adds its lists to the root checks' built-in ones.
     */
    public void setSignature(JSONObject sigInfo) throws JSONException {
        // getJSONObject throws before any field is assigned, so a signature lacking signature or
        // data leaves the previous checks and listener in place.
        JSONObject data = sigInfo.getJSONObject(Signature.SIGNATURE).getJSONObject(Signature.DATA);
        RootDetectionData rootDetectionData = null;
        JSONObject rootDetection = data.optJSONObject(Signature.ROOT_DETECTION);
        if (rootDetection != null) {
            rootDetectionData = new RootDetectionData();
            // strings gives null for each absent key, so the matching setter receives null.
            rootDetectionData.setRootCloakingApps(strings(rootDetection, Signature.ROOT_CLOAKING_APPS));
            rootDetectionData.setSuApkPaths(strings(rootDetection, Signature.SU_APK_PATHS));
            rootDetectionData.setSuApps(strings(rootDetection, Signature.SU_APPS));
            rootDetectionData.setSuBinPaths(strings(rootDetection, Signature.SU_BIN_PATHS));
            rootDetectionData.setSuHidePaths(strings(rootDetection, Signature.SU_HIDE_PATHS));
            rootDetectionData.setSuperUserApkPaths(strings(rootDetection, Signature.SUPER_USER_APK_PATHS));
        }

        // The class lock ensures only one shared check is created even if several engines set
        // signatures at the same time.
        synchronized (VGuardEngine.class) {
            sRuntimeListener = mListener;
            if (sRuntimeCodeInjectCheck == null) {
                // The callback reads sRuntimeListener when a report arrives rather than capturing
                // mListener, so later engines take over its reports without rebuilding the check.
                sRuntimeCodeInjectCheck = new RuntimeCodeInjectCheck(new ScanListener() {
                    @Override
                    public void onScanComplete(List<Threat> threats, String message) {
                        sRuntimeListener.onScanComplete(threats, message);
                    }
                });
            }
        }

        // List order is the order of threats in the first report, since runChecks appends each
        // check's results in turn.
        mLevel1Level2Checks = Arrays.<Check>asList(
                new SuperSUCheck(mCtx, rootDetectionData, mNativeThreatsChecker),
                new SuperUserCheck(mCtx, rootDetectionData),
                new SwiftKeyCheck(mCtx),
                new SoftKeyboardProCheck(mCtx));
        mLevel3Checks = Arrays.<Check>asList(
                new SUCheck(mNativeThreatsChecker),
                sRuntimeCodeInjectCheck);
    }

    /**
     * Starts a scan on a worker thread; ignored while a scan runs.
     */
    public synchronized void startScan() {
        // Synchronized, so two callers cannot both pass this test; mScanning is cleared only in
        // the finally block of scan().
        if (mScanning) {
            Log.d(TAG, "scan already running");
            return;
        }
        mScanning = true;
        // Set before the thread starts, so isScanningLevel1Level2 already returns true when
        // startScan returns.
        mScanningLevel1Level2 = true;
        mScanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, TAG);
        mScanThread.start();
    }

    public synchronized void stopScan() {
        if (mScanThread != null) {
            // Interrupt only sets the thread's flag; scan() looks at it after a level's checks
            // return, then exits without reporting, and isScanning stays true until then.
            mScanThread.interrupt();
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean isScanningLevel1Level2() {
        return mScanningLevel1Level2;
    }

    private void scan() {
        try {
            List<Threat> threats = runChecks(mLevel1Level2Checks);
            // An interrupted scan reports nothing for this level and skips the dialog status;
            // finally still clears both flags.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            mListener.onScanComplete(threats, SCAN_MESSAGE);
            VGDialogManager.getInstance().setStatus(mCtx, VGDialogManager.KEY_L1L2, true);
            // Cleared only after the first report and status update, so the listener sees
            // isScanningLevel1Level2() true during that callback.
            mScanningLevel1Level2 = false;

            threats = runChecks(mLevel3Checks);
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            mListener.onScanComplete(threats, SCAN_MESSAGE);
            VGDialogManager.getInstance().setStatus(mCtx, VGDialogManager.KEY_L3, true);
        } finally {
            // Repeated here so an early return, or an exception thrown by a check or the listener,
            // still leaves both flags false and lets startScan run again.
            mScanningLevel1Level2 = false;
            mScanning = false;
        }
    }

    /**
     * The threats of all checks; a check's null result and the null of a threat missing from
     * the signature are left out.
     */
    private static List<Threat> runChecks(List<Check> checks) {
        List<Threat> threats = new ArrayList<>();
        for (Check check : checks) {
            List<Threat> found = check.check();
            if (found != null) {
                for (Threat threat : found) {
                    if (threat != null) {
                        threats.add(threat);
                    }
                }
            }
        }
        return threats;
    }

    private static String[] strings(JSONObject object, String key) throws JSONException {
        // A missing or non-array value gives null rather than an empty array; an element getString
        // cannot read throws JSONException.
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}

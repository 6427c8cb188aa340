/*
 * Runs a device threat scan through the VGuard classes and shows the results in two fragments that
 * replace each other. Pressing the scan button in HomeFragment shows a progress dialog and starts
 * a 30-second timeout; on the first run it also builds the VGuard instance and a receiver for its
 * broadcasts. Once a VOS_READY broadcast brings a firmware code, scans are requested repeatedly on
 * an executor thread. Each SCAN_COMPLETE broadcast adds new threat strings to a shared list and, a
 * second later, ends the wait, as the timeout also can; this replaces HomeFragment with
 * SendFragment, which lists the threats and offers to send them. Each fragment writes its views
 * and itself into the activity's fields, so those fields point at whichever fragment built its
 * view last.
 */
package vkey.android.vtap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.vguard.ActivityLifecycleHook;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGExceptionHandler;
import com.caldefen.android.vguard.VGuard;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;
import com.caldefen.android.vguard.VGuardLifecycleHook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import vkey.android.vos.VosWrapper;

public class MainActivity extends androidx.fragment.app.FragmentActivity implements VGExceptionHandler {

    /**
     * getName gives the fully qualified class name, so log lines carry the package as well as the
     * class.
     */
    private static final String TAG = MainActivity.class.getName();
    /**
     * Number of scan requests in each scanning run; with the 5-second pause after each request, a
     * run lasts about 20 × 5 = 100 seconds.
     */
    private static final int MAX_SCAN_ATTEMPTS = 20;
    /**
     * Registered as a filter in setupVGuard, but onReceive below has no branch of its own for this
     * action.
     */
    private static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";
    private static final String PROFILE_LOADED_ACTION = "vkey.android.vguard.PROFILE_LOADED";
    private static final String VOS_READY_ACTION = "vkey.android.vguard.VOS_READY";
    /**
     * Extra read from the VOS_READY intent; when the extra is missing, the read gives 0.
     */
    private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";
    /**
     * Milliseconds the activity waits for a scan result before startTimer's CountDownTimer ends
     * the wait, here 30 seconds.
     */
    static final int REQUEST_TIME_OUT = 30000;

    private Button btnScan;

    private VGuardBroadcastReceiver broadcastReceiver;
    private VGuard vGuardMgr;
    private VGuardLifecycleHook hook;

    /**
     * onCreate replaces this with a Handler bound to the main looper, so text posted by printLogs
     * is appended on the UI thread whichever thread calls it.
     */
    private Handler mHandler = new Handler();

    private TextView tvLogs;

    private CountDownTimer cTimer;
    /**
     * Stays 0 until a VOS_READY broadcast arrives; startScan treats 0 or less as not ready and
     * calls setupVGuard instead of scanning directly.
     */
    private long firmwareReturnCode = 0;

    /**
     * Collects the threat strings from every scan. Only onCreate assigns it, so a second scan's
     * new results are added after the first's; a threat already listed is not added again.
     */
    private ArrayList<String> threats;

    /**
     * cTimer is null until startTimer has run once; cancelling only stops the pending onFinish,
     * and the field keeps the old timer object.
     */
    private void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    /**
     * Logs whether VosWrapper returns a device fingerprint hash and reports a null hash as an
     * error.
     */
    private void getDfpHashTest(final TextView tvLog) {


        //Obtaining DFP hash
        String result;

        result  = "\n\nNot null - getDfpHashTest()\n";

        if(VosWrapper.getInstance(getApplicationContext()).getDeviceFingerprintHash() == null)
            result = "\n\nERRROR: null -> getDeviceFingerprintHash()\n";

        Log.i(TAG, result);



        try {
            // Pauses for four seconds only when the current thread is named dfp; on any other
            // thread the method returns at once.
            if(Thread.currentThread().getName().equals("dfp")) {
                Thread.sleep(4000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs every installed package with its process name; each scanning run calls this before its
     * first request and after its last.
     */
    private void getListApplicationInfo() {
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : packages) {
            Log.i(TAG, "Installed package :" + appInfo.packageName + "### processName : " + appInfo.processName);
        }
    }

    Future<?> mScanFuture, mFuture2;
    /**
     * Created in onCreate; once onDestroy calls shutdownNow, any further submit is rejected with
     * RejectedExecutionException.
     */
    ExecutorService executor;

    /**
     * Requests repeated scans on a background thread.
     * Scan results are returned in a broadcast.
     */
    private void scanningProcess() {

        Thread scan;

        // This Thread object serves only as a Runnable: the pool calls its run() on a pool thread,
        // so the loop's name check reads the pool thread's name, not the one set below.
        scan = new Thread(new Runnable() {
            @Override
            public void run() {

                getListApplicationInfo();

                // The loop does not wait for results between requests; results come back through
                // the receiver's SCAN_COMPLETE branch.
                for (int i = 0; i < MAX_SCAN_ATTEMPTS; i++) {

                    // vGuardMgr stays null if the factory threw in setupVGuard; in that case the
                    // loop sends nothing and only sleeps.
                    if (vGuardMgr != null) {
                        vGuardMgr.requestScan();
                        Log.i(TAG, "-- scanningProcess");
                    }

                    try {
                        if(Thread.currentThread().getName().equals("scan")) {
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // onDestroy cancelled the run.
                        return;
                    }
                }

                getListApplicationInfo();
            }
        });

        scan.setName("scan");

        // Each run replaces mScanFuture, so onDestroy cancels only the newest run.
        mScanFuture = executor.submit(scan);
    }

    /**
     * Sets up messaging channel between V-Guard service and our app.
     */
    private void setupVGuard() {

        // The anonymous receiver holds a reference to the activity; its branches compare the
        // action with equals, so one intent matches at most one branch.
        broadcastReceiver = new VGuardBroadcastReceiver(this) {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The super call comes first, so the base receiver sees every intent, including
                // actions this subclass has no branch for.
                super.onReceive(context, intent);

                if (PROFILE_LOADED_ACTION.equals(intent.getAction())) {
                    printLogs("[PROFILE_LOADED] profile loaded..");
                }

                if (VOS_READY_ACTION.equals(intent.getAction())) {
                    // A positive code makes later startScan calls skip setupVGuard and go straight
                    // to scanningProcess; a code of zero or less keeps them calling setupVGuard.
                    firmwareReturnCode = intent.getLongExtra(VOS_FIRMWARE_RETURN_CODE_KEY, 0);
                    printLogs("[VOS_READY] v-os return code: " + firmwareReturnCode);

                    // Doing DFP test
                    getDfpHashTest(null);

                    // Scanning starts only after this broadcast, so the first press of the scan
                    // button waits here instead of scanning at once.
                    scanningProcess();
                }

                if ("vkey.android.vguard.SCAN_COMPLETE".equals(intent.getAction())) {
                    // Each entry's toString() not yet listed is added to threats, which SendFragment
                    // displays and sends.
                    ArrayList<Parcelable> detectedThreats = intent.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
                    StringBuilder sb = new StringBuilder();
                    for (Parcelable info : detectedThreats) {
                        String threat =  info.toString();
                        // Entries are stored with a trailing newline, so the check must compare in
                        // the same form: a threat "X" is kept as "X\n", and an "X" from a later
                        // scan is skipped.
                        if (!threats.contains(threat + "\n"))
                            threats.add( threat + "\n");
                        sb.append(threat);
                        sb.append("\n");
                    }
                    Log.i(TAG, "adb_test scan complete..");

                    if (detectedThreats != null)
                        Log.i(TAG, "detectedThreats size.." + detectedThreats.size());

                    // Only entries whose getThreatInfo() contains ThreatHasBeenDetected are logged
                    // again in full; the cast throws ClassCastException for any entry that is not
                    // a BasicThreatInfo.
                    if (detectedThreats != null && detectedThreats.size() > 0) {
                        for (Parcelable item : detectedThreats) {
                            BasicThreatInfo info = (BasicThreatInfo) item;
                            if (info != null && info.getThreatInfo().contains("ThreatHasBeenDetected")) {
                                Log.i(TAG, "\n\nScan Completed: \n\n" + info.toString());
                            }
                        }
                    }

                    // The one-second delay runs onScanCompleteDone on the main looper. In a run of
                    // many scans, the first SCAN_COMPLETE already switches to SendFragment, and
                    // later ones find that currFragment is no longer HomeFragment.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onScanCompleteDone();
                        }
                    }, 1000);

                }
            }
        };

        // One receiver instance is registered under five filters, including
        // vkey.android.vguard.Finish, which has no branch in onReceive.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        lbm.registerReceiver(broadcastReceiver, new IntentFilter("vkey.android.vguard.Finish"));
        lbm.registerReceiver(broadcastReceiver, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        lbm.registerReceiver(broadcastReceiver, new IntentFilter(PROFILE_LOADED_ACTION));
        lbm.registerReceiver(broadcastReceiver, new IntentFilter(VOS_READY_ACTION));
        lbm.registerReceiver(broadcastReceiver, new IntentFilter(PROFILE_THREAT_RESPONSE));

        try {

            // The debug flag is static on the factory and is set before getVGuard builds the
            // instance.
            VGuardFactory.debug = true;
            vGuardMgr = new VGuardFactory().getVGuard(this);
            // Registering this activity sends VGuard's exceptions to handleException, which writes
            // them to the log view.
            vGuardMgr.setVGExceptionHandler(this);
            // onPause and onResume pass this hook to vGuardMgr.
            hook = new ActivityLifecycleHook(vGuardMgr);


        } catch (Exception e) {
            String error = "A serious exception has occurred in V-Guard: (" + e.getMessage() + ")";
            Log.i(TAG, error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on the first scan and reused for every later one.
     */
    ProgressCustomDialog progress;

    /**
     * show goes through ProgressCustomDialog's override, which catches IllegalStateException, for
     * example when the fragment manager has already saved its state.
     */
    public void showLoadingDialog() {

        if (progress == null)
            progress = ProgressCustomDialog.createInstance("Scanning...");

        progress.show(getSupportFragmentManager(), ProgressCustomDialog.PROGRESS_CUSTOM_DIALOG_TAG);
    }

    public void dismissLoadingDialog() {
        // isVisible is false once the dialog is dismissed, so repeat calls do nothing;
        // dismissAllowingStateLoss also works after the activity has saved its state.
        if (progress != null && progress.isVisible())
            progress.dismissAllowingStateLoss();
    }

    /**
     * Shared end of a scan wait, reached from the delayed SCAN_COMPLETE post or from the timeout.
     * It stops the timeout, hides the dialog and re-enables the button, then switches to
     * SendFragment only if HomeFragment is still shown.
     */
    private void onScanCompleteDone() {

        cancelTimer();

        dismissLoadingDialog();

        // btnScan is null while SendFragment is shown, because SendFragment clears it.
        if (btnScan != null)
            btnScan.setEnabled(true);

        if (currFragment instanceof HomeFragment)
            goToScanCompleteResult();

    }

    /**
     * Called from the receiver and from handleException. The text is appended on the main looper,
     * and tvLogs is checked again inside the post because SendFragment can clear it before the
     * post runs.
     */
    private void printLogs(String message) {
        Log.i(TAG, message);
        if (mHandler != null && tvLogs != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tvLogs != null)
                        tvLogs.append(message);
                }
            });
    }

    private void startTimer() {
        // Ticks are ignored; only onFinish matters, and it fires REQUEST_TIME_OUT milliseconds
        // after start.
        cTimer = new CountDownTimer(REQUEST_TIME_OUT, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // When timer is finished, execute your code here
                onScanCompleteDone();
            }
        };
        // start timer
        cTimer.start();
    }

    /**
     * The dialog and the timeout start before setupVGuard, so a failed setup still ends the wait
     * through the timer.
     */
    private void startScan() {

        showLoadingDialog();

        // The button stays disabled until onScanCompleteDone, so a new wait and a new timer can
        // start only after the current one ends.
        btnScan.setEnabled(false);
        startTimer();

        // With a code of 0 or less, no VOS_READY has arrived, so VGuard is created and scanning
        // waits for that broadcast; with a positive code, the existing instance scans at once.
        if (firmwareReturnCode <= 0)
            setupVGuard();
        else
            scanningProcess();
    }


    /**
     * Each time it creates its view, it hands its log view, its scan button and itself to the
     * activity; the cast requires the host activity to be MainActivity.
     */
    public static class HomeFragment extends Fragment {

        MainActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fm_home, container, false);

            activity = (MainActivity) getActivity();

            activity.tvLogs = root.findViewById(R.id.tvLogs);
            activity.currFragment = this;


            Button btnScan = root.findViewById(R.id.buttonScan);
            btnScan.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startScan();
                        }
                    }
            );

            activity.btnScan = btnScan;

            return root;
        }
    }

    /**
     * Clears the activity's tvLogs and btnScan, so printLogs and onScanCompleteDone stop touching
     * HomeFragment's old views, then shows the collected threats.
     */
    public static class SendFragment extends Fragment {

        MainActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fm_send, container, false);

            activity = (MainActivity) getActivity();

            activity.tvLogs = null;
            activity.btnScan = null;
            activity.currFragment = this;

            Button btnSend = root.findViewById(R.id.buttonSend);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the activity's list object itself, which scans still running after
                    // the switch can go on adding to.
                    SendEmailUtil.sendInformation(activity, activity.threats);
                }
            });

            TextView tv = root.findViewById(R.id.tvDescription);

            String message = "";
            // An empty list gives the success text; otherwise each stored entry already ends in a
            // newline, so joining them puts one threat on each line.
            if (activity.threats != null && activity.threats.size() == 0) {
                message = "Congratulations! Your device is safe to use.";
            } else {
                StringBuilder sb = new StringBuilder();
                for (String threat : activity.threats) {
                    sb.append(threat);
                }
                message = "Oops! We have detected a security issue on your device due to:\n" + sb.toString() + "\nTo protect your account security, please consider using another device.";
            }
            // The description_Send string resource is appended after either message.
            message  += getString(R.string.description_Send);

            tv.setText(message);

            return root;
        }
    }

    /**
     * Called through the handler set with setVGExceptionHandler(this); printLogs moves the text
     * onto the UI thread.
     */
    @Override
    public void handleException(Exception e) {
        String error = "An exception has occurred in V-Guard: (" + e.getMessage() + ")";
        printLogs(error);
    }

    /**
     * Set by each fragment's onCreateView; onScanCompleteDone reads it so that it switches to
     * SendFragment only from HomeFragment.
     */
    Fragment currFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each scanning run holds one pool thread for its whole loop. The threads are named "scan",
        // which the loop checks before sleeping between requests.
        executor = Executors.newFixedThreadPool(32, r -> new Thread(r, "scan"));

        setContentView(R.layout.activity_main);

        threats = new ArrayList<>();

        // Replaces the field's first Handler with one bound explicitly to the main looper.
        mHandler = new Handler(getMainLooper());

        // savedInstanceState is not checked, so a recreated activity also starts on a new
        // HomeFragment.
        loadFragment(new HomeFragment());
    }

    private void loadFragment(Fragment fragment){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout, fragment);
        // commitAllowingStateLoss lets the switch run from the delayed post or the timer even
        // after state is saved; such a change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    private void goToScanCompleteResult() {
        loadFragment(new SendFragment());
    }

    /**
     * The receiver is removed first so that no broadcast reaches a destroyed activity, and the scan
     * timeout and pending posts are dropped. Scan tasks are interrupted and the pool shut down
     * before vGuardMgr.destroy().
     */
    @Override
    protected void onDestroy() {

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(broadcastReceiver);

        cancelTimer();
        // A null token removes every pending callback, including the one-second onScanCompleteDone
        // post and any queued log appends.
        mHandler.removeCallbacksAndMessages(null);


        if (mScanFuture != null && !mScanFuture.isDone())
            mScanFuture.cancel(true);

        if (mFuture2 != null && !mFuture2.isDone())
            mFuture2.cancel(true);

        if (executor != null)
            executor.shutdownNow();

        if (vGuardMgr != null)
            vGuardMgr.destroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the first scan vGuardMgr is null, so nothing is forwarded; once it exists, pause
        // and resume both pass the same hook.
        if (vGuardMgr != null)
            vGuardMgr.onPause(hook);
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (vGuardMgr != null)
            vGuardMgr.onResume(hook);
    }

    /**
     * The dialog cannot be cancelled by the user: Yes opens the system overlay-permission settings
     * for this package with request code 1000, and No only dismisses it.
     */
    private void showDialogAskPermissionOverlay() {
        if (isFinishing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setMessage("Please provide overlay permission to app run correctly!");
        b.setTitle("Granted permission");
        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1000);
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }

    private void checkOverlayPermission() {
        // Overlay permission was introduced in API 23 (M), so on older versions nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showDialogAskPermissionOverlay();
                return;
            }
        }

    }

}

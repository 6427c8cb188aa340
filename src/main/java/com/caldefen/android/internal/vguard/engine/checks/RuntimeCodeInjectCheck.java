/*
 * Watches this process's own /proc/<pid>/maps file. Each time a read-only open of that file is
 * closed, it scans the file on a worker thread for any shared object name listed as a key in
 * Config.runtime. A match builds one Threat from that key's JSON entry and hands it to the
 * ScanListener, so results arrive through the listener and not through check(). Each cycle stops
 * the current observer, runs the scan to completion, then swaps in a fresh observer, so the scan's
 * own read happens while nothing is watching.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.os.FileObserver;

import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeCodeInjectCheck implements Check {
    private static final String TAG = "RuntimeCodeInjectCheck";

    private ScanListener mScanListener;

    /**
     * Keys of Config.runtime, filled once in the constructor; each is tested as a plain substring
     * of every maps line.
     */
    private List<String> mSharedObjectsToScanFor;
    private String mDetectedSharedObject;

    /**
     * Keeps the active observer referenced while it watches; the push here and the pop after each
     * completed scan leave one entry per cycle.
     */
    private Stack<FileObserver> observers = new Stack<>();

    public RuntimeCodeInjectCheck(ScanListener scanListener) {
        mScanListener = scanListener;
        Iterator<String> sharedObjectsToScanIter = Config.runtime.keys();
        mSharedObjectsToScanFor = new ArrayList<>();
        while (sharedObjectsToScanIter.hasNext()) {
            mSharedObjectsToScanFor.add(sharedObjectsToScanIter.next());
        }
        // Watching starts only once the name list that the scan reads is built.
        attachProcMapsObserver();
    }

    private void attachProcMapsObserver() {
        String procMapsPath = getProcMapsPath();
        FileObserver fileObserver = new FileObserver(procMapsPath) {
            @Override
            public void onEvent(int event, String path) {
                    // Only CLOSE_NOWRITE starts a scan. Stopping first means this observer sends
                    // no more events while the scan reads the same file.
                    if (event == FileObserver.CLOSE_NOWRITE){
                        Log.d(TAG, "CLOSE_NOWRITE");
                        stopWatching();
                        startInjectedSharedObjectDetection();
                    }
                }
            };
        observers.push(fileObserver);
        fileObserver.startWatching();
    }

    /**
     * Returns true at the first line containing any listed name and records that name; with the
     * name "libx.so", a line ending in "libx.so" matches. An unreadable file gives false.
     */
    private boolean detectInjectedSO(){
        boolean hasDetectedSO = false;
        String procMapsPath = getProcMapsPath();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(procMapsPath));
            String line;
            while((line = bufferedReader.readLine()) != null) {
                for(String sharedObject : mSharedObjectsToScanFor) {
                    Log.d(TAG, "Checking for " + sharedObject);
                    if (line.contains(sharedObject)) {
                        Log.w(TAG, sharedObject + " detected!");
                        hasDetectedSO = true;
                        mDetectedSharedObject = sharedObject;
                        break;
                    }
                }
                if (hasDetectedSO) {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, TAG, e);
        } catch (IOException e) {
            Log.e(TAG, TAG, e);
        }finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
        return hasDetectedSO;
    }

    /*
        Get the proc/maps visible to the app
     */
    @SuppressWarnings("all")
    private String getProcMapsPath(){
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();

        Log.d(TAG, String.format("pid: %d, uid; %d", pid, uid));
        return String.format(Locale.getDefault(),"/proc/%d/maps", pid);
    }

    /**
     * Runs on the observer's event thread: it starts the scan thread and joins it, so it blocks
     * until the scan and any listener callback have finished.
     */
    private void startInjectedSharedObjectDetection() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (detectInjectedSO()) {
                    Log.d(TAG, "Maybe lock v-os");
                    List<Threat> threats = new ArrayList<>();
                    JSONObject threatDetails = null;
                    try {
                        // A missing threat_class, threat_name or threat_info field throws
                        // JSONException, and then no threat is reported.
                        threatDetails = Config.runtime.getJSONObject(mDetectedSharedObject);
                        Threat threat =
                                new Threat(
                                        threatDetails.getString("threat_class"),
                                        threatDetails.getString("threat_name"),
                                        threatDetails.getString("threat_info"));
                        threats.add(threat);
                        mScanListener.onScanComplete(threats, "threatResponseDialogRuntimeCodeInject");
                    } catch (JSONException e) {
                        Log.e(TAG, TAG, e);
                    }
                }
            }
        });
        thread.start();
        try {
            thread.join();
            // The new observer is attached only after the scan has finished. If join is
            // interrupted, neither step runs and watching stops.
            observers.pop();
            attachProcMapsObserver();
        } catch (InterruptedException e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Detection results go only through mScanListener.
     */
    @Override
    public List<Threat> check() {
        return null;
    }
}

/*
 * Decides whether the app runs inside a cloned or virtual space by combining several signals, and
 * returns a boolean instead of threats. It tests that the user name from Utility.getUID starts
 * with MAIN_APP_UID and that the external files path lies under the primary user's storage. It
 * also tests that the package manager's uid equals the process uid and appears in this process's
 * entry from ActivityManager. Failing any of these, or a data directory matching a nested-path
 * pattern, gives true. Most steps also write debug logs.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.util.List;

public class VirtualSpaceCheck implements VSCheck {
    private static final String TAG = "VirtualSpaceCheck";

    private static final String MAIN_APP_UID="u0_";

    private static final String STORAGE_EMU="/storage/emulated/";

    /**
     * The primary user's storage root. Other users' paths carry a different number after
     * STORAGE_EMU.
     */
    private static final String STORAGE_EMU0=STORAGE_EMU+"0/";


    private Context context;

    public VirtualSpaceCheck(Context context){
        this.context=context;
    }


    /**
     * Walks every running process, logging each one, and keeps the entry whose pid equals this
     * process's pid, for example "pkg(pid:4321; uid:10123)". It returns null when no entry
     * matches.
     */
    private static String getProcessInfo(Context context){
        String processInfo=null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            Log.d("UID checker", "proc: " + procInfo.processName + " (pid: " + procInfo.pid + "; uid: " + procInfo.uid + ")");
            if (procInfo.pid==android.os.Process.myPid()){
                processInfo=procInfo.processName+"(pid:"+procInfo.pid+"; uid:"+procInfo.uid+")";
            }
        }
        return processInfo;
    }

    private static boolean isMainSpaceApplicationID(String applicationUID) {
        boolean result=applicationUID.startsWith(MAIN_APP_UID);
        return result;
    }

    private static boolean isMainSpacePath(String applicationPath) {
        // Examples: "/storage/emulated/0/Android/data/x/files" gives true, while
        // "/storage/emulated/10/Android/data/x/files" and "/sdcard/x" give false.
        if(!applicationPath.startsWith(STORAGE_EMU))
            return false;
        return applicationPath.startsWith(STORAGE_EMU0);
    }


    private Boolean isParallelSpaceFS(Context context) {
        // Falls back to the bare package name when the lookup fails. A bare name has no slash, so
        // the pattern below fails and the result is false.
        String dataDir = context.getPackageName();
        try {
            dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            Log.d(TAG, "data dir is " + dataDir);


            Log.d(TAG, "absolute file path is " + context.getFilesDir().toString());


        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error Package name not found ", e);
        }


        // The whole path must start with /data and contain a dotted text followed later by a slash
        // and more text. "/data/user/0/com.example.app" does not match because nothing follows the
        // dotted segment. "/data/data/com.host/virtual/0/com.example.app" does match.
        return dataDir.matches("/data.*/.*\\..*/.+");


    }



    @Override
    public boolean check() {
        String applicationUID= Utility.getUID();
        com.caldefen.android.internal.vguard.util.Log.d(TAG, "applicationUID:" + applicationUID);
        boolean isMainSpaceApplicationID=isMainSpaceApplicationID(applicationUID);
        com.caldefen.android.internal.vguard.util.Log.d(TAG, "isMainPathApplicationID:" + isMainSpaceApplicationID);
        // Without external storage (e.g. unmounted) there is no path, and the path gives no sign.
        File externalFilesDir= context.getExternalFilesDir(null);
        String applicationPath= externalFilesDir == null ? null : externalFilesDir.getAbsolutePath();
        com.caldefen.android.internal.vguard.util.Log.d(TAG, "applicationPath:" + applicationPath);
        // Only an existing path outside the primary user's storage counts against the main space.
        boolean isMainSpacePath= applicationPath == null || isMainSpacePath(applicationPath);
        com.caldefen.android.internal.vguard.util.Log.d(TAG, "isMainSpacePath:" + isMainSpacePath);
        String processInfo=getProcessInfo(context);
        com.caldefen.android.internal.vguard.util.Log.d(TAG, "process from Activity Manager:" + processInfo);
        int uidPackageManager=-1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            uidPackageManager=ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // uid stays -1
        }
        Log.d(TAG, "uid from Package Manager:" + uidPackageManager);
        int uidProcess = android.os.Process.myUid();
        Log.d(TAG, "uid from Android OS Process:" + uidProcess);
        // The second test is a substring search for the decimal uid, for example 10123 within
        // "pkg(pid:4321; uid:10123)".
        boolean isTheSameProcessID=(uidPackageManager==uidProcess)&&(processInfo.contains(String.valueOf(uidPackageManager)));
        Log.d(TAG, "isTheSameProcessID:" + isTheSameProcessID);
        boolean isParallelSpace=isParallelSpaceFS(context);
        Log.d(TAG, "isParalellSpace:" + isParallelSpace);
        // Any one failed main-space signal is enough. For example, a user name "u10_a123" gives
        // true whatever the other checks say.
        boolean isVirtualSpace=!(isMainSpaceApplicationID&&isMainSpacePath&&isTheSameProcessID)||(isParallelSpace);
        Log.d(TAG, "isVirtualSpace:" + isVirtualSpace);
        return isVirtualSpace;

    }
}

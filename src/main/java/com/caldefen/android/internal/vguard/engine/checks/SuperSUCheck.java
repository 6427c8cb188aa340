/*
 * Decides whether the device looks rooted by running eight probes. They look for known root APK
 * files, a running daemonsu process, installed root manager packages, su binaries in known
 * directories (checked from Java and natively), su on the shell path, non-empty hiding
 * directories, and system mount points mounted read-write. The lists the probes use are built once
 * in the constructor by merging optional RootDetectionData with the built-in defaults. check()
 * runs every probe and adds one SuperSUCheck threat if any probe reports a hit. Shell probes start
 * external processes and hand them to destroyProcess.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Checks for signs of SuperSU and other root tools on the device.
 */
public final class SuperSUCheck implements Check {
    private static final String KEY = "SuperSUCheck";
    /**
     * Package names tested by hasRootManagementApps; server data can extend them.
     */
    private static final String[] KNOWN_SU_APPS = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk"
    };
    private static final String[] KNOWN_SU_APK_FILES =
            new String[] {
                    "/data/app/eu.chainfire-supersu-1.apk",
                    "/system/app/eu.chainfire-supersu-1.apk"
            };

    /**
     * Every entry ends in a slash because the probes append "su" directly, so "/system/xbin/"
     * becomes "/system/xbin/su".
     */
    private static final String[] KNOWN_SU_BIN_PATHS =
            new String[] {
                    "/data/local/",
                    "/data/local/bin/",
                    "/data/local/xbin/",
                    "/sbin/",
                    "/system/bin/",
                    "/system/bin/.ext/",
                    "/system/bin/failsafe/",
                    "/system/sd/xbin/",
                    "/system/usr/we-need-root/",
                    "/system/xbin/",
                    "/magisk/phh/"
            };

    /**
     * Counted only when the directory exists and holds at least one entry.
     */
    private static final String[] KNOWN_SU_HIDE_PATHS =
            new String[] {
                    "/su",
                    "/magisk"
            };

    /**
     * Working lists read by the probes, set once by initialize; each is either the default array
     * itself or a merged copy.
     */
    private String[] mKnownSuApps;
    private String[] mKnownSuApkFiles;
    private String[] mKnownSuBinPaths;
    private String[] mKnownSuHidePaths;

    /**
     * Compared by hasRWPaths as exact mount points, ignoring case; a subdirectory such as
     * /system/app does not match /system.
     */
    public static final String[] PATHS_SHOULD_NOT_BE_WRITABLE = new String[] {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc"
    };

    private RootDetectionData mRootDetectionData;
    private Context mContext;
    private NativeThreatsChecker mNativeThreatsChecker;

    public SuperSUCheck(Context context, RootDetectionData rootDetectionData, NativeThreatsChecker nativeThreatsChecker) {
        mContext = context;
        mNativeThreatsChecker = nativeThreatsChecker;
        mRootDetectionData = rootDetectionData;

        // Every probe reads the working lists set here, so they must exist before check() runs.
        initialize();
    }

    /**
     * Checks for the existence of known su binaries using the native check
     *
     * @return true if su binary found, false otherwise
     */
    private boolean checkForRootNative() {
        boolean result = false;
        // Without a checker or paths, the native call is skipped and false is returned.
        if(mNativeThreatsChecker != null && mKnownSuBinPaths != null &&
                mKnownSuBinPaths.length > 0) {
            String[] paths = new String[mKnownSuBinPaths.length];
            for(int i=0; i<mKnownSuBinPaths.length; i++) {
                // For example "/sbin/" becomes "/sbin/su"; all built paths go to one native call
                // together with their count.
                paths[i] = mKnownSuBinPaths[i] + "su";
            }
            result = mNativeThreatsChecker.checkForSuFiles(paths, paths.length);
            Log.e(KEY, "checkForRootNative-" + result);
        }
        return result;
    }

    /**
     * Checks for the existence of known su binaries
     */
    private boolean checkForSuBinary(String[] paths) {
        boolean result = false;

        if(paths != null && paths.length > 0) {
            // Stops at the first existing path. Only exists() is tested, so any file or directory
            // named su counts.
            for (String path : paths) {
                String completePath = path + "su";
                File f = new File(completePath);
                if (f.exists()) {
                    Log.e(KEY, completePath);
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Check whether "su" is found in the system path
     *
     * @return boolean
     */
    private boolean checkSuExists() {
        Process process = null;
        try {
            // Any line of output from which is taken as a found su. Any error, including which
            // itself failing to start, gives false.
            process = Runtime.getRuntime().exec(new String[] { "/system/bin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                Log.e(KEY, "checkSuExists, su found..");
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if(process != null) {
                destroyProcess(process);
            }
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process still runs; the catch then
     * destroys it without a status, so both paths end in destroy().
     */
    private void destroyProcess(Process process) {
        Log.d(KEY, "destroyProcess");
        try {
            if(process != null) {
                Log.e(KEY, "process not null");
                int status = process.exitValue();
                Log.d(KEY, "after process.exitValue()");
                process.destroy();
                Log.d(KEY, "after process.destroy()");
                Log.i(KEY, "process exit value: " + status);
            } else {
                Log.e(KEY, "process null");
            }
        } catch(IllegalThreadStateException e) {
            process.destroy();
        }
    }

    /**
     * Combines the given root detection data with the predefined data
     * @param serverData Additional detection data
     * @param defaultData From source code
     * @return The combined data, or defaultData if serverData is empty
     */
    private String[] getRootDetectionData(String[] serverData, String[] defaultData) {
        // Returns defaultData itself when serverData is null or empty. Otherwise it returns a new
        // array holding the union of both lists, without nulls or duplicates, in HashSet order.
        // For example, server paths {"/sbin/", "/x/"} with the eleven default bin paths give
        // twelve entries.
        String[] result = defaultData;

        if((serverData != null) && (serverData.length > 0)) {
            Set<String> set = new HashSet<>();

            for(String ad : serverData) {
                if(ad != null) {
                    set.add(ad);
                }
            }

            if ((defaultData != null) && (defaultData.length > 0)) {
                for (String dd : defaultData) {
                    if(dd != null) {
                        set.add(dd);
                    }
                }
            }

            result = set.toArray(new String[set.size()]);
        }

        return result;
    }

    /**
     * Checks for whether a daemonsu is running on the device.
     */
    private boolean hasDaemonSu() {
        Log.d(KEY, "hasDaemonSu");
        boolean result = false;
        Process process = null;
        Scanner scanner = null;
        try {
            // Runs ps and drops its first output line as the header before scanning process lines.
            process = new ProcessBuilder("ps").start();
            scanner = new Scanner(new DataInputStream(process.getInputStream()));
            scanner.nextLine();
            String temp;
            while(scanner.hasNext()) {
                // Stops at the first process line whose text contains daemonsu.
                temp = scanner.nextLine();
                if (temp.contains("daemonsu") || temp.contains("daemonsu:mount:master")) {
                    Log.e(KEY, temp);
                    result = true;
                    break;
                }
            }
        } catch(IOException e) {
            Log.e(KEY, KEY, e);
        } finally {
            if(scanner != null) {
                Log.e(KEY, "finally");
                scanner.close();
                destroyProcess(process);
            }
        }
        return result;
    }

    /**
     * Checks for whether certain known root management apps (i.e. SuperSU) is installed
     */
    private boolean hasRootManagementApps(String[] packages) {
        // Wraps the array as a list and leaves the installed-package test to Utility.
        List<String> suApps = Arrays.asList(packages);
        return Utility.isAnyPackageFromListInstalled(mContext, suApps);
    }

    /**
     * Determines if any of the given su hide directories exists and is not empty
     */
    private boolean hasSuHideDirs(String[] hidePaths) {
        boolean result = false;
        if(hidePaths != null) {
            for (String hp : hidePaths) {

                File f = new File(hp);
                if (f.exists() && f.isDirectory()) {
                    // listFiles returns null on an I/O error, which is treated like an empty
                    // directory.
                    File[] files = new File(hp).listFiles();
                    if (files != null && files.length > 0) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Determines if SuperSU is installed by checking installed APK files from SuperSU
     */
    private boolean hasSuperSU(String[] apks) {
        boolean result = false;

        if((apks != null) && (apks.length > 0)) {
            for (String apkFilename : apks) {
                // True as soon as one listed APK path exists.
                if (new File(apkFilename).exists()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Initializes local root detection data by combining the predefined data with mRootDetectionData
     */
    private void initialize() {
        // With no server data the defaults are used as they are. Otherwise each list is merged,
        // and getRootDetectionData still falls back to the defaults for any empty server list.
        if (mRootDetectionData != null) {
            mKnownSuApps = getRootDetectionData(mRootDetectionData.getSuApps(), KNOWN_SU_APPS);
            mKnownSuApkFiles = getRootDetectionData(mRootDetectionData.getSuApkPaths(), KNOWN_SU_APK_FILES);
            mKnownSuBinPaths = getRootDetectionData(mRootDetectionData.getSuBinPaths(), KNOWN_SU_BIN_PATHS);
            mKnownSuHidePaths = getRootDetectionData(mRootDetectionData.getSuHidePaths(), KNOWN_SU_HIDE_PATHS);
        } else {
            mKnownSuApps = KNOWN_SU_APPS;
            mKnownSuApkFiles = KNOWN_SU_APK_FILES;
            mKnownSuBinPaths = KNOWN_SU_BIN_PATHS;
            mKnownSuHidePaths = KNOWN_SU_HIDE_PATHS;
        }
    }

    /**
     * Reads mounting information
     * @return Mount info separated by line breaks
     */
    private String[] mountReader() {
        InputStream inputStream = null;
        Scanner scanner = null;
        String data = "";
        Process process = null;

        try {
            // If mount cannot be started, inputStream stays null and null is returned, which
            // hasRWPaths treats as no finding.
            process = Runtime.getRuntime().exec("mount");
            inputStream = process.getInputStream();
        } catch (IOException e) {
            Log.d(KEY, "mountReader:" + e.getMessage());
        }

        if (inputStream == null) {
            return null;
        }

        try {
            scanner = new Scanner(inputStream);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // output as one token. Empty output throws here, data stays "", and the split yields a
            // single empty line.
            data = scanner.useDelimiter("\\A").next();
        } catch (Exception e) {
            Log.d(KEY, "mountReader:" + e.getMessage());
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            destroyProcess(process);
        }

        return data != null ? data.split("\n") : null;
    }

    @Override
    public List<Threat> check() {
        double superSUCheckStartTime =  Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 1: " + KEY, true);

        List<Threat> threats = new ArrayList<>();

        // All eight probes run before the test below, so every process and log step happens even
        // after an earlier hit.
        boolean hasSU = hasSuperSU(mKnownSuApkFiles);
        boolean hasDaemon = hasDaemonSu();
        boolean hasRMAs = hasRootManagementApps(mKnownSuApps);
        boolean hasSuBinary = checkForSuBinary(mKnownSuBinPaths);
        boolean hasSuPath = checkSuExists();
        boolean nativeRootCheck = checkForRootNative();
        boolean hasSuHideDir = hasSuHideDirs(mKnownSuHidePaths);
        boolean hasRwpath = hasRWPaths(PATHS_SHOULD_NOT_BE_WRITABLE);

        // One threat is added for any hit, without recording which probe fired.
        if((hasSU || hasDaemon || hasRMAs || hasSuBinary || hasSuPath || nativeRootCheck || hasSuHideDir || hasRwpath)) {
            threats.add(Threat.loadThreatDetails(KEY));
        }

        Utility.stopWatch(superSUCheckStartTime, "L1 SuperSU check duration; ");
        return threats;
    }

    /**
     * Returns true if any mount line names one of paths as its mount point with an "rw" option.
     * Null or empty mount output gives false.
     */
    public boolean hasRWPaths(String[] paths) {
        boolean result = false;
        String[] lines = mountReader();
        String device = "";
        String mountPoint = "";
        String mountType = "";

        String[] mountPointArray;
        String[] options = null;

        if(lines != null && lines.length > 0) {
            for(String line : lines) {
                if(line != null) {
                    // Assumes space-separated fields: device, mount point, type, comma-separated
                    // options. For example, "/dev/block/dm-0 /system ext4 rw,seclabel" marks
                    // /system as writable. The form "/dev/block/dm-0 on /system type ext4
                    // (rw,seclabel)" is read as that line first. Lines with fewer than four fields
                    // are skipped.
                    mountPointArray = line.replaceFirst(" on (\\S+) type (\\S+) \\((\\S*)\\)", " $1 $2 $3").split(" ");

                    if ((mountPointArray != null) && (mountPointArray.length >= 4)) {
                        device = mountPointArray[0];
                        mountPoint = mountPointArray[1];
                        mountType = mountPointArray[2];
                        String mountOption = mountPointArray[3];

                        if((device != null) && (mountPoint != null) && (mountType != null) &&
                                (mountOption != null) && (paths != null) && (paths.length > 0)) {
                            for (String path : paths) {
                                // A hit sets result and leaves only the option loop; the remaining
                                // paths and lines are still scanned, and result is never reset.
                                if (mountPoint.equalsIgnoreCase(path)) {
                                    options = mountOption.split(",");

                                    for (String opt : options) {
                                        // The option must equal "rw" apart from case, so
                                        // "rw,seclabel" matches but "ro,seclabel" does not.
                                        if (opt.equalsIgnoreCase("rw")) {
                                            result = true;
                                            Log.d(KEY, path + " " + "path is mounted with rw permissions! " + line);
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}

/*
 * Gathers one snapshot of device facts (model, ABI, RAM, internal and external storage, screen
 * size and resolution, count of user-installed launcher apps) and exposes it through getters. The
 * constructor runs init, which calls each private probe once and turns byte counts into text with
 * formatSize, so a zero byte count becomes "N/A". sharedInstance keeps the first instance in a
 * static field, and the values are never refreshed. The @SerializedName annotations give the Gson
 * keys used when the object is serialised.
 */
package com.caldefen.android.internal.vguard.models;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.support.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Data model class for device information.
 */
public class DeviceInfo {

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("deviceType")
    private String deviceType;

    @SerializedName("deviceArchitecture")
    private String deviceArchitecture;

    @SerializedName("deviceProcessor")
    private String deviceProcessor;

    @SerializedName("deviceRAM")
    private String deviceRAM;

    @SerializedName("deviceInternalStorageTotalSpace")
    private String deviceInternalStorageTotalSpace;

    @SerializedName("deviceExternalStorageTotalSpace")
    private String deviceExternalStorageTotalSpace;

    @SerializedName("deviceInternalStorageAvailableSpace")
    private String deviceInternalStorageAvailableSpace;

    @SerializedName("deviceExternalStorageAvailableSpace")
    private String deviceExternalStorageAvailableSpace;

    @SerializedName("deviceInternalStorageUsedSpace")
    private String deviceInternalStorageUsedSpace;

    @SerializedName("deviceExternalStorageUsedSpace")
    private String deviceExternalStorageUsedSpace;

    @SerializedName("deviceScreenSize")
    private String deviceScreenSize;

    @SerializedName("deviceScreenResolution")
    private String[] deviceScreenResolution;

    @SerializedName("numberOfInstalledApps")
    private int numberOfInstalledApps;

    @SerializedName("frequencyOfAppUsage")
    private String frequencyOfAppUsage;

    /**
     * Private so that only sharedInstance creates an instance, and all probes run once here.
     */
    private DeviceInfo(Context context) {
        init(context);
    }

    /* ----------------------------------------------------------------------------------------- */
    /* 私有方法 BEGIN                                                                             */
    /* ----------------------------------------------------------------------------------------- */

    private String deviceArchitecture() {
        return Build.CPU_ABI;
    }

    /**
     * Free bytes on the data partition are block size times available blocks; for example 4096 ×
     * 1,000,000 = 4,096,000,000 bytes, which formatSize turns into "3.81 GB".
     */
    private long deviceInternalStorageAvailableSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    private long deviceInternalStorageTotalSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getBlockCountLong();
        return blockSize * blockCount;
    }


    /**
     * Every block not reported as available is counted as used, so used plus available equals the
     * total from deviceInternalStorageTotalSpace.
     */
    private long deviceInternalStorageUsedSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return (statFs.getBlockCountLong() - availableBlocks) * blockSize;
    }


    /**
     * If no ActivityManager is returned, memoryInfo keeps its default totalMem of 0, which
     * formatSize reports as "N/A".
     */
    private long deviceRAM(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (manager != null) {
            manager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo.totalMem;
    }

    /**
     *
     * for example,
     *
     * deviceScreenResolution[0] = "720 px"  (shorter side)
     * deviceScreenResolution[1] = "1280 px" (longer side)
     */
    private String[] deviceScreenResolution(Context context) {
        // Both slots stay null when no WindowManager is available.
        String[] resolutions = new String[2];

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            // From KitKat on, the real size including system decorations is used; older releases
            // fall back to getSize, which excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                display.getRealSize(point);
            } else {
                display.getSize(point);
            }
            int m = point.y;
            int n = point.x;
            // Orders the two sides so the shorter comes first whatever the orientation; for
            // portrait x=720, y=1280, m starts as 1280 and the swap gives "720 px" then "1280 px".
            if (m > n) {
                int x = m;
                m = n;
                n = x;
            }
            resolutions[0] = m + " px";
            resolutions[1] = n + " px";
        }
        return resolutions;
    }

    private String deviceScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            // 屏幕尺寸计算1
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int widthPixels = metrics.widthPixels; // 屏幕width
            int heightPixels = metrics.heightPixels; // 屏幕height

            // includes window decorations (statusbar bar/menu bar)
            try {
                Point realSize = new Point();
                // Reflection picks up the full physical size; if the call throws, the metrics
                // sizes read just above are kept.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 屏幕尺寸计算2
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // The diagonal in inches is sqrt((w/xdpi)² + (h/ydpi)²); for 720×1280 at 320 dpi that
            // is sqrt(2.25² + 4²) ≈ 4.59, formatted to one decimal as "4.6".
            double x = Math.pow(widthPixels / displayMetrics.xdpi, 2);
            double y = Math.pow(heightPixels / displayMetrics.ydpi, 2);

            return String.format("%.1f", Math.sqrt(x + y));
        }
        return "N/A";
    }


    /**
     * True only when the primary external storage is both removable and mounted.
     */
    private boolean externalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        Boolean isExist = state.equals(Environment.MEDIA_MOUNTED);
        return android.os.Environment.isExternalStorageRemovable() && isExist;
    }

    /**
     * Picks the largest unit whose value is strictly above 1 and prints two decimals. Because the
     * test is strict, exactly 1024 bytes gives kb = 1.0 and falls through to "1024.00 Bytes"; a
     * size of 0 returns "N/A".
     */
    private String formatSize(long size) {

        String suffix;
        String fileSize = "N/A";

        if (size != 0) {
            double kb = size / 1024.0; // KB
            double mb = kb / 1024.0; //MB
            double gb = mb / 1024.0; // GB
            double tb = gb / 1024.0; // TB

            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            if (tb > 1) {
                suffix = " TB";
                fileSize = decimalFormat.format(tb);
            } else if (gb > 1) {
                suffix = " GB";
                fileSize = decimalFormat.format(gb);
            } else if (mb > 1) {
                suffix = " MB";
                fileSize = decimalFormat.format(mb);
            } else if (kb > 1) {
                suffix = " KB";
                fileSize = decimalFormat.format(kb);
            } else {
                suffix = " Bytes";
                fileSize = decimalFormat.format((double) size);
            }
            fileSize += suffix;
        }

        return fileSize;
    }

    /**
     * Returns total, available and used sizes for secondary storage, but only when exactly two
     * app-specific external dirs are reported; index 0 is the primary storage and index 1 is the
     * card. Any other count, a missing directory, or any exception leaves all three as "N/A".
     */
    private String[] getExternalStorageSize(Context context) {

        // Total,Available,Used
        String[] storageSize = {"N/A", "N/A", "N/A"};
        try {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);

            // /storage/emulated/0外部存储    File[0]
            // /storage/sdcard1          File[1]
            if (files.length == 2) {
                File file = files[1];
                if (file.exists()) {
                    String[] sizeInfo = getStorageSize(file);
                    if (sizeInfo.length == 3) {
                        storageSize = sizeInfo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return storageSize;
    }

    /**
     * Result order is total, available, used, each formatted; used is block count minus available
     * blocks.
     */
    private String[] getStorageSize(File file) {

        StatFs statFs = new StatFs(file.getPath());
        long blockSize = statFs.getBlockSizeLong();

        long blockCount = statFs.getBlockCountLong();
        long blockAvailable = statFs.getAvailableBlocksLong();
        long blockUsed = blockCount - blockAvailable;

        long totalSize = blockSize * blockCount;
        long availableSize = blockSize * blockAvailable;
        long usedSize = blockSize * blockUsed;

        return new String[]{formatSize(totalSize), formatSize(availableSize), formatSize(usedSize)};
    }

    /**
     * Processor and usage-frequency fields have no probe and are fixed to "N/A".
     */
    private void init(Context context) {
        deviceModel = Build.MODEL;
        deviceType = "android";
        deviceArchitecture = deviceArchitecture();
        deviceProcessor = "N/A";

        deviceRAM = formatSize(deviceRAM(context));

        deviceInternalStorageTotalSpace = formatSize(deviceInternalStorageTotalSpace());
        deviceInternalStorageUsedSpace = formatSize(deviceInternalStorageUsedSpace());
        deviceInternalStorageAvailableSpace = formatSize(deviceInternalStorageAvailableSpace());

        // Indices 0, 1 and 2 map to total, available and used, matching getStorageSize's order.
        String[] externalSizeInfo = getExternalStorageSize(context);
        if (externalSizeInfo.length == 3) {
            deviceExternalStorageTotalSpace = externalSizeInfo[0];
            deviceExternalStorageAvailableSpace = externalSizeInfo[1];
            deviceExternalStorageUsedSpace = externalSizeInfo[2];
        } else {
            deviceExternalStorageTotalSpace = "N/A";
            deviceExternalStorageUsedSpace = "N/A";
            deviceExternalStorageAvailableSpace = "N/A";
        }

        deviceScreenSize = deviceScreenSize(context);
        deviceScreenResolution = deviceScreenResolution(context);

        // Counts launcher activities of non-system apps without removing duplicates, so an app
        // with two launcher entries is counted twice.
        numberOfInstalledApps = installedAppPackages(context).size();
        frequencyOfAppUsage = "N/A";
    }

    /**
     * Check whether a package is a system package
     */
    private boolean isSystemPackage(ResolveInfo resolveInfo) {
        // Tests the FLAG_SYSTEM bit of the owning application's flags.
        return (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private List<String> installedAppPackages(Context context) {

        List<String> packages = new ArrayList<>();

        // A MAIN intent with CATEGORY_LAUNCHER resolves to the activities shown in the home-screen
        // launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {

            ActivityInfo activityInfo = resolveInfo.activityInfo;

            if (!isSystemPackage(resolveInfo)) {
                packages.add(activityInfo.applicationInfo.packageName);
            }
        }

        return packages;
    }

    /* ----------------------------------------------------------------------------------------- */
    /* 私有方法 END                                                                               */
    /* ----------------------------------------------------------------------------------------- */


    private static DeviceInfo deviceInfo;

    /**
     * The Context passed on the first call builds the snapshot; later calls ignore their argument
     * and return the same object.
     */
    public static DeviceInfo sharedInstance(Context context) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
        return deviceInfo;
    }

    public String getDeviceArchitecture() {
        return deviceArchitecture;
    }

    public String getDeviceExternalStorageAvailableSpace() {
        return deviceExternalStorageAvailableSpace;
    }

    public String getDeviceExternalStorageTotalSpace() {
        return deviceExternalStorageTotalSpace;
    }

    public String getDeviceExternalStorageUsedSpace() {
        return deviceExternalStorageUsedSpace;
    }

    public String getDeviceInternalStorageAvailableSpace() {
        return deviceInternalStorageAvailableSpace;
    }

    public String getDeviceInternalStorageTotalSpace() {
        return deviceInternalStorageTotalSpace;
    }

    public String getDeviceInternalStorageUsedSpace() {
        return deviceInternalStorageUsedSpace;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceProcessor() {
        return deviceProcessor;
    }

    public String getDeviceRAM() {
        return deviceRAM;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show in the shared instance.
     */
    public String[] getDeviceScreenResolution() {
        return deviceScreenResolution;
    }

    public String getDeviceScreenSize() {
        return deviceScreenSize;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFrequencyOfAppUsage() {
        return frequencyOfAppUsage;
    }

    public int getNumberOfInstalledApps() {
        return numberOfInstalledApps;
    }
}

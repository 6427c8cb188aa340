/*
 * Collects build properties, screen metrics, the Android ID and a best-effort serial number into
 * one Gson object. defaultData is the single entry point that fills every field: it reads Build
 * constants directly, asks the context for display data and the secure-settings ID, and hands
 * screen size and serial number to two private helpers. The static hasReadPhoneStatePermission
 * flag is shared by all callers and read during defaultData, so it has to be set beforehand to
 * affect the serial lookup. Every value, numeric ones included, is stored as a string.
 */
package com.caldefen.android.secure.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.internal.vguard.util.Utility;

import java.lang.reflect.Method;

public class MiscData {

    @SerializedName("model")
    private String model;
    @SerializedName("board")
    private String board;
    @SerializedName("boot_loader")
    private String bootLoader;
    @SerializedName("brand")
    private String brand;
    @SerializedName("android_id")
    private String androidId;
    @SerializedName("hardware")
    private String hardware;
    @SerializedName("finger_print")
    private String fingerPrint;
    @SerializedName("manufacturer_of_device")
    private String manufacturerOfDevice;
    @SerializedName("serial_no")
    private String serialNo;
    @SerializedName("host")
    private String host;
    @SerializedName("user")
    private String user;
    @SerializedName("build_id")
    private String buildId;
    @SerializedName("build_time")
    private String buildTime;
    @SerializedName("screen_density")
    private String screenDensity;
    @SerializedName("screen_resolution")
    private String screenResolution;
    @SerializedName("api_level")
    private String apiLevel;

    /**
     * Global opt-in read by defaultData. While it is false, getSerialNumber never calls
     * Build.getSerial and uses Build.SERIAL once the system properties come back empty. A change
     * only affects later defaultData calls.
     */
    public static boolean hasReadPhoneStatePermission = false;

    /**
     * Builds a new instance on each call and caches nothing. The context must supply a content
     * resolver, resources and the window service, because all three are used.
     */
    public static MiscData defaultData(final Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MiscData miscData = new MiscData();
        miscData.setModel(Build.MODEL);
        miscData.setBoard(Build.BOARD);
        miscData.setBootLoader(Build.BOOTLOADER);
        miscData.setBrand(Build.BRAND);
        miscData.setAndroidId(androidId);
        miscData.setHardware(Build.HARDWARE);
        miscData.setFingerPrint(Build.FINGERPRINT);
        miscData.setManufacturerOfDevice(Build.MANUFACTURER);
        miscData.setHost(Build.HOST);
        miscData.setUser(Build.USER);
        miscData.setBuildId(Build.ID);
        // Build.TIME is a millisecond timestamp; it is turned into text by
        // Utility.longToDateString before being stored.
        miscData.setBuildTime(Utility.longToDateString(Build.TIME));
        // This is the float scale factor as text, not a dpi value; for example, 2.75 becomes
        // "2.75".
        miscData.setScreenDensity(String.valueOf(context.getResources().getDisplayMetrics().density));
        miscData.setScreenResolution(deviceScreenResolution(context));
        // SDK_INT is stored as text; for example, 33 becomes "33".
        miscData.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
        miscData.setSerialNo(getSerialNumber(context, hasReadPhoneStatePermission));

        return miscData;
    }

    /**
     * Reports the display size with the shorter side first, so the result does not depend on
     * rotation. A 1080 x 2340 portrait screen gives x=1080 and y=2340; since 2340 > 1080 the two
     * are swapped, giving "[ 1080 , 2340 ]". In landscape, x=2340 and y=1080 need no swap, so the
     * string is the same.
     */
    private static String deviceScreenResolution(final Context context) {
        int width = 0, height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        height = point.y;
        width = point.x;
        if (height > width) {
            int t = height;
            height = width;
            width = t;
        }

        return "[ " + height + " , " + width + " ]";
    }

    @SuppressLint("PrivateApi")
    private static String getSerialNumber(Context context, Boolean hasReadPhoneStatePermission) {
        String serialNo = "";

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);

            serialNo = (String) get.invoke(systemProperties, "gsm.sn1");
            if (serialNo.equals(""))
                serialNo = (String) get.invoke(systemProperties, "ril.serialnumber");
            if (serialNo.equals(""))
                serialNo = (String) get.invoke(systemProperties, "ro.serialno");
            if (serialNo.equals(""))
                serialNo = (String) get.invoke(systemProperties, "sys.serialnumber");
            if (serialNo.equals(""))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasReadPhoneStatePermission) {
                    // Even with the flag set, the runtime permission is checked. If it is not
                    // granted, nothing assigns serialNo and the empty string is returned.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        serialNo = Build.getSerial();
                    }
                } else {
                    serialNo = Build.SERIAL;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNo;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public String getBoard() {
        return board;
    }

    public String getBootLoader() {
        return bootLoader;
    }

    public String getBrand() {
        return brand;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public String getHardware() {
        return hardware;
    }

    public String getHost() {
        return host;
    }

    public String getManufacturerOfDevice() {
        return manufacturerOfDevice;
    }

    public String getModel() {
        return model;
    }

    public String getScreenDensity() {
        return screenDensity;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getUser() {
        return user;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setBootLoader(String bootLoader) {
        this.bootLoader = bootLoader;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setManufacturerOfDevice(String manufacturerOfDevice) {
        this.manufacturerOfDevice = manufacturerOfDevice;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setScreenDensity(String screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setUser(String user) {
        this.user = user;
    }

}

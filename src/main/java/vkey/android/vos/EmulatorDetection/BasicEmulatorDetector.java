/*
 * Answers one yes-or-no question by running four checks in order and stopping at the first hit.
 * The checks are the shared Utility test, the ro.kernel.qemu property read by reflection, the
 * presence of any listed qemu file, and the network operator name.
 */
package vkey.android.vos.EmulatorDetection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Synchronous check of the build values, system properties, qemu device files and network
 * operator that the stock and common third-party emulators report.
 */
class BasicEmulatorDetector {

    private static final String[] QEMU_FILES = {"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so"};

    private final Context context;

    BasicEmulatorDetector(Context context) {
        this.context = context;
    }

    boolean detect() {
        // The || chain short-circuits, so the file and telephony checks run only when the earlier
        // checks find nothing.
        return Utility.isInEmulator() || "1".equals(getSystemProperty("ro.kernel.qemu")) || hasQemuFiles() || isEmulatorOperator();
    }

    @SuppressLint("PrivateApi")
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // The hidden SystemProperties class is reached by reflection; get is static, so the
            // target passed to invoke is ignored.
            return (String) get.invoke(systemProperties, key);
        } catch (Exception e) {
            // Any reflection failure makes the property check come out negative instead of
            // throwing.
            return "";
        }
    }

    private static boolean hasQemuFiles() {
        for (String path : QEMU_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The emulator's radio reports the operator name "Android".
     */
    private boolean isEmulatorOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // equalsIgnoreCase accepts any casing, and a missing telephony service counts as no match.
        return telephonyManager != null && "android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName());
    }
}

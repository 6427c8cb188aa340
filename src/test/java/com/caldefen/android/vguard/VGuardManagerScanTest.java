/*
 * Drives one full licensed scan on Robolectric. The manager's first start is left to finish, then
 * an su binary and an extra package are placed on the simulated device. The fields a licensed
 * start would leave are written by reflection, and onVosStart runs the engine. The receiver turns
 * each BasicThreatInfo into its toString text, so the assertions compare plain strings. The
 * profile and signature helpers encrypt with the same random keys written into the manager, which
 * is what lets the manager decrypt them.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.caldefen.android.vguard.LicensedState.get;
import static com.caldefen.android.vguard.LicensedState.set;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import vkey.android.vos.Vos;

@RunWith(RobolectricTestRunner.class)
public class VGuardManagerScanTest {

    /**
     * Each entry becomes one "others" record in the signature. Only SuperSUCheck and SwiftKeyCheck
     * are expected in the result, which matches what the test places on the device.
     */
    private static final String[] CHECK_KEYS = {"SuperSUCheck", "SuperUserCheck", "SUCheck", "SwiftKeyCheck",
            "SoftKeyboardProCheck", "GPSMockLocationCheck"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Clears the static mInstance so the next test's sharedVGuard call builds a new manager
        // instead of reusing this one with its reflected fields.
        Field instance = VGuardManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * After onVosStart with the state a licensed start leaves (customer key, id, feature,
     * signature key, and a profile and signature made with those keys), VGuardManager decrypts
     * both, requests the scan, and SCAN_COMPLETE carries the threats set up on the device.
     */
    @Test
    public void requestScan_afterLicensedVosStart_broadcastsTheDevicesThreats() throws Exception {
        // Makes the shadowed Process id report the host JVM's real pid instead of Robolectric's
        // value.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // sharedVGuard creates the singleton and begins the first start, whose thread the loop
        // below reads from mStartVosThread.
        VGuardManager manager = VGuardManager.sharedVGuard(app);
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getParcelableArrayListExtra returns null when the extra is absent, so a
                // broadcast without SCAN_COMPLETE_RESULT would throw here.
                List<BasicThreatInfo> infos = intent.getParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT");
                for (BasicThreatInfo info : infos) {
                    received.add(info.toString());
                }
            }
        }, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        // the start on this host runs to its end first: the runtime refuses the licence
        Thread vosThread = null;
        // Polls up to 100 rounds of idling the main looper and sleeping 20 ms, about two seconds.
        // If the thread never appears, vosThread stays null and the join below throws
        // NullPointerException.
        for (int i = 0; i < 100 && vosThread == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            vosThread = (Thread) get(manager, "mStartVosThread");
            Thread.sleep(20);
        }
        vosThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // The refused start must produce no scan result, so every string collected later comes
        // from the licensed start.
        assertEquals(new ArrayList<String>(), received);

        // This folder's path, with a trailing "/", goes into su_bin_paths below, and the final
        // assertion expects SuperSUCheck while the su file exists.
        File suDir = tmp.newFolder("xbin");
        assertTrue(new File(suDir, "su").createNewFile());
        PackageInfo swiftKey = new PackageInfo();
        swiftKey.packageName = "com.touchtype.swiftkey";
        swiftKey.applicationInfo = new ApplicationInfo();
        swiftKey.applicationInfo.packageName = swiftKey.packageName;
        // The platform Signature parses "0a0b" as hex, giving a two-byte certificate.
        // installPackage then makes the package visible through the package manager.
        swiftKey.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0a0b")};
        shadowOf(app.getPackageManager()).installPackage(swiftKey);

        // Fresh keys each run: 32 bytes for the customer key that encrypts the profile, and 16 for
        // the key that encrypts the signature data.
        byte[] customerKey = random(32);
        byte[] signatureKey = random(16);
        set(manager, "mCustomerKey", customerKey);
        set(manager, "mCustomerId", new int[] {7});
        set(manager, "mCustomerFeature", new int[] {0});
        set(manager, "mSignatureFileKey", signatureKey);
        set(manager, "mProfileData", Base64.encode(SimpleCryptoUtil.newEncrypt(
                new JSONObject().put("profile", profile()).toString().getBytes(StandardCharsets.UTF_8), customerKey),
                Base64.NO_WRAP));
        set(manager, "mSignature", signature(signatureKey, suDir.getPath() + "/"));
        set(manager, "mSignatureOS", (byte) 2);

        // mSignatureOS 2 agrees with the OS byte written into the signature header.
        manager.onVosStart(1);
        // Joins every live thread named VGuardEngine, each for at most 20 seconds, so the scan has
        // ended before the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("VGuardEngine".equals(thread.getName())) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Compared as sets so the order of threats does not matter. toString reads name (class):
        // info, so name "SuperSUCheck threat", class 1000 and info "SuperSUCheck detected" give
        // the first string.
        assertEquals(new TreeSet<>(Arrays.asList(
                "SuperSUCheck threat (1000): SuperSUCheck detected",
                "SwiftKeyCheck threat (1000): SwiftKeyCheck detected")), new TreeSet<>(received));
    }

    /**
     * Minimal profile: no SSL pins, policy value 0 for threat values 1000 and 2000, and an empty
     * vtrackUrl.
     */
    private static JSONObject profile() throws JSONException {
        JSONObject profile = new JSONObject()
                .put("ssls", new JSONArray())
                .put("behaviors", new JSONArray()
                        .put(new JSONObject().put("threatValue", 1000).put("policyValue", 0))
                        .put(new JSONObject().put("threatValue", 2000).put("policyValue", 0)))
                .put("profileId", "1").put("profileModified", "0").put("vtrackUrl", "");
        // Every message, title and button text is its own key name, so any dialog built from the
        // profile shows the key.
        for (String key : new String[] {"msgSslMismatch", "msgExpiryDate", "msgGeoFence", "msgTimeLimit", "btnOk",
                "btnQuit", "btnNext", "msgApplicationFilesInQuestion", "msgEnableLocationSettings", "msgProfileUpdate",
                "msgFinalMessage", "titleAlert", "titleApplicationFilesInQuestion", "titleDisable",
                "titleEnableLocationSettings", "titleExpiryDate", "titleGeoFence", "titleProfileUpdate", "titleQuit",
                "titleFinalMessage", "titleSslMismatch", "titleTimeLimit", "msgDisable", "msgQuit", "msgAlert"}) {
            profile.put(key, key);
        }
        return profile;
    }

    /** A signature file (128-bit layout) whose data is encrypted with signatureKey. */
    private static Signature signature(byte[] signatureKey, String suBinPath) throws Exception {
        JSONObject others = new JSONObject();
        // Each check gets threat class 1000 and a name and info derived from its key, which is
        // where the expected strings come from.
        for (String key : CHECK_KEYS) {
            others.put(key, new JSONObject().put("threat_class", "1000").put("threat_name", key + " threat")
                    .put("threat_info", key + " detected"));
        }
        // runtime maps one library file name to class 2000, and RootDetection lists only the su
        // directory passed in.
        JSONObject data = new JSONObject().put("others", others)
                .put("runtime", new JSONObject().put("libfrida-gadget.so", new JSONObject().put("threat_class", "2000")
                        .put("threat_name", "Code injection").put("threat_info", "frida")))
                .put("RootDetection", new JSONObject().put("su_bin_paths", new JSONArray().put(suBinPath)));
        byte[] encrypted = SimpleCryptoUtil.newEncrypt(new JSONObject().put("signature", new JSONObject().put("data", data))
                .toString().getBytes(StandardCharsets.UTF_8), signatureKey);
        // The 49 bytes are 4 version bytes, 1 OS byte, an 8-byte timestamp, 32 random bytes and a
        // 4-byte zero int, all little-endian, followed by the ciphertext.
        ByteBuffer file = ByteBuffer.allocate(49 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put(new byte[] {1, 0, 0, 0}).put((byte) 2).putLong(System.currentTimeMillis()).put(random(32)).putInt(0)
                .put(encrypted);
        // The buffer is Base64-encoded without line breaks, "@s" is appended, and Signature
        // receives that text as UTF-8 bytes.
        return new Signature((Base64.encodeToString(file.array(), Base64.NO_WRAP) + "@s").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}

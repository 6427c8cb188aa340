package com.caldefen.android.vguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.support.permission.VGuardPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's start from VGuardFactory.getVGuard to the runtime stand-in, which refuses every
 * licence, and what lies behind the licence with state the tests supply themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class VGuardStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<Long> vosReady = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver vosReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vosReady.add(intent.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0));
        }
    };

    @Before
    public void setUp() throws Exception {
        setStatic("mInstance", null);
        VGuardFactory.debug = true;
        LocalBroadcastManager.getInstance(app).registerReceiver(vosReadyReceiver,
                new IntentFilter("vkey.android.vguard.VOS_READY"));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(vosReadyReceiver);
        VGuardFactory.debug = false;
        setStatic("mInstance", null);
    }

    /** A start with no licence loads the assets, reports 20030 and -1007, and keeps running. */
    @Test
    public void startWithoutLicence_reportsLicenceMissingAndKeepsRunning() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VGuardManager vg = start(Robolectric.buildActivity(Activity.class).setup().get());
        await(() -> !vosReady.isEmpty());

        assertEquals(Arrays.asList(-1007L), vosReady);
        assertEquals(Arrays.asList("20030"), errors);
        for (String name : new String[] {"firmware", "profile", "signature.vky"}) {
            assertArrayEquals(name, asset(name), Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
        }
        vg.requestScan();
        assertFalse(vg.getIsVosStarted());
    }

    /** Customer-key crypto and identity, with the key, id and feature a licensed start gives. */
    @Test
    public void customerKeyCryptoAndIdentity_withSuppliedLicensedState() throws Exception {
        VGuardManager vg = startedWithoutLicence();
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7 + 1);
        }
        setField(vg, "mCustomerKey", key);
        setField(vg, "mCustomerId", new int[] {4242});
        setField(vg, "mCustomerFeature", new int[] {1});

        byte[] cipherText = vg.encryptUsingCustomerKey("secret data".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret data", new String(vg.decryptUsingCustomerKey(cipherText), StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(cipherText, 0, 16));
        assertEquals("secret data", new String(aes.doFinal(cipherText, 16, cipherText.length - 16), StandardCharsets.UTF_8));

        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        assertEquals("4242", new String(aes.doFinal(vg.getPassword()), StandardCharsets.US_ASCII));
        assertEquals(4242, vg.getCustomerId());
        assertEquals(new String(Files.readAllBytes(troubleshootingIdFile().toPath()), StandardCharsets.UTF_8).trim(),
                vg.getTroubleshootingId());
        assertEquals("4.8.6.1(06e260b)", vg.sdkVersion());
        assertNotNull(vg.getCrypto());
    }

    /**
     * clearVOSTrustedStorage removes the runtime's trusted-storage files and nothing else;
     * resetVOSTrustedStorage removes what the runtime stored and the troubleshooting id, and
     * reports false while the runtime has not been started.
     */
    @Test
    public void trustedStorage_clearAndReset() throws Exception {
        VGuardManager vg = start(app);
        File dir = app.getFilesDir();
        File tid = troubleshootingIdFile();
        assertTrue(tid.exists());
        assertFalse(vg.resetVOSTrustedStorage());
        assertTrue(tid.exists());

        answerPermissionRequest(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        await(() -> !vosReady.isEmpty());
        String[] trusted = {"trust.vos", "trust.key", "talk_1", "talk.vos", "vos_39fc", "SignerDatastore"};
        for (String name : trusted) {
            Files.write(new File(dir, name).toPath(), new byte[] {1});
        }
        File other = new File(dir, "keep.txt");
        Files.write(other.toPath(), new byte[] {1});

        assertTrue(vg.clearVOSTrustedStorage());
        for (String name : trusted) {
            assertFalse(name, new File(dir, name).exists());
        }
        assertTrue(other.exists());

        File stored = new File(dir, "sig_cel");
        Files.write(stored.toPath(), new byte[] {1});
        assertTrue(vg.resetVOSTrustedStorage());
        assertFalse(stored.exists());
        assertFalse(tid.exists());
        assertTrue(other.exists());
    }

    /** A missing firmware, profile or signature asset gives 20000, 20010 and 20020. */
    @Test
    public void missingAssets_reportTheirErrors() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Context noAssets = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        start(noAssets);
        await(() -> errors.containsAll(Arrays.asList("20000", "20010", "20020")));

        assertEquals(new TreeSet<>(Arrays.asList("20000", "20010", "20020")), new TreeSet<>(errors));
        assertTrue(vosReady.isEmpty());
    }

    /**
     * Corrupt device copies of firmware and signature are replaced once from the assets (on a
     * device with free storage: without it a failure without message is taken as storage full).
     */
    @Test
    public void corruptDeviceCopies_areReloadedOnceFromAssets() throws Exception {
        File firmware = new File(app.getFilesDir(), "firmware");
        File signature = new File(app.getFilesDir(), "signature.vky");
        Files.write(firmware.toPath(), "!!!!@f".getBytes(StandardCharsets.US_ASCII));
        Files.write(signature.toPath(), "!!!!@s".getBytes(StandardCharsets.US_ASCII));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(app);
        await(() -> !vosReady.isEmpty());

        assertEquals(Arrays.asList("20030"), errors);
        assertArrayEquals(asset("firmware"), Files.readAllBytes(firmware.toPath()));
        assertArrayEquals(asset("signature.vky"), Files.readAllBytes(signature.toPath()));
    }

    /** A device signature newer than the bundled one (1.0.0.10 against 1.0.0.9) is kept. */
    @Test
    public void newerDeviceSignature_isKeptOverOlderBundledOne() throws Exception {
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/signature.vky"));
            zip.write(signatureFile(9));
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        File device = new File(app.getFilesDir(), "signature.vky");
        Files.write(device.toPath(), signatureFile(10));
        List<FileIOResult> results = new CopyOnWriteArrayList<>();
        new VGFilesManager(context).load("signature.vky", results::add);
        await(() -> !results.isEmpty());

        assertArrayEquals(signatureFile(10), Files.readAllBytes(device.toPath()));
    }

    /** A signature file with the version 1.0.0.last and no data past its 16-byte IV. */
    private static byte[] signatureFile(int last) {
        byte[] file = new byte[65];
        file[0] = 1;
        file[3] = (byte) last;
        file[64] = (byte) last;
        return (Base64.getEncoder().encodeToString(file) + "@s").getBytes(StandardCharsets.US_ASCII);
    }

    /** On an emulator the runtime is not started unless VGuardFactory.debug is set. */
    @Test
    public void emulatorWithoutDebug_reports20050() throws Exception {
        VGuardFactory.debug = false;
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(app);
        await(() -> !errors.isEmpty());

        assertEquals(Arrays.asList("20050"), errors);
        assertTrue(vosReady.isEmpty());
    }

    /**
     * A denied storage permission does not stop the start; a permission request that ends without
     * a grant result gives 20051, and nothing is loaded.
     */
    @Test
    public void permissionAnswers_storageDenialIgnored_noResultReports20051() throws Exception {
        start(app);
        answerPermissionRequest(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        await(() -> !vosReady.isEmpty());
        assertEquals(Arrays.asList("20030"), errors);

        setStatic("mInstance", null);
        errors.clear();
        new File(app.getFilesDir(), "firmware").delete();
        start(app);
        answerPermissionRequest(new String[0], new int[0]);
        await(() -> !errors.isEmpty());

        assertEquals(Arrays.asList("20051"), errors);
        assertFalse(new File(app.getFilesDir(), "firmware").exists());
    }

    private VGuardManager startedWithoutLicence() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VGuardManager vg = start(app);
        await(() -> !vosReady.isEmpty());
        return vg;
    }

    private VGuardManager start(Context context) {
        VGuard vg = new VGuardFactory().getVGuard(context);
        vg.setVGExceptionHandler(e -> errors.add(e.getMessage()));
        return (VGuardManager) vg;
    }

    /** Plays the system's answer to the request VGuardPermissionActivity makes. */
    private void answerPermissionRequest(String[] permissions, int[] grantResults) {
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(VGuardPermissionActivity.class.getName(), request.getComponent().getClassName());
        VGuardPermissionActivity activity = Robolectric.buildActivity(VGuardPermissionActivity.class, request)
                .setup().get();
        activity.onRequestPermissionsResult(127, permissions, grantResults);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private File troubleshootingIdFile() {
        return new File(app.getFilesDir(), "." + app.getPackageName().replace('.', '_') + ".vguard");
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = VGuardManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = VGuardManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}

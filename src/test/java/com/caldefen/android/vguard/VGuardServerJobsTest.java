/*
 * Each test here runs against a local HTTPS server. setUp points the JVM trust store at the
 * server, starts it, and gives the app the server's certificate as its signature. It then creates
 * the manager, registers a receiver that appends each SCAN_COMPLETE's threat strings to scans, and
 * waits for the first start to end. A test arranges what the server serves and calls
 * licensedStart, which writes the decrypted-state fields by reflection and calls onVosStart. await
 * then polls until scans and the server's recorded exchanges reach the expected counts. tearDown
 * joins the threads started during the test, stops the server, and resets the static Config
 * values, singletons and dialog list, since these outlive the test instance.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vkey.android.vos.VosWrapper;

/**
 * The jobs that talk to the servers, against the server stand-in on 127.0.0.1: over-the-air
 * updates, reporting through the request queue, and threat intelligence. Each test supplies the
 * state a licensed start leaves (customer key, id, managed feature, signature key, and a profile
 * naming the stand-in, made with those keys) and calls onVosStart; the project's code runs from there.
 */
@RunWith(RobolectricTestRunner.class)
public class VGuardServerJobsTest {

    /**
     * Kept as text because update-check, download and heartbeat bodies carry customer_id as a
     * string. licensedStart parses it into the int written to mCustomerId, and queries show it as
     * companyId=4242.
     */
    private static final String CUSTOMER_ID = "4242";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /** The threats of each SCAN_COMPLETE; the engine reports twice a scan (levels 1-2, then 3). */
    private final List<List<String>> scans = new CopyOnWriteArrayList<>();
    /**
     * New random keys per test instance, shared by licensedStart, encryptedProfile and
     * signatureText, so the manager can decrypt what the helpers build.
     */
    private final byte[] customerKey = random(32);
    private final byte[] signatureKey = random(16);
    /**
     * Written at bytes 13 to 44 of every signature file built here, after 4 version bytes, the OS
     * byte and the 8-byte timestamp. A downloaded signature with a different value there is
     * expected to be ignored.
     */
    private final byte[] sealedSignatureKey = random(32);
    /**
     * Snapshot of live threads before setUp, so tearDown joins only the threads started during the
     * test.
     */
    private final Set<Thread> threadsBefore = new HashSet<>();
    private StandInServer server;
    private VGuardManager manager;

    @Before
    public void setUp() throws Exception {
        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        // Standard JSSE properties: connections that rely on the default trust store then accept
        // the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", StandInServer.TRUSTSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
        server = new StandInServer().start();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // the app is signed, as on a device: the stand-in's certificate serves as its signer
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature(server.certificate().getEncoded())};
        // sharedVGuard builds the singleton and starts the first run, whose thread the loop below
        // waits on.
        manager = VGuardManager.sharedVGuard(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast becomes one list, so scans.size() counts broadcasts. The await
                // conditions count two per scan, or three once a threat-intelligence URL is set.
                List<String> threats = new ArrayList<>();
                for (BasicThreatInfo info : intent.<BasicThreatInfo>getParcelableArrayListExtra(
                        "vkey.android.vguard.SCAN_COMPLETE_RESULT")) {
                    threats.add(info.toString());
                }
                scans.add(threats);
            }
        }, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        // the start on this host runs to its end first: the runtime refuses the licence
        Thread vosThread = null;
        // Up to 200 rounds of idling plus a 20 ms sleep, about four seconds. If mStartVosThread is
        // still null, the join below throws NullPointerException.
        for (int i = 0; i < 200 && vosThread == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            vosThread = (Thread) get(manager, "mStartVosThread");
            Thread.sleep(20);
        }
        vosThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // the library's own threads (engine, requests) end before the next test starts
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The pattern matches VGuardEngine, names of the form get...Thread, and default
            // Thread-N names. Each new thread so named gets up to 20 seconds to end.
            if (!threadsBefore.contains(thread) && thread.getName().matches("VGuardEngine|get\\w+Thread|Thread-\\d+")) {
                thread.join(20000);
            }
        }
        // Stopped only after those threads end, so none of them loses the server mid-request.
        server.stop();
        set(VGuardManager.class, "mInstance", null);
        // Config fields are static and are written during a start, from the setters or the
        // profile, as the interval and trustPlaystoreAndroid overrides in some tests show. Each
        // one goes back to the value the tests begin with, so nothing carries into the next test.
        Config.threatIntelligenceServerURL = "";
        Config.allowSendStacktraceLog = false;
        Config.hostname = null;
        Config.globalSSLLookup = null;
        Config.customerId = 0;
        Config.managed = 0;
        Config.customerKey = null;
        Config.password = null;
        Config.dataSyncCheckInterval = "60";
        Config.updateCheckInterval = "60";
        Config.trustPlaystoreAndroid = "false";
        // Cleared so each setUp sets them again before its server starts.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Nulls every static field whose type is the class itself, dropping the cached
        // SecurePreferences and VosWrapper instances with the state they hold.
        for (Class<?> singleton : new Class<?>[] {SecurePreferences.class, VosWrapper.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The dialog list is static too. Without clearing it, titles queued in one test would
        // satisfy queuedDialogTitles checks in the next.
        Field dialogs = VGDialogManager.class.getDeclaredField("sDialogList");
        dialogs.setAccessible(true);
        ((List<?>) dialogs.get(null)).clear();
    }

    /**
     * A newer signature sealed with the same key, a newer profile and a newer firmware are
     * fetched; the signature is saved and scanned with, the profile is saved and its change queues
     * the quit dialog, the firmware is saved for the next start.
     */
    @Test
    public void updates_newerSignatureProfileAndFirmware_savedAndUsed() throws Exception {
        Path signature = write("signature", signatureText(new byte[] {1, 0, 0, 2}, sealedSignatureKey, suDir()));
        server.setSignature(signature);
        // Differs from the starting profile only in msgExpiryDate, so matching the saved profile
        // file shows the download was written.
        Path profile = write("profile", new String(encryptedProfile(profile().put("msgExpiryDate", "Expired!")),
                StandardCharsets.US_ASCII));
        server.setProfile(profile, "1", "2");
        Path firmware = write("firmware", firmwareText(new byte[] {4, 8, 6, 2}));
        server.setFirmware(firmware);

        licensedStart(profile(), new byte[] {1, 0, 0, 1}, null);
        File files = app.getFilesDir();
        // Waits for a scan, both saved files matching byte for byte, and the titleProfileUpdate
        // dialog. await returns quietly on timeout, so the assertions that follow are what fail.
        await(() -> !scans.isEmpty() && same(firmware, new File(files, "firmware")) && same(profile, new File(files, "profile"))
                && queuedDialogTitles().contains("titleProfileUpdate"));

        // SuperSUCheck can only come from the downloaded signature, which shows it was used for
        // the first scan.
        assertEquals(Arrays.asList("SuperSUCheck threat (1000): SuperSUCheck detected"), scans.get(0));
        assertTrue(same(signature, new File(files, "signature.vky")));
        assertEquals("os=2&currentVer=1.0.0.1&_type=json&companyId=4242", server.received("mobile/signature/latest").get(0).query);
        assertEquals("currentVer=4.8.6.1&_type=json&companyId=4242", server.received("mobile/firmware/latest").get(0).query);
        // Only the prefix is checked, because this test does not set the ver value.
        assertTrue(server.received("mobile/profile").get(0).query.startsWith(
                "profileId=1&profileModified=1&app=" + app.getPackageName() + "&ver="));
        assertTrue(queuedDialogTitles().contains("titleProfileUpdate"));
    }

    /**
     * A newer signature sealed with another key is not saved and the scan runs with the current
     * one; with no update, or one ending "@f" instead of "@s", the scan runs too, and
     * getSignatureFromWebService asks again.
     */
    @Test
    public void updates_otherKeyIgnored_noUpdateScansWithCurrentSignature() throws Exception {
        // Same layout, but sealed with a fresh random key instead of sealedSignatureKey.
        server.setSignature(write("signature", signatureText(new byte[] {1, 0, 0, 2}, random(32), suDir())));
        // The stored signature bytes before the start, used to show the foreign signature is never
        // written over them.
        byte[] shipped = Files.readAllBytes(new File(app.getFilesDir(), "signature.vky").toPath());

        licensedStart(profile(), new byte[] {1, 0, 0, 1}, null);
        // Two broadcasts make one scan. Waiting for the firmware request too lets the whole update
        // round finish.
        await(() -> scans.size() == 2 && server.received("mobile/firmware/latest").size() == 1);
        // Empty because the starting signature has no su path and nothing else on the device
        // matches.
        assertEquals(new ArrayList<String>(), scans.get(1));
        assertArrayEquals(shipped, Files.readAllBytes(new File(app.getFilesDir(), "signature.vky").toPath()));
        assertEquals(1, server.received("mobile/profile").size());

        // With nothing served, another call still rescans with the current signature, which adds
        // two more broadcasts.
        server.setSignature(null);
        manager.getSignatureFromWebService();
        await(() -> scans.size() == 4);
        assertEquals(new ArrayList<String>(), scans.get(3));
        assertEquals(2, server.received("mobile/signature/latest").size());

        // Text ending "@f" instead of "@s" and with no su path. The scan still runs, as scans
        // reaching 6 shows.
        server.setSignature(write("wrong-suffix", signatureText(new byte[] {1, 0, 0, 3}, sealedSignatureKey, null).replace("@s", "@f")));
        manager.getSignatureFromWebService();
        await(() -> scans.size() == 6);
        // Repeats the await condition because await does not fail on timeout.
        assertEquals(6, scans.size());
    }

    /**
     * With no threat-intelligence URL a scan queues the activation-and-threats and application
     * reports, encrypted at rest, and ProcessHttpRequestIntentService sends and deletes them.
     */
    @Test
    public void reporting_scanReportsQueuedEncryptedAndSentByTheService() throws Exception {
        licensedStart(profile(), new byte[] {1, 0, 0, 1}, null);
        // Four rows from the scan's reports wait in the request table before the service runs.
        await(() -> scans.size() == 2 && Config.dbHandler.getRequestsCount() == 4);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vguard").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Reads the library's vguard database directly. Neither the stored url nor the body holds
        // the query or customer id that the server later receives, which is how the test sees them
        // encrypted at rest.
        try (Cursor rows = db.rawQuery("SELECT url, body FROM requests", null)) {
            while (rows.moveToNext()) {
                assertFalse(rows.getString(0).contains("?_type=json"));
                assertFalse(rows.getString(1).contains(CUSTOMER_ID));
            }
        } finally {
            db.close();
        }

        // Runs the service's work once on this thread, so everything sendable is sent before the
        // next line.
        runRequestQueue();

        assertEquals(0, Config.dbHandler.getRequestsCount());
        StandInServer.Exchange report = server.received("mobile/activationandthreats").get(0);
        // The query missing from the stored url is present on the wire.
        assertEquals("_type=json", report.query);
        JSONObject activation = new JSONObject(report.body).getJSONObject("activationandthreats");
        assertEquals(4242, activation.getInt("companyId"));
        assertEquals(0, activation.getJSONArray("threat").length());
        // The activation identifier equals what getTroubleshootingId returns, and profileId comes
        // from the profile.
        assertEquals(manager.getTroubleshootingId(), activation.getJSONObject("activation").getString("identifier"));
        assertEquals("1", activation.getJSONObject("activation").getString("profileId"));
        JSONObject application = new JSONObject(server.received("mobile/application").get(0).body).getJSONObject("application");
        assertEquals(app.getPackageName(), application.getString("app"));
        assertEquals(4242, application.getInt("companyId"));
    }

    /**
     * A report the server does not accept stays queued until it answers 200 or 204; stack traces
     * are queued and sent only when allowed and the app is managed. A two-minute block stored by
     * an earlier service instance holds until it ends.
     */
    @Test
    public void reporting_keptUntilAccepted_stackTracesOnlyWhenAllowedAndManaged() throws Exception {
        licensedStart(profile(), new byte[] {1, 0, 0, 1}, null);
        await(() -> scans.size() == 2 && Config.dbHandler.getRequestsCount() == 4);
        // A block stored at the current time, so the run that follows sends nothing and all four
        // rows stay.
        SecurePreferences.getInstance(app).put("key_dis_req_time", "" + System.currentTimeMillis());
        runRequestQueue();
        assertEquals(4, Config.dbHandler.getRequestsCount());
        // Stored 120000 ms (two minutes) earlier, so the block has ended for the next run.
        SecurePreferences.getInstance(app).put("key_dis_req_time", "" + (System.currentTimeMillis() - 120000));
        server.setStatus("mobile/activationandthreats", 500);
        runRequestQueue();
        // the refused report stays at the head of the queue, and what is behind it waits
        assertEquals(3, Config.dbHandler.getRequestsCount());
        // Once the server answers 204, the remaining rows are all sent and deleted.
        server.setStatus("mobile/activationandthreats", 204);
        runRequestQueue();
        assertEquals(0, Config.dbHandler.getRequestsCount());
        assertEquals(2, server.received("mobile/application").size());

        VTrackWebService vtrack = new VTrackWebService();
        // Sending stack traces is not allowed yet, so nothing is queued.
        vtrack.saveStacktrace("{\"stacktrace\":{\"os\":\"2\"}}", app);
        assertEquals(0, Config.dbHandler.getRequestsCount());
        manager.setAllowSendStacktraceLog(true);
        // Allowed, but with Config.managed 0 still nothing is queued. Only with managed 1 is the
        // trace queued and then sent unchanged.
        Config.managed = 0;
        vtrack.saveStacktrace("{\"stacktrace\":{\"os\":\"2\"}}", app);
        assertEquals(0, Config.dbHandler.getRequestsCount());
        Config.managed = 1;
        vtrack.saveStacktrace("{\"stacktrace\":{\"os\":\"2\"}}", app);
        runRequestQueue();
        assertEquals(0, Config.dbHandler.getRequestsCount());
        assertEquals("{\"stacktrace\":{\"os\":\"2\"}}", server.received("mobile/stacktrace").get(0).body);
    }

    /**
     * With the threat-intelligence URL set, the update check brings the signed cuckoo-filter
     * signature and exception list, the installed apps are matched (signature whitelist respected,
     * CFO, CWL from the exception list's whitelist, CBL from its blacklist), and device, app and
     * misc info, the threats and the heartbeat reach the server with the device's id.
     */
    @Test
    public void threatIntelligence_downloadsMatchesAppsAndReports() throws Exception {
        // Five packages, one for each outcome: only in the filter, excepted by the exception list,
        // whitelisted by the signature, blacklisted, and in nothing.
        for (String name : new String[] {"com.bad.app", "com.excepted.app", "com.whitelisted.app", "com.black.app", "com.good.app"}) {
            install(name);
        }
        // Signature version 1.0.0 flags three packages, one of which the signature also
        // whitelists.
        server.setCuckooFilterSignature("1.0.0", Arrays.asList("com.bad.app", "com.excepted.app", "com.whitelisted.app"),
                Arrays.asList("com.whitelisted.app"));
        server.setExceptionList(Arrays.asList("com.excepted.app"), Arrays.asList("com.black.app"));
        // Setting the URL turns on the threat-intelligence jobs, which add a third SCAN_COMPLETE
        // per scan.
        manager.setThreatIntelligenceServerURL(server.url());

        licensedStart(profile(), new byte[] {1, 0, 0, 1}, null);
        await(() -> scans.size() == 3 && server.received("threat-intel/send-threats-info").size() == 1
                && server.received("threat-intel/scan-heartbeat").size() == 2);

        String tid = manager.getTroubleshootingId();
        JSONObject check = body("threat-intel/updatecheck-cfs-exceptionlist", 0);
        assertEquals(CUSTOMER_ID, check.getString("customer_id"));
        // The device holds no signature or list yet, so both hashes are empty strings.
        assertEquals("", check.getString("cfs_hash"));
        assertEquals("", check.getString("el_hash"));
        for (String download : new String[] {"threat-intel/download-cfs", "threat-intel/download-exception-list"}) {
            assertEquals(CUSTOMER_ID, body(download, 0).getString("customer_id"));
            assertEquals(tid, body(download, 0).getString("device_id"));
        }
        // The downloaded signature is stored in sig_cfs as the same JWS text the server sent.
        assertEquals(server.cuckooFilterSignatureJws(),
                new String(Files.readAllBytes(new File(app.getFilesDir(), "sig_cfs").toPath()), StandardCharsets.UTF_8));
        // The scan reports CFO for the flagged package and CBL for the blacklisted one. The
        // excepted package is kept out of the scan but still reaches the server as CWL, and the
        // whitelisted one appears nowhere.
        assertEquals(new TreeSet<>(Arrays.asList("CFO (6000): com.bad.app", "CBL (6000): com.black.app")),
                new TreeSet<>(scans.get(2)));
        // Server keys read class|type|package, for example 6000|CWL|com.excepted.app.
        assertEquals(new TreeSet<>(Arrays.asList("6000|CFO|com.bad.app", "6000|CBL|com.black.app", "6000|CWL|com.excepted.app")),
                new TreeSet<>(server.threats().keySet()));
        JSONObject threats = body("threat-intel/send-threats-info", 0);
        assertEquals(4242, threats.getInt("customer_id"));
        assertEquals(tid, threats.getString("device_id"));
        // On this first send, full_list is 1 and p_hash is the SHA-256 of an empty string.
        assertEquals(1, threats.getInt("full_list"));
        assertEquals(sha256(""), threats.getString("p_hash"));
        // A 32-byte SHA-256 digest written as hex is 64 characters.
        assertEquals(64, threats.getString("c_hash").length());
        assertEquals(tid, body("threat-intel/send-device-info", 0).getJSONObject("device_info").getString("device_id"));
        assertEquals(tid, body("threat-intel/send-app-information", 0).getString("device_id"));
        assertEquals(tid, body("threat-intel/send-misc-information", 0).getString("device_id"));
        JSONObject heartbeat = body("threat-intel/scan-heartbeat", 0);
        assertEquals(CUSTOMER_ID, heartbeat.getString("customer_id"));
        assertEquals(tid, heartbeat.getString("device_id"));
    }

    /**
     * The update check sends the hashes of what the device holds: only what changed on the server
     * is downloaded (7002: the exception list), and nothing when both match (7004); each time the
     * installed apps are matched against what the device then holds.
     */
    @Test
    public void threatIntelligence_updateCheckDownloadsOnlyWhatChanged() throws Exception {
        for (String name : new String[] {"com.bad.app", "com.black.app", "com.later.app"}) {
            install(name);
        }
        server.setCuckooFilterSignature("1.0.0", Arrays.asList("com.bad.app"), new ArrayList<String>());
        server.setExceptionList(new ArrayList<String>(), Arrays.asList("com.black.app"));
        String firstList = server.exceptionListJws();
        manager.setThreatIntelligenceServerURL(server.url());
        // With interval 0, the update check runs again on each requested scan, as the three checks
        // below show.
        licensedStart(profile().put("updateCheckInterval", "0"), new byte[] {1, 0, 0, 1}, null);
        await(() -> scans.size() == 3 && server.received("threat-intel/send-threats-info").size() == 1);

        // Only the exception list changes on the server, and it now blacklists com.later.app.
        server.setExceptionList(new ArrayList<String>(), Arrays.asList("com.later.app"));
        manager.requestScan();
        await(() -> scans.size() == 6);
        // The second check sends the SHA-256 of each JWS text held. The unchanged signature
        // matches, so only the list is downloaded again.
        JSONObject check = body("threat-intel/updatecheck-cfs-exceptionlist", 1);
        assertEquals(sha256(server.cuckooFilterSignatureJws()), check.getString("cfs_hash"));
        assertEquals(sha256(firstList), check.getString("el_hash"));
        assertEquals(1, server.received("threat-intel/download-cfs").size());
        assertEquals(2, server.received("threat-intel/download-exception-list").size());
        // Under the new list, com.black.app is no longer reported and com.later.app is.
        assertEquals(new TreeSet<>(Arrays.asList("CFO (6000): com.bad.app", "CBL (6000): com.later.app")),
                new TreeSet<>(scans.get(5)));

        // Third scan: the check runs, nothing is downloaded, and the results equal the second
        // scan's.
        manager.requestScan();
        await(() -> scans.size() == 9);
        assertEquals(3, server.received("threat-intel/updatecheck-cfs-exceptionlist").size());
        assertEquals(1, server.received("threat-intel/download-cfs").size());
        assertEquals(2, server.received("threat-intel/download-exception-list").size());
        assertEquals(new TreeSet<>(scans.get(5)), new TreeSet<>(scans.get(8)));
    }

    /** A flagged app is reported with no exception list held, and, trusting the Play Store, when sideloaded. */
    @Test
    public void threatIntelligence_sideloadedFlaggedAppReportedWithoutExceptionList() throws Exception {
        install("com.bad.app");
        server.setCuckooFilterSignature("1.0.0", Arrays.asList("com.bad.app"), new ArrayList<String>());
        manager.setThreatIntelligenceServerURL(server.url());
        // trustPlaystoreAndroid is "1", and install records no installer for the package.
        licensedStart(profile().put("trustPlaystoreAndroid", "1"), new byte[] {1, 0, 0, 1}, null);
        await(() -> scans.size() == 3);
        // No exception list is served, yet the flagged package is still reported as CFO.
        assertEquals(Arrays.asList("CFO (6000): com.bad.app"), scans.get(2));
    }

    /**
     * A failed send arms the data-sync check; the server answers it from the hashes it holds, and
     * what it lacks (app info, device info, the full threat list) is sent to it.
     */
    @Test
    public void threatIntelligence_dataSyncCheckSendsWhatTheServerLacks() throws Exception {
        install("com.bad.app");
        server.setCuckooFilterSignature("1.0.0", Arrays.asList("com.bad.app"), new ArrayList<String>());
        server.setExceptionList(new ArrayList<String>(), new ArrayList<String>());
        // The refused device-info send is what arms the data-sync check.
        server.setStatus("threat-intel/send-device-info", 500);
        manager.setThreatIntelligenceServerURL(server.url());
        // Interval 0 lets the data-sync check run within the same round.
        licensedStart(profile().put("dataSyncCheckInterval", "0"), new byte[] {1, 0, 0, 1}, null);
        await(() -> scans.size() == 3 && server.received("threat-intel/send-threats-info").size() == 1);

        JSONObject check = body("threat-intel/data-sync-check", 0);
        assertEquals(manager.getTroubleshootingId(), check.getString("device_id"));
        assertEquals(sha256(""), check.getString("td_hash"));
        // Device info arrives twice: once for the refused send and once after the check.
        assertEquals(2, server.received("threat-intel/send-device-info").size());
        assertEquals(1, server.received("threat-intel/send-app-information").size());
        // The app info sent carries the same ad_hash the check returned.
        assertEquals(check.getString("ad_hash"), body("threat-intel/send-app-information", 0).getString("ad_hash"));
        assertEquals(1, body("threat-intel/send-threats-info", 0).getInt("full_list"));
        assertEquals(new TreeSet<>(Arrays.asList("6000|CFO|com.bad.app")), new TreeSet<>(server.threats().keySet()));
    }

    /**
     * Writes the fields a licensed start leaves, then calls onVosStart(1). OS and version are
     * parsed from the built signature, so they always agree with its header. A null suDir leaves
     * RootDetection out.
     */
    private void licensedStart(JSONObject profile, byte[] signatureVersion, String suDir) throws Exception {
        set(manager, "mCustomerKey", customerKey);
        set(manager, "mCustomerId", new int[] {Integer.parseInt(CUSTOMER_ID)});
        set(manager, "mCustomerFeature", new int[] {1});
        set(manager, "mSignatureFileKey", signatureKey);
        set(manager, "mProfileData", encryptedProfile(profile));
        Signature signature = new Signature(signatureText(signatureVersion, sealedSignatureKey, suDir).getBytes(StandardCharsets.UTF_8));
        set(manager, "mSignature", signature);
        set(manager, "mSignatureOS", signature.getOS());
        set(manager, "mSignatureVersion", signature.getVersion());
        manager.onVosStart(1);
    }

    private JSONObject profile() throws Exception {
        JSONObject profile = new JSONObject()
                .put("ssls", new JSONArray().put(new JSONObject().put("host", "127.0.0.1").put("fingerprint", server.fingerprint())))
                .put("behaviors", new JSONArray()
                        .put(new JSONObject().put("threatValue", 1000).put("policyValue", 0))
                        .put(new JSONObject().put("threatValue", 6000).put("policyValue", 0)))
                .put("profileId", "1").put("profileModified", "1").put("vtrackUrl", server.url());
        // Texts equal their keys, which is why queuedDialogTitles can look for
        // "titleProfileUpdate".
        for (String key : new String[] {"msgSslMismatch", "msgExpiryDate", "msgGeoFence", "msgTimeLimit", "btnOk",
                "btnQuit", "btnNext", "msgApplicationFilesInQuestion", "msgEnableLocationSettings", "msgProfileUpdate",
                "msgFinalMessage", "titleAlert", "titleApplicationFilesInQuestion", "titleDisable",
                "titleEnableLocationSettings", "titleExpiryDate", "titleGeoFence", "titleProfileUpdate", "titleQuit",
                "titleFinalMessage", "titleSslMismatch", "titleTimeLimit", "msgDisable", "msgQuit", "msgAlert"}) {
            profile.put(key, key);
        }
        return profile;
    }

    /** The profile as the server sends it and the device stores it: Base64 of IV and AES-CBC with the customer key. */
    private byte[] encryptedProfile(JSONObject profile) throws JSONException {
        // The profile is wrapped under a "profile" key before encryption.
        return Base64.encode(SimpleCryptoUtil.newEncrypt(
                new JSONObject().put("profile", profile).toString().getBytes(StandardCharsets.UTF_8), customerKey), Base64.NO_WRAP);
    }

    /** A signature file (128-bit layout) whose data is encrypted with the signature key. */
    private String signatureText(byte[] version, byte[] sealedKey, String suDir) throws JSONException {
        JSONObject others = new JSONObject();
        for (String key : new String[] {"SuperSUCheck", "SuperUserCheck", "SUCheck", "SwiftKeyCheck", "SoftKeyboardProCheck",
                "GPSMockLocationCheck"}) {
            others.put(key, new JSONObject().put("threat_class", "1000").put("threat_name", key + " threat")
                    .put("threat_info", key + " detected"));
        }
        // runtime stays empty and RootDetection is added only with an su folder, so without one
        // these tests expect empty scans.
        JSONObject data = new JSONObject().put("others", others).put("runtime", new JSONObject());
        if (suDir != null) {
            data.put("RootDetection", new JSONObject().put("su_bin_paths", new JSONArray().put(suDir)));
        }
        byte[] encrypted = SimpleCryptoUtil.newEncrypt(new JSONObject().put("signature", new JSONObject().put("data", data))
                .toString().getBytes(StandardCharsets.UTF_8), signatureKey);
        // Same 49-byte header layout. version must be exactly 4 bytes: a longer one overflows the
        // buffer with BufferOverflowException, and a shorter one leaves zero bytes at the end.
        ByteBuffer file = ByteBuffer.allocate(49 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put(version).put((byte) 2).putLong(System.currentTimeMillis()).put(sealedKey).putInt(0).put(encrypted);
        return Base64.encodeToString(file.array(), Base64.NO_WRAP) + "@s";
    }

    private static String firmwareText(byte[] version) {
        // A 16-byte header (4 version bytes, a zero long, a zero int) followed by 64 random bytes,
        // then "@f".
        ByteBuffer file = ByteBuffer.allocate(16 + 64).order(ByteOrder.LITTLE_ENDIAN);
        file.put(version).putLong(0).putInt(0).put(random(64));
        return Base64.encodeToString(file.array(), Base64.NO_WRAP) + "@f";
    }

    private String suDir() throws Exception {
        // TemporaryFolder.newFolder throws if "xbin" already exists, so each test can call this
        // only once. The returned path ends in "/".
        File dir = tmp.newFolder("xbin");
        assertTrue(new File(dir, "su").createNewFile());
        return dir.getPath() + "/";
    }

    private void install(String packageName) {
        // Only the package name is set, with no signatures and no installer.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void runRequestQueue() throws Exception {
        // setupService creates the service through its lifecycle. onHandleWork is then reached by
        // reflection and runs synchronously on the test thread.
        ProcessHttpRequestIntentService service = Robolectric.setupService(ProcessHttpRequestIntentService.class);
        Method work = ProcessHttpRequestIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(app, ProcessHttpRequestIntentService.class));
    }

    private JSONObject body(String endpoint, int index) throws JSONException {
        // index picks the n-th recorded exchange on that endpoint. An absent one throws
        // IndexOutOfBoundsException.
        return new JSONObject(server.received(endpoint).get(index).body);
    }

    private static List<String> queuedDialogTitles() {
        List<String> titles = new ArrayList<>();
        for (VGDialogMessage message : queuedDialogs()) {
            titles.add(message.getTitle());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static List<VGDialogMessage> queuedDialogs() {
        try {
            Field dialogs = VGDialogManager.class.getDeclaredField("sDialogList");
            dialogs.setAccessible(true);
            // Copies the static list, so callers iterate a snapshot while library threads may
            // still add to it.
            return new ArrayList<>((List<VGDialogMessage>) dialogs.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Path write(String name, String content) throws Exception {
        Path file = new File(tmp.getRoot(), name).toPath();
        // Base64 text and its "@" suffix are ASCII, so the bytes written equal the text served.
        Files.write(file, content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static boolean same(Path expected, File actual) {
        try {
            // A missing or unreadable file counts as not the same, so await keeps polling instead
            // of the check throwing.
            return actual.exists() && Arrays.equals(Files.readAllBytes(expected), Files.readAllBytes(actual.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 20 ms for up to 30 seconds, idling the main looper each round and once more at
     * the end. It returns on timeout without failing, leaving that to the assertions after it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sha256(String text) throws Exception {
        // Hex of the SHA-256 of the UTF-8 text. sha256("") is the value compared against the
        // hashes sent before anything is held.
        return new String(com.caldefen.android.internal.vguard.util.Utility.encodeHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}

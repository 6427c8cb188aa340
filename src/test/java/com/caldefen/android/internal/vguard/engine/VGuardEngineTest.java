/*
 * Robolectric tests that drive VGuardEngine the way VGuardManager would. Each scan builds a
 * signature JSON with others, runtime and optional RootDetection sections, copies others and
 * runtime into Config, resets the static maps watch, creates an engine with a listener, and waits
 * for isScanning to turn false. The test device is shaped through Robolectric shadows (installed
 * packages with chosen certificates, input methods, the pid) and through temporary files. Results
 * are read as sorted threat names or, in the broadcast test, as the strings of SCAN_COMPLETE
 * parcelables.
 */
package com.caldefen.android.internal.vguard.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Parcel;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.checks.SUCheck;
import com.caldefen.android.internal.vguard.engine.checks.SuperSUCheck;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGuardFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VGuardEngineTest {

    /**
     * Keys handed to others(); a found threat is reported only if its key is in this set, as
     * missingKeyInOthers shows.
     */
    private static final String[] CHECK_KEYS =
            {"SuperSUCheck", "SuperUserCheck", "SUCheck", "SwiftKeyCheck", "SoftKeyboardProCheck"};
    /** A library the process really maps: VGuardManager loads libchecks. */
    private static final String MAPPED_LIBRARY = "libchecks.so";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<List<Threat>> reports = Collections.synchronizedList(new ArrayList<List<Threat>>());

    @Before
    public void setUp() {
        // Maps libchecks.so into this process, so MAPPED_LIBRARY appears in its maps file.
        System.loadLibrary("checks");
        // Each test starts with a new handler in Config.dbHandler.
        Config.dbHandler = new DatabaseHandler(app);
        // the test device's own process, whose /proc/<pid>/maps the runtime check watches
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    @After
    public void tearDown() throws Exception {
        // Resets the VGuardManager singleton by reflection so one test's instance does not carry
        // into the next.
        setStatic(Class.forName("com.caldefen.android.vguard.VGuardManager"), "mInstance", null);
    }

    /**
     * A scan finds the threats set up on the device (su binary on a listed path, a listed
     * root-manager package, SwiftKey signed by someone else, a listed library in the process
     * maps) and VGuardManager broadcasts them in SCAN_COMPLETE; a clean device gives none.
     */
    @Test
    public void scan_broadcastsTheDevicesThreats_andNoneOnACleanDevice() throws Exception {
        // The object getVGuard returns also acts as the ScanListener that turns engine results
        // into broadcasts.
        ScanListener manager = (ScanListener) new VGuardFactory().getVGuard(app);
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // delivered to the app as a parcel would carry it
                Parcel parcel = Parcel.obtain();
                // Round-tripping the intent through a Parcel checks that the threat list survives
                // marshalling. The extras class loader is needed to rebuild the BasicThreatInfo
                // parcelables.
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent delivered = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                delivered.setExtrasClassLoader(BasicThreatInfo.class.getClassLoader());
                for (BasicThreatInfo info : delivered.<BasicThreatInfo>getParcelableArrayListExtra(
                        "vkey.android.vguard.SCAN_COMPLETE_RESULT")) {
                    received.add(info.toString());
                }
            }
        }, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));

        File suDir = tmp.newFolder("xbin");
        JSONObject rootDetection = rootDetection("su_bin_paths", suDir.getPath() + "/")
                .put("su_apps", new JSONArray().put("com.example.rootmanager"));
        // In the first scan the su directory is empty, no packages are installed, and the runtime
        // table names a library that is not mapped, so nothing should be broadcast.
        scan(signature(rootDetection, "libfrida-gadget.so", CHECK_KEYS), manager);
        // Simulates a read of the maps file so the runtime check runs; idling the main looper then
        // delivers any posted broadcast.
        mapsRead();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), received);

        // The second scan plants each threat: an su file, the listed root-manager package,
        // SwiftKey with a foreign certificate, and the mapped library in the runtime table.
        assertTrue(new File(suDir, "su").createNewFile());
        install("com.example.rootmanager", "0a0b");
        install("com.touchtype.swiftkey", "0a0b");
        scan(signature(rootDetection, MAPPED_LIBRARY, CHECK_KEYS), manager);
        mapsRead();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared as sets so that order does not matter; the size check below then rules out
        // duplicates the set would hide.
        assertEquals(new TreeSet<>(Arrays.asList(
                "Code injection (2000): " + MAPPED_LIBRARY + " injected",
                "SuperSUCheck threat (1000): SuperSUCheck detected",
                "SwiftKeyCheck threat (1000): SwiftKeyCheck detected")), new TreeSet<>(received));
        // The su file and the root-manager package both lead to SuperSUCheck, yet only one such
        // entry is expected among the three.
        assertEquals(3, received.size());
    }

    /** Each root rule finds its threat alone, from the list the signature gives it. */
    @Test
    public void rootRules_eachFindTheirThreatFromTheSignaturesLists() throws Exception {
        File dir = tmp.newFolder("device");
        File su = new File(dir, "su");
        File apk = new File(dir, "root.apk");
        File hideDir = new File(dir, "hide");
        // Builds an su file, an apk file and a hide directory holding su; each list below points
        // at one of them.
        assertTrue(su.createNewFile() && apk.createNewFile() && hideDir.mkdir()
                && new File(hideDir, "su").createNewFile());

        // su_bin_paths entries are given as directories with a trailing slash, and the su file
        // sits inside that directory.
        assertEquals(Arrays.asList("SuperSUCheck"), names(scan(rootDetection("su_bin_paths", dir.getPath() + "/"))));
        assertEquals(Arrays.asList("SuperSUCheck"), names(scan(rootDetection("su_apk_paths", apk.getPath()))));
        assertEquals(Arrays.asList("SuperSUCheck"), names(scan(rootDetection("su_hide_paths", hideDir.getPath()))));
        assertEquals(Arrays.asList("SuperUserCheck"), names(scan(rootDetection("super_user_apk_paths", apk.getPath()))));
        // an empty hide directory does not count
        assertTrue(new File(hideDir, "su").delete());
        assertEquals(Collections.emptyList(), names(scan(rootDetection("su_hide_paths", hideDir.getPath()))));

        install("com.example.rootmanager", "0a0b");
        // The same installed package counts as SuperSUCheck under su_apps and as SuperUserCheck
        // under root_cloaking_apps, so the list decides which threat is named.
        assertEquals(Arrays.asList("SuperSUCheck"), names(scan(rootDetection("su_apps", "com.example.rootmanager"))));
        assertEquals(Arrays.asList("SuperUserCheck"), names(scan(rootDetection("root_cloaking_apps", "com.example.rootmanager"))));
    }

    /** SwiftKey signed with its own certificate and a disabled SoftKeyboardPRO are no threat. */
    @Test
    public void keyboards_foundOnlyWhenResignedOrEnabled() throws Exception {
        // Reads SwiftKeyCheck's private expected certificate by reflection, so the installed
        // SwiftKey carries exactly that signature.
        Field key = Class.forName("com.caldefen.android.internal.vguard.engine.checks.SwiftKeyCheck")
                .getDeclaredField("SWIFTKEY_SIGNING_KEY");
        key.setAccessible(true);
        install("com.touchtype.swiftkey", (String) key.get(null));
        InputMethodInfo softKeyboardPro = new InputMethodInfo("com.example.kbd", "com.example.kbd.SoftKeyboardPRO", "kbd", null);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(Arrays.asList(softKeyboardPro));
        // With the correct SwiftKey signature and SoftKeyboardPRO present but not enabled, there
        // is no threat.
        assertEquals(Collections.emptyList(), names(scan(null)));

        shadowOf(app.getPackageManager()).removePackage("com.touchtype.swiftkey");
        // The beta package, signed with another certificate, is still found, and enabling the
        // keyboard adds its threat.
        install("com.touchtype.swiftkey.beta", "0a0b");
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(softKeyboardPro));
        // names() sorts its result, so the order here is alphabetical.
        assertEquals(Arrays.asList("SoftKeyboardProCheck", "SwiftKeyCheck"), names(scan(null)));
    }

    /** Any SUID/SGID file the native walk returns is one SUCheck threat; this host has none. */
    @Test
    public void suCheck_findsAnySuidFile() {
        // The real native walk finds nothing on the test host, so the first check yields no
        // threat.
        assertEquals(0, new NativeThreatsChecker().findSuidSgidFiles().length);
        // SUCheck's key must be in Config.others before check runs, or its threat would be left
        // out.
        Config.others = others(CHECK_KEYS);
        assertEquals(Collections.emptyList(), new SUCheck(new NativeThreatsChecker()).check());
        // A subclass returns two paths, yet SUCheck reports a single threat for them.
        List<Threat> found = new SUCheck(new NativeThreatsChecker() {
            @Override
            public String[] findSuidSgidFiles() {
                return new String[] {"/system/xbin/su", "/system/bin/run-as"};
            }
        }).check();
        assertEquals(Arrays.asList("SUCheck"), names(found));
    }

    /** A threat whose key the signature's "others" lacks is left out; the rest are reported. */
    @Test
    public void missingKeyInOthers_leavesThatThreatOut() throws Exception {
        File dir = tmp.newFolder("bin");
        assertTrue(new File(dir, "su").createNewFile());
        install("com.touchtype.swiftkey", "0a0b");
        // SwiftKeyCheck is left out of others here, so despite the planted SwiftKey only
        // SuperSUCheck is reported.
        List<Threat> found = threats(signature(rootDetection("su_bin_paths", dir.getPath() + "/"), "libfrida-gadget.so",
                "SuperSUCheck", "SUCheck"));
        // loadThreatDetails returns null for a key that others lacks.
        assertNull(Threat.loadThreatDetails("SwiftKeyCheck"));
        assertEquals(Arrays.asList("SuperSUCheck"), names(found));
        // getThreatName maps a class code to the name held in others, here 1000 to SuperSUCheck
        // threat; an unknown class such as 4242 comes back unchanged.
        assertEquals("SuperSUCheck threat", Threat.getThreatName("1000"));
        assertEquals("4242", Threat.getThreatName("4242"));
    }

    /** A writable mount is found in the mount tool's "proc on /proc type proc (rw,...)" form of this host. */
    @Test
    public void superSUCheck_readsTheMountToolsOnTypeForm() {
        // Passes only when the host's mount output lists /proc as writable in that form.
        assertTrue(new SuperSUCheck(app, null, null).hasRWPaths(new String[] {"/proc"}));
    }

    /** With no external storage the virtual-space check still gives the verdict of the main space's path. */
    @Test
    public void virtualSpaceCheck_withoutExternalStorage() {
        // The ContextWrapper overrides only getExternalFilesDir, so each check sees either the
        // chosen path or null.
        assertEquals(new VirtualSpaceCheck(externalFilesDir(new File("/storage/emulated/0/files"))).check(),
                new VirtualSpaceCheck(externalFilesDir(null)).check());
    }

    /**
     * Levels 1/2 report while isScanningLevel1Level2() is true, level 3 after the dialog manager
     * has l1l2_threats; a startScan() during a scan is ignored, one after it runs.
     */
    @Test
    public void secondStartScanDuringAScan_isIgnored() throws Exception {
        final CountDownLatch inFirstReport = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // The one-element array lets the anonymous listener reach the engine, which is assigned
        // only after the listener is created.
        final VGuardEngine[] engine = new VGuardEngine[1];
        engine[0] = engine(signature(null, "libfrida-gadget.so", CHECK_KEYS), new ScanListener() {
            @Override
            public void onScanComplete(List<Threat> threats, String message) {
                // Records, from inside the listener, whether levels 1/2 are still scanning and
                // what the dialog manager's l1l2 status is at that moment.
                order.add("level1Level2=" + engine[0].isScanningLevel1Level2() + " l1l2Status=" + statusL1L2());
                inFirstReport.countDown();
                // Blocking here holds the first scan open, so the second startScan lands during
                // it.
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });

        // Clears the dialog manager so statusL1L2 starts as null.
        VGDialogManager.getInstance().clear();
        engine[0].startScan();
        inFirstReport.await();
        assertTrue(engine[0].isScanning());
        // Issued while the first scan is blocked; it must be ignored, so order still holds two
        // entries after the join.
        engine[0].startScan();
        release.countDown();
        joinScanThreads();
        assertFalse(engine[0].isScanning());
        // One scan gives two reports: the first during levels 1/2 with no status yet, the second
        // at level 3 after the status was set true.
        assertEquals(Arrays.asList("level1Level2=true l1l2Status=null", "level1Level2=false l1l2Status=true"), order);

        engine[0].startScan();
        joinScanThreads();
        // A startScan after the scan has ended runs fully, adding two more reports for four in
        // total.
        assertEquals(4, order.size());
    }

    // --- the test device and signature ---

    private void install(String packageName, String certificateHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Signature(String) reads the text as hex, so the package gets one certificate made of
        // those bytes, and SwiftKeyCheck compares it against its own key.
        info.signatures = new Signature[] {new Signature(certificateHex)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Context externalFilesDir(final File dir) {
        return new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return dir;
            }
        };
    }

    private static JSONObject rootDetection(String list, String entry) throws JSONException {
        // Builds a RootDetection object with one named list holding one entry, so each root rule
        // can be tested on its own.
        return new JSONObject().put(list, new JSONArray().put(entry));
    }

    private static JSONObject threat(String threatClass, String name, String info) throws JSONException {
        return new JSONObject().put("threat_class", threatClass).put("threat_name", name).put("threat_info", info);
    }

    private static JSONObject others(String... keys) {
        try {
            JSONObject others = new JSONObject();
            for (String key : keys) {
                // Every key gets class 1000, the name "<key> threat" and the info "<key>
                // detected"; names() strips " threat" to recover the key.
                others.put(key, threat("1000", key + " threat", key + " detected"));
            }
            return others;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The signature JSON as a licensed start decrypts it. */
    private static JSONObject signature(JSONObject rootDetection, String runtimeLibrary, String... keys) throws JSONException {
        // The runtime section maps one library name to a class 2000 threat, which the broadcast
        // test expects only when that name is MAPPED_LIBRARY.
        JSONObject data = new JSONObject()
                .put("others", others(keys))
                .put("runtime", new JSONObject().put(runtimeLibrary,
                        threat("2000", "Code injection", runtimeLibrary + " injected")));
        // RootDetection is left out when null, since the keyboard and dialog tests need no root
        // rules.
        if (rootDetection != null) {
            data.put("RootDetection", rootDetection);
        }
        // Wrapped as signature.data, the same path that engine() unwraps.
        return new JSONObject().put("signature", new JSONObject().put("data", data));
    }

    // --- driving the engine as VGuardManager.setEngineSignature and requestScan do ---

    private VGuardEngine engine(JSONObject sigInfo, ScanListener listener) throws Exception {
        JSONObject data = sigInfo.getJSONObject("signature").getJSONObject("data");
        // Config.others and Config.runtime are static, so each engine() call replaces whatever the
        // previous test or scan set.
        Config.others = data.getJSONObject("others");
        Config.runtime = data.getJSONObject("runtime");
        // a fresh maps watch with this signature's runtime table
        setStatic(VGuardEngine.class, "sRuntimeCodeInjectCheck", null);
        VGuardEngine engine = new VGuardEngine(app, listener);
        engine.setSignature(sigInfo);
        return engine;
    }

    private VGuardEngine scan(JSONObject sigInfo, ScanListener listener) throws Exception {
        VGuardEngine engine = engine(sigInfo, listener);
        engine.startScan();
        awaitScanEnd(engine);
        return engine;
    }

    private List<Threat> scan(JSONObject rootDetection) throws Exception {
        return threats(signature(rootDetection, "libfrida-gadget.so", CHECK_KEYS));
    }

    private List<Threat> threats(JSONObject sigInfo) throws Exception {
        Recorder recorder = new Recorder();
        scan(sigInfo, recorder);
        return recorder.threats;
    }

    private static void awaitScanEnd(VGuardEngine engine) throws InterruptedException {
        // Polls every 20 ms for up to 1000 tries, about 20 seconds, then fails if the scan is
        // still running.
        for (int i = 0; i < 1000 && engine.isScanning(); i++) {
            Thread.sleep(20);
        }
        assertFalse("scan still running", engine.isScanning());
    }

    /** Waits for every scan worker, so a scan that should not have started shows its reports. */
    private static void joinScanThreads() throws InterruptedException {
        // The short sleep gives a late startScan time to spawn its worker before threads named
        // VGuardEngine are collected; each is joined for up to 20 seconds.
        Thread.sleep(50);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("VGuardEngine".equals(thread.getName())) {
                thread.join(20000);
            }
        }
    }

    /** What the system does when something reads the process maps: a CLOSE_NOWRITE event. */
    @SuppressWarnings("unchecked")
    private static void mapsRead() throws Exception {
        // Reflection reaches the static check and its stack of observers; the newest one, on top,
        // receives the event.
        Object check = getStatic(VGuardEngine.class, "sRuntimeCodeInjectCheck");
        Field observers = check.getClass().getDeclaredField("observers");
        observers.setAccessible(true);
        ((Stack<FileObserver>) observers.get(check)).peek().onEvent(FileObserver.CLOSE_NOWRITE, null);
    }

    @SuppressWarnings("unchecked")
    private static Boolean statusL1L2() {
        try {
            // Reads the dialog manager's private status map, where null means KEY_L1L2 has not
            // been set.
            return ((Map<String, Boolean>) getStatic(VGDialogManager.class, "sStatusMap")).get(VGDialogManager.KEY_L1L2);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> names(List<Threat> threats) {
        List<String> names = new ArrayList<>();
        for (Threat threat : threats) {
            // Threat names in others take the form "<key> threat"; stripping the suffix gives back
            // the check key, and sorting makes the assertions independent of order.
            names.add(threat.getThreatName().replace(" threat", ""));
        }
        Collections.sort(names);
        return names;
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static class Recorder implements ScanListener {
        /**
         * Synchronized because onScanComplete runs on a scan worker thread while the test thread
         * reads the list afterwards.
         */
        final List<Threat> threats = Collections.synchronizedList(new ArrayList<Threat>());

        @Override
        public void onScanComplete(List<Threat> found, String message) {
            // Collects threats from every report of a scan, so level 1/2 and level 3 results add
            // up.
            threats.addAll(found);
        }
    }
}

/*
 * Exercises VGuardManager's handling of activity lifecycle events. A manager from sharedVGuard
 * gets counting subclasses of the scan engine and the runtime, set into it by reflection. Resume
 * and pause go through the hook classes. The tests count scans, stops and locks, local broadcasts
 * and started or stopped services, and read the log table of the "vguard" SQLite database. setUp
 * and tearDown both null the manager singleton, so the first licensed() call in a test builds a
 * new manager.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.secure.overlay.OverlayService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import vkey.android.vos.Vos;

@RunWith(RobolectricTestRunner.class)
public class VGuardLifecycleTest {

    private static final String PROFILE_LOADED = "vkey.android.vguard.PROFILE_LOADED";

    /** The engine a licensed start builds, counting what the lifecycle asks of it. */
    static class CountingEngine extends VGuardEngine {
        int scans;
        int stops;

        CountingEngine(Context ctx, ScanListener listener) {
            super(ctx, listener);
        }

        @Override
        public synchronized void startScan() {
            scans++;
        }

        @Override
        public synchronized void stopScan() {
            stops++;
        }
    }

    /** The runtime of a licensed start, counting locks and stops. */
    static class CountingVos extends Vos {
        int locks;
        int stops;

        CountingVos(Context context) {
            super(context);
        }

        @Override
        public int lock() {
            locks++;
            return 0;
        }

        @Override
        public void stop() {
            stops++;
        }
    }

    private Application app;
    private List<Intent> broadcasts;
    private CountingEngine engine;
    private CountingVos vos;

    @After
    public void tearDown() throws Exception {
        // Dropped before clear() so this test's manager is not returned by sharedVGuard in the
        // next test.
        LicensedState.set(VGuardManager.class, "mInstance", null);
        LicensedState.clear();
    }

    @Before
    public void setUp() throws Exception {
        app = LicensedState.reset();
        LicensedState.set(VGuardManager.class, "mInstance", null);
        // Closes the handler that reset() opened. logs() later reads the database file directly.
        Config.dbHandler.close();
        broadcasts = LicensedState.listen(VGuardBroadcastReceiver.VOS_READY, PROFILE_LOADED,
                VGuardBroadcastReceiver.VGUARD_SEND_TROUBLESHOOTING_LOGS, VGuardBroadcastReceiver.VGUARD_STOP_OVERLAY_SERVICE,
                VGuardBroadcastReceiver.VGUARD_OVERLAY_DETECTED_DISABLE);
    }

    /**
     * The library as a host gets it (the storage permission still pending), with the state a
     * licensed start would have left: engine, runtime, customer id, scan allowed, VOS_READY.
     */
    private VGuardManager licensed() throws Exception {
        // The fields set below give the manager the state a licensed start would have, without
        // running that start. The engine reports back to vg as its ScanListener.
        VGuardManager vg = VGuardManager.sharedVGuard(app);
        engine = new CountingEngine(app, vg);
        vos = new CountingVos(app);
        LicensedState.set(vg, "mEngine", engine);
        LicensedState.set(vg, "mVos", vos);
        LicensedState.set(vg, "mCustomerId", new int[] {7});
        LicensedState.set(vg, "mIsReadyToStartScan", true);
        LicensedState.set(vg, "mHasPassedPolicyChecks", true);
        LicensedState.set(vg, "mIsVosStarted", true);
        LicensedState.set(vg, "mVosReadyIntent", new Intent(VGuardBroadcastReceiver.VOS_READY));
        return vg;
    }

    /**
     * Idles first so queued broadcasts are recorded. The count covers everything since setUp, so
     * later checks in a test are cumulative.
     */
    private int count(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Intent i : broadcasts) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private List<String> logs() {
        List<String> logs = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vguard").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Ordered by id, so the last element is the last line written.
        try (Cursor c = db.rawQuery("select log from logs order by id", null)) {
            while (c.moveToNext()) {
                logs.add(c.getString(0));
            }
        }
        db.close();
        return logs;
    }

    /**
     * Resume starts the overlay service and re-broadcasts VOS_READY; coming back after the
     * background threshold scans and asks for the signature; destroy stops everything and ends
     * the log.
     */
    @Test
    public void backFromBackground_scansAndUpdates_destroyStops() throws Exception {
        // With overlay permission granted, resume starts OverlayService. Without it, the second
        // test sees VGUARD_OVERLAY_DETECTED_DISABLE and no service started.
        ShadowSettings.setCanDrawOverlays(true);
        VGuardManager vg = licensed();
        ActivityLifecycleHook hook = new ActivityLifecycleHook(vg);

        vg.onResume(hook);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, count(VGuardBroadcastReceiver.VOS_READY));
        // The first resume only re-broadcasts VOS_READY; it does not scan.
        assertEquals(0, engine.scans);

        vg.onPause(hook);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, count(VGuardBroadcastReceiver.VGUARD_STOP_OVERLAY_SERVICE));
        // 800 ms away is past the background threshold, so the next resume scans once and sends
        // PROFILE_LOADED once.
        Thread.sleep(800);
        vg.onResume(hook);
        assertEquals(1, engine.scans);
        assertEquals(1, count(PROFILE_LOADED));

        vg.onPause(hook);
        // A pause and resume with no wait in between stays under the threshold, so the scan count
        // stays at 1.
        vg.onResume(hook);
        assertEquals(1, engine.scans);

        // destroy stops the runtime and the engine once each, stops the HTTP request service's
        // loop and writes the closing log line.
        vg.destroy();
        assertEquals(1, vos.stops);
        assertEquals(1, engine.stops);
        assertFalse(ProcessHttpRequestIntentService.shouldContinue);
        List<String> logs = logs();
        assertEquals("---LOG END---", logs.get(logs.size() - 1));
        assertTrue(logs.contains("lifecycle: onDestroy"));
    }

    /** Troubleshooting logs are asked for after a run that ended without destroy(), not after one that did. */
    @Test
    public void troubleshootingLogs_onlyAfterRunWithoutDestroy_andOverlayDisabledWithoutPermission() throws Exception {
        VGuardManager first = licensed();
        first.onResume(new ActivityLifecycleHook(first));
        // The first run after setUp requests no troubleshooting logs. The overlay permission was
        // never granted here, so the disable broadcast goes out and no service starts.
        assertEquals(0, count(VGuardBroadcastReceiver.VGUARD_SEND_TROUBLESHOOTING_LOGS));
        assertEquals(1, count(VGuardBroadcastReceiver.VGUARD_OVERLAY_DETECTED_DISABLE));
        assertNull(shadowOf(app).getNextStartedService());

        LicensedState.set(VGuardManager.class, "mInstance", null);
        VGuardManager second = licensed();
        second.onResume(new ActivityLifecycleHook(second));
        // The previous manager ended without destroy(), so a new manager asks for troubleshooting
        // logs once.
        assertEquals(1, count(VGuardBroadcastReceiver.VGUARD_SEND_TROUBLESHOOTING_LOGS));
        second.destroy();

        VGuardManager third = licensed();
        third.onResume(new ActivityLifecycleHook(third));
        // The count stays at 1 because the previous run ended with destroy().
        assertEquals(1, count(VGuardBroadcastReceiver.VGUARD_SEND_TROUBLESHOOTING_LOGS));
    }

    /** The single-activity hook scans on every resume once VOS runs; the inject hook only drives its countdown. */
    @Test
    public void singleAndInjectHooks() throws Exception {
        VGuardManager vg = licensed();
        SingleActivityLifecycleHook single = new SingleActivityLifecycleHook(vg);
        vg.onResume(single);
        vg.onPause(single);
        vg.onResume(single);
        // The single-activity hook scans on each resume while mIsVosStarted is true, with no
        // background wait: two resumes give two scans.
        assertEquals(2, engine.scans);
        LicensedState.set(vg, "mIsVosStarted", false);
        vg.onResume(single);
        assertEquals(2, engine.scans);

        final List<String> countdown = new ArrayList<>();
        InjectActivityLifecycleHook inject = new InjectActivityLifecycleHook(new Countdown() {
            @Override
            public void startCountdown() {
                countdown.add("start");
            }

            @Override
            public void stopCountdown() {
                countdown.add("stop");
            }
        });
        vg.onPause(inject);
        Thread.sleep(800);
        vg.onResume(inject);
        // The inject hook stops its countdown on pause and starts it on resume after the wait, and
        // scans nothing.
        assertEquals(Arrays.asList("stop", "start"), countdown);
        assertEquals(2, engine.scans);
    }

    /**
     * VGuardActivity as a host's base activity starts the library (which ends in the runtime's
     * licence refusal), LOCK_VOS before a runtime exists is let pass, the runtime is locked once on
     * LOCK_VOS, and it finishes on Finish.
     */
    @Test
    public void vguardActivity_startsLibrary_locksAndFinishes() throws Exception {
        // Granting the storage permission lets VGuardActivity's setup go on to start the library.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VGuardActivity activity = Robolectric.buildActivity(VGuardActivity.class).setup().get();
        // The start finishes off the main thread, so this polls for VOS_READY up to 200 times 50
        // ms (10 s). count() idles the looper on each pass.
        for (int i = 0; i < 200 && count(VGuardBroadcastReceiver.VOS_READY) == 0; i++) {
            Thread.sleep(50);
        }
        Intent ready = broadcasts.get(broadcasts.size() - 1);
        assertEquals(VGuardBroadcastReceiver.VOS_READY, ready.getAction());
        assertEquals(-1007L, ready.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0));
        assertTrue(activity.mVGuard instanceof VGuardManager);

        // LOCK_VOS with no runtime set must pass without an exception.
        LicensedState.set(activity.mVGuard, "mVos", null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Responder.LOCK_VOS));
        shadowOf(Looper.getMainLooper()).idle();
        vos = new CountingVos(app);
        LicensedState.set(activity.mVGuard, "mVos", vos);
        Responder responder = new Responder(app);
        // A quit response (policy 2) sends LOCK_VOS, and the activity's receiver locks the
        // counting runtime exactly once.
        responder.respond(LicensedState.profile("{\"behaviors\":[{\"threatValue\":2,\"policyValue\":2}]}"),
                Collections.singletonList(new Threat("2", "hook", "dfp")), "scan");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, vos.locks);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(VGuardBroadcastReceiver.ACTION_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives Responder end to end. A profile from LicensedState, lists of Threat objects and
 * VGDialogManager status updates decide which dialogs VGDialogActivity shows, which local
 * broadcasts go out and what SecurePreferences keeps. Each behavior maps a threatValue (threat
 * class) to a policyValue. In these tests policy 0 allows, 1 alerts, 2 quits, 3 disables and 4
 * blocks the network. Dialogs are read and clicked through LicensedState.show and click, with the
 * main looper idled between steps.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {

    /** A host app's activity that finishes on the library's Finish broadcast. */
    public static class HostActivity extends Activity {
        /**
         * Set when the Finish receiver calls moveTaskToBack. The override reports success without
         * calling super.
         */
        boolean movedToBack;

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            movedToBack = true;
            return true;
        }
    }

    private Application app;
    private List<Intent> broadcasts;

    @After
    public void tearDown() throws Exception {
        LicensedState.clear();
    }

    @Before
    public void setUp() throws Exception {
        app = LicensedState.reset();
        // Only these three actions are recorded, so received() can compare their exact order.
        broadcasts = LicensedState.listen(Responder.PROFILE_THREAT_RESPONSE, Responder.LOCK_VOS,
                VGuardBroadcastReceiver.ACTION_FINISH);
    }

    private static List<Threat> threats(String... classes) {
        List<Threat> list = new ArrayList<>();
        for (String c : classes) {
            // The names given here, such as "name1", never reach the dialogs. The asserted texts
            // ("Rooted", "Hooked") are the threat_name of the same class in LicensedState.OTHERS.
            list.add(new Threat(c, "name" + c, "info" + c));
        }
        return list;
    }

    private static Profile profile(String behaviors) throws Exception {
        // Only the behaviors list replaces the template's empty one. Every other profile key keeps
        // its template value.
        return LicensedState.profile("{\"behaviors\":" + behaviors + "}");
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent i : broadcasts) {
            // The response extra uses the same key string as the action. A response of 2 gives
            // "…=2", and other actions give just the action name.
            actions.add(i.getAction() + (i.hasExtra(Responder.PROFILE_THREAT_RESPONSE)
                    ? "=" + i.getExtras().get(Responder.PROFILE_THREAT_RESPONSE) : ""));
        }
        return actions;
    }

    /**
     * An alert (level 1/2) and a quit (level 3) wait until the engine has reported both
     * levels, then show one after the other; quitting finishes the host through Finish.
     */
    @Test
    public void alertThenQuit_shownInOrder_quitFinishesTheHost() throws Exception {
        Profile profile = profile("[{\"threatValue\":1,\"policyValue\":1},{\"threatValue\":2,\"policyValue\":2}]");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new VGuardBroadcastReceiver(host),
                new IntentFilter(VGuardBroadcastReceiver.ACTION_FINISH));
        Responder responder = new Responder(app);

        // Alert and quit responses return false. In these tests only a disable (policy 3) makes
        // respond return true.
        assertFalse(responder.respond(profile, threats("2"), "scan"));
        assertFalse(responder.respond(profile, threats("1"), "scan"));
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_L1L2, true);
        // The L1/L2 status alone starts nothing: the dialogs wait until the L3 status has also
        // been reported.
        assertNull(LicensedState.nextStarted());
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_L3, true);

        List<String> texts = new ArrayList<>();
        // The alert comes first even though the quit threat was reported first.
        VGDialogActivity alert = LicensedState.show(LicensedState.nextStarted(), texts);
        // Clicking the alert's "Next" finishes it and starts the quit dialog. That dialog's
        // ACTUAL_MODE carries RESPONSE_QUIT_APP.
        LicensedState.click(alert);
        assertTrue(alert.isFinishing());
        Intent quitIntent = LicensedState.nextStarted();
        assertEquals(VGDialogManager.RESPONSE_QUIT_APP, quitIntent.getIntExtra(VGDialogActivity.ACTUAL_MODE, 0));
        VGDialogActivity quit = LicensedState.show(quitIntent, texts);
        LicensedState.click(quit);

        // The alert's button reads "Next" because another dialog follows. ${threats} became a line
        // break followed by the class name from OTHERS.
        assertEquals(Arrays.asList("Alert", "Found:\nRooted", "Next", "Quitting", "Quit:\nHooked", "Quit"), texts);
        // One PROFILE_THREAT_RESPONSE is sent, carrying 2, the highest policy of the two. Finish
        // follows only after the quit button is clicked.
        assertEquals(Arrays.asList(Responder.LOCK_VOS, Responder.PROFILE_THREAT_RESPONSE + "=2",
                VGuardBroadcastReceiver.ACTION_FINISH), received());
        assertTrue(quit.isFinishing());
        // The host heard Finish through its VGuardBroadcastReceiver, which moved its task back and
        // finished it.
        assertTrue(host.movedToBack);
        assertTrue(host.isFinishing());
        assertNull(LicensedState.nextStarted());
    }

    /** The callback of a dialog that arrives in the background leaves the rest to the next status update. */
    @Test
    public void callbackInBackground_restShownOnNextStatus() throws Exception {
        Profile profile = profile("[{\"threatValue\":1,\"policyValue\":1},{\"threatValue\":2,\"policyValue\":2}]");
        Responder responder = new Responder(app);
        responder.respond(profile, threats("1"), "scan");
        responder.respond(profile, threats("2"), "scan");
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_IMMEDIATE, true);
        VGDialogActivity alert = LicensedState.show(LicensedState.nextStarted(), new ArrayList<String>());
        // Marks the app as in the background just before the alert's button callback runs.
        LicensedState.set(AppInBackgroundFinder.getInstance(), "mWasInBackground", true);
        LicensedState.click(alert);
        // With the app marked as backgrounded, the callback starts no further dialog.
        assertNull(LicensedState.nextStarted());

        AppInBackgroundFinder.getInstance().stopActivityTransitionTimer();
        // With the transition timer stopped, a new status update shows the quit dialog that was
        // held back.
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_IMMEDIATE, true);
        assertEquals(VGDialogManager.RESPONSE_QUIT_APP, LicensedState.nextStarted().getIntExtra(VGDialogActivity.MODE, 0));
    }

    /** Messages equal but for the button text hash alike, and equal modes sort as one. */
    @Test
    public void dialogMessages_equalOnesHashAlike_equalModesCompareZero() {
        VGDialogMessage quit = new VGDialogMessage(app, 2, "Quitting", "Hooked", "Quit");
        VGDialogMessage next = new VGDialogMessage(app, 2, "Quitting", "Hooked", "Next");
        // The two differ only in button text, yet the set keeps one: equals and hashCode ignore
        // the button.
        assertEquals(1, new HashSet<>(Arrays.asList(quit, next)).size());
        assertEquals(1, new TreeSet<>(Arrays.asList(quit, quit)).size());
    }

    /** A real quit closes the app after 5 s even while shown as "Next", dropping what is still queued. */
    @Test
    public void quit_closesTheAppAfterFiveSeconds_droppingTheQueue() throws Exception {
        // Quit (policy 2) and disable (policy 3). The quit dialog comes first, and its button
        // reads "Next" because the disable is still queued behind it.
        Profile profile = profile("[{\"threatValue\":2,\"policyValue\":2},{\"threatValue\":3,\"policyValue\":3}]");
        Responder responder = new Responder(app);
        responder.respond(profile, threats("2"), "scan");
        responder.respond(profile, threats("3"), "scan");
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_IMMEDIATE, true);
        List<String> texts = new ArrayList<>();
        VGDialogActivity quit = LicensedState.show(LicensedState.nextStarted(), texts);
        assertEquals(Arrays.asList("Quitting", "Quit:\nHooked", "Next"), texts);

        // Sleeps past the five seconds in real time, then idles the main looper so whatever the
        // close left queued runs.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quit.isFinishing());
        assertTrue(received().contains(VGuardBroadcastReceiver.ACTION_FINISH));
        // The queued disable dialog is dropped, so nothing further starts.
        assertNull(LicensedState.nextStarted());
    }

    /** Policy 0, and classes the profile does not name, only broadcast the response 0. */
    @Test
    public void allowedOrUnknownClasses_onlyBroadcastZero() throws Exception {
        Responder responder = new Responder(app);
        // Class 1 has policy 0 and class 9 appears in no behavior. Both lead to no dialog and a
        // single response of 0.
        assertFalse(responder.respond(profile("[{\"threatValue\":1,\"policyValue\":0}]"), threats("1", "9"), "scan"));
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_IMMEDIATE, true);

        assertNull(LicensedState.nextStarted());
        assertEquals(Arrays.asList(Responder.PROFILE_THREAT_RESPONSE + "=0"), received());
    }

    /**
     * The highest response wins; disable (3) locks, stores the time and message, and the next
     * run shows the disable dialog again until disableTime has passed.
     */
    @Test
    public void disable_isStoredAndShownAgainWithinDisableTime() throws Exception {
        Profile profile = profile("[{\"threatValue\":1,\"policyValue\":1},{\"threatValue\":3,\"policyValue\":3}]");
        // Alert and disable together: the higher policy wins, and respond returns true.
        assertTrue(new Responder(app).respond(profile, threats("1", "3"), "scan"));
        SecurePreferences prefs = SecurePreferences.getInstance(app);
        // The start time is stored as decimal milliseconds, written during this call, so it lies
        // less than 5000 ms in the past.
        long start = Long.parseLong(prefs.get(Responder.VGUARD_DISABLED_SCREEN_START_TIME));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Stored with <br/> separators. The dialog later shows the same text with line breaks.
        assertEquals("Disabled:<br/>Rooted<br/>Tampered", prefs.get(Responder.VGUARD_DISABLED_SCREEN_MSG));
        shadowOf(Looper.getMainLooper()).idle();
        // A disable sends LOCK_VOS but no PROFILE_THREAT_RESPONSE.
        assertEquals(Arrays.asList(Responder.LOCK_VOS), received());

        // Acts as a new run: singletons and Config are reset, while the values written to
        // SecurePreferences stay in the app's storage.
        LicensedState.reset();
        Responder nextRun = new Responder(app);
        // The stored start is within disableTime, so the app counts as disabled and the disable
        // dialog starts again.
        assertTrue(nextRun.isAppDisabled(profile));
        List<String> texts = new ArrayList<>();
        Intent again = LicensedState.nextStarted();
        LicensedState.show(again, texts);
        assertEquals(Arrays.asList("Disabled", "Disabled:\nRooted\nTampered", "Quit"), texts);
        assertEquals(VGDialogManager.RESPONSE_DISABLE_APP, again.getIntExtra(VGDialogActivity.MODE, 0));

        prefs = SecurePreferences.getInstance(app);
        // Moves the start 301000 ms back. That is more than the template's disableTime of 300 s
        // (300000 ms), so the period has ended.
        prefs.put(Responder.VGUARD_DISABLED_SCREEN_START_TIME, Long.toString(System.currentTimeMillis() - 301000));
        // With the period over, a run with no threats returns false and removes both stored keys.
        assertFalse(nextRun.respond(profile, threats(), "scan"));
        assertNull(prefs.get(Responder.VGUARD_DISABLED_SCREEN_START_TIME));
        assertNull(prefs.get(Responder.VGUARD_DISABLED_SCREEN_MSG));
    }

    /** Block network (4) makes every trust manager refuse and alerts, with msgAlert when msgBlkNetwork is absent. */
    @Test
    public void blockNetwork_trustManagersRefuse_andAlert() throws Exception {
        Profile profile = profile("[{\"threatValue\":4,\"policyValue\":4}]");
        // Without msgBlkNetwork the dialog falls back to msgAlert, as "Found:" below shows.
        profile.remove("msgBlkNetwork");
        assertFalse(new Responder(app).respond(profile, threats("4"), "scan"));
        // reset() sets this flag false before every test, so true here comes from this respond
        // call.
        assertTrue(Config.shouldBlockNetwork);
        for (javax.net.ssl.X509TrustManager tm : new javax.net.ssl.X509TrustManager[] {
                new StrictTrustManager(), new ExtendedStrictTrustManager()}) {
            try {
                // Both trust managers must refuse while the network is blocked, with an exception
                // message naming it.
                tm.checkServerTrusted(new X509Certificate[1], "RSA");
                fail("trusted while the network is blocked");
            } catch (CertificateException expected) {
                assertTrue(expected.getMessage().contains("blocking network"));
            }
        }
        VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_IMMEDIATE, true);
        List<String> texts = new ArrayList<>();
        LicensedState.show(LicensedState.nextStarted(), texts);
        // A block-network response shows an alert with a single "OK" button. Class 4's name,
        // "Spyware", comes from OTHERS.
        assertEquals(Arrays.asList("Alert", "Found:\nSpyware", "OK"), texts);
    }
}

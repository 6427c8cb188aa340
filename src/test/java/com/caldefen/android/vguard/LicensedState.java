/*
 * Test helper shared by the Robolectric suites. reset() clears the library's static singletons by
 * reflection and fills Config with licensed values. clear() does the same and then sets those
 * values back to empty ones. Tests call reset() in @Before and clear() in @After, so no static
 * state passes from one test class to the next. profile() builds a Profile from a full JSON
 * template. listen, nextStarted, show and click let a test watch local broadcasts and drive dialog
 * activities. The reflective set/get/field helpers take either a Class, for static fields, or an
 * instance.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a licensed start would have left behind (customer key, signature threat table, decrypted
 * profile), supplied by the tests themselves, plus a clean slate of the library's process-wide
 * state between tests.
 */
public final class LicensedState {

    /** The signature's threat table: classes "1" Rooted, "2" Hooked, "3" Tampered, "4" Spyware, "5" Mock location. */
    public static final String OTHERS = "{\"SuperSUCheck\":{\"threat_class\":\"1\",\"threat_name\":\"Rooted\",\"threat_info\":\"su\"},"
            + "\"DFPHooked\":{\"threat_class\":\"2\",\"threat_name\":\"Hooked\",\"threat_info\":\"dfp\"},"
            + "\"CodeInjection\":{\"threat_class\":\"3\",\"threat_name\":\"Tampered\",\"threat_info\":\"inj\"},"
            + "\"SwiftKeyCheck\":{\"threat_class\":\"4\",\"threat_name\":\"Spyware\",\"threat_info\":\"kb\"},"
            + "\"GPSMockLocationCheck\":{\"threat_class\":\"5\",\"threat_name\":\"Mock location\",\"threat_info\":\"gps\"}}";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LicensedState() {
    }

    /** Clears the library's singletons and sets the licensed Config values for a new test. */
    public static Application reset() throws Exception {
        // The singleton fields below are nulled, and the dialog list and status map are emptied in
        // place because they are read as containers rather than replaced. This keeps every object
        // built against the previous test's Application out of this test.
        Application app = RuntimeEnvironment.getApplication();
        set(LocalBroadcastManager.class, "mInstance", null);
        set(SecurePreferences.class, "secPref", null);
        set(VGDialogManager.class, "sInstance", null);
        set(VGDialogManager.class, "sIshowing", false);
        ((CopyOnWriteArrayList<?>) get(VGDialogManager.class, "sDialogList")).clear();
        ((Map<?, ?>) get(VGDialogManager.class, "sStatusMap")).clear();
        // Done here so the background tracker does not carry state into the next test, such as the
        // mWasInBackground flag that ResponderTest sets by reflection.
        AppInBackgroundFinder.getInstance().destroy();

        Config.appCtx = app;
        // A fixed, non-zero 32-byte key. Byte i holds i * 7 + 1, so 1, 8, 15, … up to 218 at i =
        // 31, which the cast stores as -38.
        Config.customerKey = new byte[32];
        for (int i = 0; i < 32; i++) {
            Config.customerKey[i] = (byte) (i * 7 + 1);
        }
        // The same customer id that VGuardLifecycleTest places in the manager's mCustomerId.
        Config.customerId = 7;
        Config.managed = 0;
        Config.hostname = null;
        Config.shouldBlockNetwork = false;
        // Parsed anew on every reset, so a test that changes the table cannot pass the change on.
        Config.others = new JSONObject(OTHERS);
        Config.runtime = null;
        // The previous test's handler is closed before it is replaced, so only one handle stays
        // open.
        if (Config.dbHandler != null) {
            Config.dbHandler.close();
        }
        Config.dbHandler = new DatabaseHandler(app);
        return app;
    }

    /** Leaves the process-wide state as a fresh process has it, for the tests that follow. */
    public static void clear() throws Exception {
        // Calling reset() first clears the singletons and swaps in a new handler. That handler is
        // then closed and dropped along with the other licensed values.
        reset();
        Config.dbHandler.close();
        Config.dbHandler = null;
        Config.appCtx = null;
        Config.customerKey = null;
        Config.customerId = 0;
        Config.others = null;
        Config.globalSSLLookup = null;
        Config.btnNext = "Next";
        Config.btnOk = "OK";
        Config.btnQuit = "Quit";
        // Set back to true because VGuardManager.destroy() leaves it false, as VGuardLifecycleTest
        // asserts.
        ProcessHttpRequestIntentService.setShouldContinue(true);
        set(LocalBroadcastManager.class, "mInstance", null);
        set(SecurePreferences.class, "secPref", null);
    }

    /** The decrypted profile: every key Profile, Responder and Policy read, with the given ones added. */
    public static Profile profile(String extra) throws Exception {
        // The template holds every key with simple texts and ${...} placeholders. ResponderTest
        // shows "Found:${threats}" shown as "Found:\nRooted" and stored with <br/> separators.
        // disableTime 300 is what the disable test measures against.
        JSONObject p = new JSONObject("{\"ssls\":[{\"host\":\"127.0.0.1\",\"fingerprint\":\"00\"}],"
                + "\"vtrackUrl\":\"\",\"msgSslMismatch\":\"ssl\",\"msgExpiryDate\":\"Expired on ${expiry_date}\","
                + "\"msgGeoFence\":\"Outside the allowed area\",\"msgTimeLimit\":\"Open ${start_time} to ${end_time}\","
                + "\"btnOk\":\"OK\",\"btnQuit\":\"Quit\",\"btnNext\":\"Next\",\"msgApplicationFilesInQuestion\":\"files\","
                + "\"msgEnableLocationSettings\":\"Turn on location\",\"msgProfileUpdate\":\"update\","
                + "\"msgFinalMessage\":\"final\",\"titleAlert\":\"Alert\",\"titleApplicationFilesInQuestion\":\"files\","
                + "\"titleDisable\":\"Disabled\",\"titleEnableLocationSettings\":\"Location\","
                + "\"titleExpiryDate\":\"Expired\",\"titleGeoFence\":\"Geofence\",\"titleProfileUpdate\":\"update\","
                + "\"titleQuit\":\"Quitting\",\"titleFinalMessage\":\"final\",\"titleSslMismatch\":\"ssl\","
                + "\"titleTimeLimit\":\"Hours\",\"msgDisable\":\"Disabled:${threats}\",\"msgQuit\":\"Quit:${threats}\","
                + "\"msgAlert\":\"Found:${threats}\",\"msgBlkNetwork\":\"Offline:${threats}\",\"disableTime\":300,"
                + "\"behaviors\":[]}");
        // extra must be a JSON object string. Its keys replace template keys of the same name, so
        // "{\"behaviors\":[...]}" replaces the empty list, and "{}" leaves the template unchanged.
        JSONObject add = new JSONObject(extra);
        for (java.util.Iterator<String> keys = add.keys(); keys.hasNext(); ) {
            String key = keys.next();
            p.put(key, add.get(key));
        }
        // Round-tripped to a string because Profile.create parses text.
        return Profile.create(p.toString());
    }

    /** Collects the library's local broadcasts of the given actions. */
    public static List<Intent> listen(String... actions) {
        // The returned list fills as the main looper delivers broadcasts, so callers idle the
        // looper before reading it. The receiver is never unregistered.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs what is due on the main looper and returns the next activity started, or null. */
    public static Intent nextStarted() {
        // Idling first runs posted work such as activity starts. getNextStartedActivity removes
        // the intent it returns, so each start is seen once, and null means nothing is pending.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the dialog activity from the intent the manager sent and returns its title, message and button. */
    public static VGDialogActivity show(Intent intent, List<String> texts) {
        // A null intent, for example from nextStarted() finding no start, fails here with a
        // NullPointerException.
        assertEquals(VGDialogActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        VGDialogActivity activity = Robolectric.buildActivity(VGDialogActivity.class, intent).setup().get();
        // The dialog's root is the first child of the content view. Its first three children are
        // read as title, message and button (a Button is a TextView).
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Texts are appended, so one list collects several dialogs in order: two dialogs give six
        // entries.
        for (int i = 0; i < 3; i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return activity;
    }

    public static void click(VGDialogActivity activity) {
        // Child 2 is the button that show() reads third.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(2).performClick();
        // Idling runs what the click posted, such as the next dialog's start or broadcasts, before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Class target means a static field, which is read or written with a null receiver.
     */
    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    /**
     * Starts at the given class itself when target is a Class, not at Class.class. It then walks
     * up the superclass chain and makes the found field accessible. When the chain ends without a
     * match, the last NoSuchFieldException is thrown.
     */
    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}

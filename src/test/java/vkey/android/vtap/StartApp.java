/*
 * Runs the app as a person would and prints what it shows, as a manual tool rather than a check.
 * start presses each named button and hands over to run, which steps the app's clock, prints
 * changed screens and handles every activity the app started. startOwn runs each of the app's own
 * activities over MainActivity, feeds back the permission answers and then brings MainActivity
 * back. screen and collect render the visible views of the activity and its showing dialogs as
 * indented "name: text" lines, and find locates the view to press in the same places.
 */
package vkey.android.vtap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

/**
 * The start command of the README, not a test of the suite (its name keeps it out of the suite's
 * run, and it asserts nothing): starts the app as the launcher would, prints the screen, presses
 * the buttons that -Dbuttons names (view id names, comma-separated) in order, lets the app's
 * timers, threads and broadcasts run for 40 s of the app's clock after each press, and prints the
 * screen each time it changes. Activities that the app starts are printed; its own ones are started
 * as the system would, and their permission requests get the system's answer for this device,
 * where nothing has been granted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Each press is followed by 41 rounds of run (0 to 40), each taking about 200 ms of real
     * sleep, so about 8 s of real time per press for 40 s of app clock.
     */
    private static final int SECONDS_AFTER_PRESS = 40;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        run("start", 0);
        // An unset property gives one empty name, which the check below skips; names are trimmed,
        // so "buttonScan, buttonSend" works.
        for (String button : System.getProperty("buttons", "").split(",")) {
            if (button.trim().isEmpty())
                continue;
            // A name with no matching R.id field throws NoSuchFieldException and ends the run.
            View view = find(R.id.class.getField(button.trim()).getInt(null));
            // find returns null both for an id missing from the screen and for a view that is
            // hidden.
            if (view == null) {
                System.out.println("=== no visible view " + button + " to press");
                continue;
            }
            System.out.println("=== pressing " + button);
            view.performClick();
            run(button, SECONDS_AFTER_PRESS);
        }
    }

    /**
     * Advances the main looper's clock one second at a time, giving the app's own threads real time
     * to post back, and prints the screen whenever it differs from the last one printed.
     */
    private void run(String after, int seconds) throws Exception {
        String last = null;
        // In Robolectric the looper clock is what uptimeMillis reads, so the printed times are
        // app-clock seconds since this call.
        long pressed = SystemClock.uptimeMillis();
        for (int s = 0; s <= seconds; s++) {
            // The first round does not move the clock, so the screen right after the press (or the
            // start) is printed before any time passes.
            if (s > 0)
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // Ten 20 ms sleeps give the app's own threads real time to post back, and idle() runs
            // what they posted without moving the clock.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String screen = screen();
            // last starts as null, so the first screen of each run is always printed.
            if (!screen.equals(last))
                System.out.println("--- screen " + (SystemClock.uptimeMillis() - pressed) / 1000.0 + " s after " + after + " ---\n" + screen);
            last = screen;
            // Takes started activities one at a time until none are left, so several starts in one
            // second are all handled.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // the system's own permission screen: startOwn answers in its place
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()))
                    continue;
                System.out.println("--- activity started: " + describe(started));
                // Only explicit intents into the app's own package are started here; others, such
                // as the mail intent, are only printed.
                if (started.getComponent() != null && activity.getPackageName().equals(started.getComponent().getPackageName()))
                    startOwn(started);
            }
        }
    }

    /**
     * Starts one of the app's activities over MainActivity; a permission request it makes is
     * answered with what the device has granted, as the system does for permissions it will not ask
     * the user about.
     */
    private void startOwn(Intent intent) throws Exception {
        // MainActivity is paused and stopped, as it is when another activity covers it.
        controller.pause().stop();
        ActivityController<? extends Activity> own = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Gives the last permission request the new activity made during setup, or null if it made
        // none.
        ShadowActivity.PermissionsRequest request = shadowOf(own.get()).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // checkSelfPermission returns 0 (PERMISSION_GRANTED) or a negative value, and that
                // result is handed back unchanged as the answer.
                results[i] = own.get().checkSelfPermission(request.requestedPermissions[i]);
                System.out.println("--- system: permission " + request.requestedPermissions[i]
                        + (results[i] == 0 ? " granted" : " denied"));
            }
            // Calls the callback directly with the device's answers, in place of the system's
            // permission screen.
            own.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Only an activity that finished itself is torn down; one that is still open is left as it
        // is.
        if (own.get().isFinishing())
            own.pause().stop().destroy();
        // restart and resume bring MainActivity back to the front, so the next screen() reads it
        // again.
        controller.restart().resume();
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        // a dialog shown again after its activity restarts is listed again
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                out.append("  [dialog]\n");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private View find(int id) {
        View view = activity.findViewById(id);
        // The activity's own views are searched first; dialogs are searched only while nothing is
        // found yet, and the first showing dialog with the id wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (view == null && dialog.isShowing())
                view = dialog.findViewById(id);
        }
        // A view that exists but is not shown is treated as missing, so hidden buttons are never
        // pressed.
        return view != null && view.isShown() ? view : null;
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view cuts off its whole subtree, because its children cannot be shown either.
        if (!view.isShown())
            return;
        String name = view.getClass().getSimpleName();
        try {
            // Views whose id has no resource entry throw NotFoundException and keep their class
            // name.
            if (view.getId() != View.NO_ID)
                name = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // keeps the class name
        }
        if (!view.isEnabled())
            name += " (disabled)";
        // Button extends TextView, so a button prints its label, for example "  buttonScan
        // (disabled): Scan" during a scan.
        if (view instanceof TextView)
            out.append("  ").append(name).append(": ").append(((TextView) view).getText()).append('\n');
        if (view instanceof LottieAnimationView)
            out.append("  ").append(name).append(((LottieAnimationView) view).getComposition() == null ? ": (animation loading)" : ": (animation)").append('\n');
        // Children are visited in order, so the printed lines follow the layout's depth-first
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static String describe(Intent intent) {
        // An explicit intent prints its class name; an implicit one prints action and data, for
        // example "android.intent.action.SENDTO mailto:".
        StringBuilder out = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getData());
        if (intent.hasExtra(Intent.EXTRA_EMAIL))
            out.append("\n  to: ").append(String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        if (intent.hasExtra(Intent.EXTRA_SUBJECT))
            out.append("\n  subject: ").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null)
            out.append("\n  text: ").append(text.length() > 400 ? text.substring(0, 400) + "... (" + text.length() + " chars)" : text);
        return out.toString();
    }
}

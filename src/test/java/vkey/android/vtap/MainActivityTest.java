/*
 * Robolectric tests that start MainActivity as the launcher would and drive it through its Scan
 * and Send buttons, checking the screen, the progress dialog, the log view and the mail intent the
 * app starts. Each test begins in launch(), which grants the storage permission, builds and sets
 * up the activity and drains the main looper; close() tears it down unless the test already has.
 * The app works on its own threads and posts back to the main looper, so waitFor alternates real
 * sleeps with small steps of the looper clock until a condition holds, and scanUntilVosReady
 * builds on it. The app's timeout is never waited out in real time: the tests jump the looper
 * clock by MainActivity.REQUEST_TIME_OUT with idleFor.
 */
package vkey.android.vtap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.vguard.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both fields are replaced on every launch(), so when a test calls launch() a second time,
     * close() handles the second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // the device has granted what the library asks for, so its start needs no permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the new activity through create, start and resume and makes it visible
        // before the test sees it.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Runs whatever the activity posted to the main looper while starting, so the first screen
        // is complete before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // scanEndsWhileStoppedAndWithTheActivity destroys its activity itself, and this check
        // keeps the controller from driving a destroyed activity through the lifecycle a second
        // time.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /** Runs the main looper while the app's own threads work, until the condition holds (at most 60 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pause, so one that already holds costs no time;
        // 1200 rounds of 50 ms is the 60 s limit in real time, while the app's clock moves only
        // 1200 × 10 ms = 12 s.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        // Checking once more after the loop makes a condition that never held fail here with this
        // message, instead of letting the caller go on.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private String text(int id) {
        // Only works for ids in the current layout: after the result screen replaces the main one,
        // tvLogs is gone and findViewById returns null.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses Scan and waits until the library's start has been logged. */
    private Dialog scanUntilVosReady() throws InterruptedException {
        activity.findViewById(R.id.buttonScan).performClick();
        // The click shows the dialog fragment through a fragment transaction, which only commits
        // once the main looper runs, so the fragment can be found by its tag only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The Dialog is taken straight after the click, so callers can check that this same object
        // closes later.
        Dialog dialog = ((ProgressCustomDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ProgressCustomDialog.PROGRESS_CUSTOM_DIALOG_TAG)).getDialog();
        // Both lines must be in the log view before the scan is taken as started; waiting for only
        // one of them could return before the other is logged.
        waitFor(() -> text(R.id.tvLogs).contains("[VOS_READY] v-os return code: -1007")
                && text(R.id.tvLogs).contains("An exception has occurred in V-Guard: (20030)"));
        return dialog;
    }

    @Test
    public void launchShowsTheScanButtonAndTheLogView() {
        Button scan = activity.findViewById(R.id.buttonScan);
        // isShown is true only when the button and all its ancestors are visible and attached.
        assertTrue(scan.isShown() && scan.isEnabled());
        assertEquals("Scan", scan.getText().toString());
        assertTrue(activity.findViewById(R.id.tvLogs).isShown());
    }

    @Test
    public void scanWithoutLicenceLogsTheRefusalAndTimesOutToTheNoThreatsScreen() throws Exception {
        Dialog dialog = scanUntilVosReady();
        // Once the library has started the scan is still running, so the progress dialog is still
        // up.
        assertTrue(dialog.isShowing());
        assertEquals("Scanning...", ((TextView) dialog.findViewById(R.id.tv_progress_title)).getText().toString());
        LottieAnimationView animation = dialog.findViewById(R.id.animation_view);
        // the asset's animation is loaded into the shown view (Robolectric cuts its endless repeat short)
        waitFor(() -> animation.getComposition() != null);
        assertTrue(animation.isShown());
        // Scan stays disabled for as long as the scan runs.
        assertFalse(activity.findViewById(R.id.buttonScan).isEnabled());
        // the scanning run waits 5 s between its twenty requests
        assertThrows(TimeoutException.class, () -> activity.mScanFuture.get(1, TimeUnit.SECONDS));

        // Moving the looper clock forward by the full REQUEST_TIME_OUT fires the app's timeout at
        // once, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(MainActivity.REQUEST_TIME_OUT, TimeUnit.MILLISECONDS);

        assertFalse(dialog.isShowing());
        // A null tvLogs shows that the main layout has been replaced by the result screen.
        assertNull(activity.findViewById(R.id.tvLogs));
        // No threat was reported, so the description is the safe-device text followed directly by
        // the description_Send string, with no separator between them.
        assertEquals("Congratulations! Your device is safe to use." + activity.getString(R.string.description_Send),
                text(R.id.tvDescription));
        assertTrue(activity.findViewById(R.id.buttonSend).isShown());
    }

    /** Leaving the app during a scan: the timeout ends it while stopped, and destroying ends the run and the timer. */
    @Test
    public void scanEndsWhileStoppedAndWithTheActivity() throws Exception {
        scanUntilVosReady();
        // The scan is still running when the activity is paused and stopped, which is leaving the
        // app.
        controller.pause().stop();
        // The timeout fires while the activity is stopped; when it comes back, the result screen
        // with Send is already there.
        shadowOf(Looper.getMainLooper()).idleFor(MainActivity.REQUEST_TIME_OUT, TimeUnit.MILLISECONDS);
        controller.start().resume();
        assertTrue(activity.findViewById(R.id.buttonSend).isShown());
        controller.pause().stop().destroy();

        // Starts a second, fresh activity for the destroy case; close() then tears this one down.
        launch();
        scanUntilVosReady();
        controller.pause().stop().destroy();
        // awaitTermination returns true only after the executor has been shut down and its tasks
        // have ended, so true within 1 s shows that destroying the activity ended the scanning
        // run.
        assertTrue(activity.executor.awaitTermination(1, TimeUnit.SECONDS));
        // Runs the clock past the timeout after destruction, so an exception thrown by a timer
        // still posted would fail the test here.
        shadowOf(Looper.getMainLooper()).idleFor(MainActivity.REQUEST_TIME_OUT, TimeUnit.MILLISECONDS);
    }

    @Test
    public void threatsOfScanCompleteAreListedAndSendMailsThemWithTheLogs() throws Exception {
        Dialog dialog = scanUntilVosReady();
        // Threats are built by hand, and the expected report uses their toString, so the test does
        // not depend on how BasicThreatInfo formats itself.
        BasicThreatInfo root = new BasicThreatInfo("1000", "SuperSUCheck", "/system/xbin/su");
        BasicThreatInfo app = new BasicThreatInfo("6000", "CFO", "com.example.rat");
        Intent scanComplete = new Intent("vkey.android.vguard.SCAN_COMPLETE");
        scanComplete.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", new ArrayList<>(Arrays.asList(root, app)));
        // Sent through the same LocalBroadcastManager class the test imports from the library, so
        // it reaches a receiver registered with that manager rather than the AndroidX one.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(scanComplete);
        // Gives the looper one second of clock to deliver the broadcast and run what the activity
        // does with it.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertFalse(dialog.isShowing());
        // Each threat is on its own line, and the last one ends with a newline too.
        String report = root + "\n" + app + "\n";
        assertEquals("Oops! We have detected a security issue on your device due to:\n" + report
                + "\nTo protect your account security, please consider using another device."
                + activity.getString(R.string.description_Send), text(R.id.tvDescription));

        // The subject carries the day in dd/MMM/yyyy after two spaces, so the expected value is
        // computed here rather than written out.
        String today = new SimpleDateFormat("dd/MMM/yyyy").format(new Date());
        activity.findViewById(R.id.buttonSend).performClick();
        // Send builds the mail off the main thread, so the test waits until an activity start has
        // been recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with bare "mailto:" data leaves only mail apps to handle the intent, and
        // the recipient comes from EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Android V-Guard scan results  " + today, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with the device lines, a blank line, the report, two newlines and a
        // "------" line; everything after that is the Base64 zip.
        String head = "phone: " + Build.MANUFACTURER + " " + Build.MODEL + "\nos: " + Build.VERSION.RELEASE
                + "\nsdk: " + Build.VERSION.SDK_INT + "\n\n" + report + "\n\n------\n";
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the head is compared as text, because the rest of the body is binary encoded as
        // Base64.
        assertEquals(head, body.substring(0, head.length()));

        // from API 30 on the zip travels as Base64 in the body; it is the zip written to the external files folder
        File folder = activity.getExternalFilesDir(null);
        byte[] zip = Base64.decode(body.substring(head.length()), Base64.DEFAULT);
        // The decoded bytes must match the zip on disk byte for byte, not just hold the same
        // entries.
        assertArrayEquals(Files.readAllBytes(new File(folder, "Troubleshooting_Logs_output.zip").toPath()), zip);
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream reads only to the end of the current entry, so each
            // entry name is paired with its own content.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), in.readAllBytes());
        }
        // Exactly two entries, the database and the logcat dump, both also present as files in the
        // same folder.
        assertEquals(2, entries.size());
        assertArrayEquals(Files.readAllBytes(new File(folder, "vguard").toPath()), entries.get("vguard"));
        // Decoding as ISO_8859_1 maps every byte to one char, so binary database bytes cannot fail
        // to decode; the check looks only at the SQLite file header.
        assertTrue(new String(entries.get("vguard"), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "logcat.txt").toPath()), entries.get("logcat.txt"));
        // The logcat dump has to include the line logged during this scan, so it was captured
        // after the library started.
        assertTrue(new String(entries.get("logcat.txt"), StandardCharsets.UTF_8).contains("[VOS_READY] v-os return code: -1007"));
    }
}

/*
 * Checks the package's LocalBroadcastManager under Robolectric. sendBroadcast, from any thread,
 * reports whether a registered filter matched and only queues delivery. Delivery happens when the
 * main looper is idled, and always on the main thread. The second test covers re-entrant use:
 * sending and unregistering from inside onReceive, and dropping a queued broadcast whose receiver
 * has gone by delivery time.
 */
package com.caldefen.android.vguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastManagerTest {

    /**
     * Each delivery is recorded as "action:extra", so order and payload are checked with one list
     * comparison.
     */
    private final List<String> received = new ArrayList<>();
    private final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Delivery waits for the looper, so every assertion on received follows this call.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStyleReceiverGetsEachOfItsActionsOnTheMainThread() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fails the test if onReceive runs on the sending background thread instead of the
                // main thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                received.add(intent.getAction() + ":" + intent.getLongExtra("code", 0));
            }
        };
        // registered like MainActivity: one receiver, one filter per action
        lbm.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.Finish"));
        // The same receiver is registered once for each action, three registrations in all.
        lbm.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.SCAN_COMPLETE"));
        lbm.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.VOS_READY"));

        // An array, so the lambda can hand its results back. join() makes the writes visible to
        // the test thread.
        final boolean[] sent = new boolean[2];
        Thread vosThread = new Thread(() -> {
            sent[0] = lbm.sendBroadcast(new Intent("vkey.android.vguard.VOS_READY").putExtra("code", -1007L));
            // No filter lists PROFILE_LOADED, so this send reports false and nothing is queued.
            sent[1] = lbm.sendBroadcast(new Intent("vkey.android.vguard.PROFILE_LOADED"));
        });
        vosThread.start();
        vosThread.join();
        assertTrue(sent[0]);
        assertFalse(sent[1]);
        // Both sends have returned, yet nothing has arrived: delivery is posted, never made inside
        // sendBroadcast.
        assertTrue(received.isEmpty());
        idleMain();
        // The long extra arrives intact. getLongExtra's default of 0 shows up for intents without
        // "code", as in "SCAN_COMPLETE:0" below.
        assertEquals(Arrays.asList("vkey.android.vguard.VOS_READY:-1007"), received);

        lbm.sendBroadcast(new Intent("vkey.android.vguard.SCAN_COMPLETE"));
        lbm.sendBroadcast(new Intent("vkey.android.vguard.Finish"));
        idleMain();
        // Delivery order follows send order across the three separate registrations.
        assertEquals(Arrays.asList("vkey.android.vguard.VOS_READY:-1007", "vkey.android.vguard.SCAN_COMPLETE:0",
                "vkey.android.vguard.Finish:0"), received);

        // One call removes all three registrations: afterwards Finish matches nothing, so
        // sendBroadcast returns false.
        lbm.unregisterReceiver(receiver);
        assertFalse(lbm.sendBroadcast(new Intent("vkey.android.vguard.Finish")));
        // Unregistering null must not throw.
        lbm.unregisterReceiver(null); // MainActivity.onDestroy after a failed setup
    }

    @Test
    public void receiverMayResendAndUnregisterFromInsideOnReceive() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + ":" + intent.getStringExtra("step"));
                if ("first".equals(intent.getStringExtra("step"))) {
                    // like VGuardManager's LOCK_VOS receiver: the same action again
                    lbm.sendBroadcast(new Intent(intent.getAction()).putExtra("step", "second"));
                } else {
                    // like VGDialogManager's receiver: remove itself when done
                    lbm.unregisterReceiver(this);
                }
            }
        };
        // First pass: "first" triggers a send of "second" from inside onReceive. That send is
        // delivered in the same idle, and its handling unregisters the receiver.
        lbm.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.LOCK_VOS"));

        lbm.sendBroadcast(new Intent("vkey.android.vguard.LOCK_VOS").putExtra("step", "first"));
        idleMain();
        // A broadcast sent from inside onReceive is delivered after the current one, not nested in
        // it.
        assertEquals(Arrays.asList("vkey.android.vguard.LOCK_VOS:first", "vkey.android.vguard.LOCK_VOS:second"), received);

        // queued before the unregistering, delivered after it: dropped
        lbm.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.LOCK_VOS"));
        // Both are queued while the receiver is registered. Handling "third" unregisters it, so
        // "fourth" finds no receiver when its turn comes and is dropped.
        lbm.sendBroadcast(new Intent("vkey.android.vguard.LOCK_VOS").putExtra("step", "third"));
        lbm.sendBroadcast(new Intent("vkey.android.vguard.LOCK_VOS").putExtra("step", "fourth"));
        idleMain();
        assertEquals(Arrays.asList("vkey.android.vguard.LOCK_VOS:first", "vkey.android.vguard.LOCK_VOS:second",
                "vkey.android.vguard.LOCK_VOS:third"), received);
    }
}

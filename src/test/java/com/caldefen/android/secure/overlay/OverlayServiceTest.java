/*
 * Starts OverlayService under Robolectric and checks the windows it adds and the broadcasts it
 * sends. The test registers a listener through LicensedState, reads the added views from the
 * window manager shadow, feeds the full-screen view outside touches and then destroys the service,
 * expecting an overlay broadcast followed by a stop broadcast, with no views left.
 */
package com.caldefen.android.secure.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.caldefen.android.vguard.LicensedState;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * LicensedState keeps listeners across tests, so it is cleared after each one.
     */
    @After
    public void tearDown() throws Exception {
        LicensedState.clear();
    }

    /**
     * Sends an ACTION_OUTSIDE event with no meta state and recycles it, then runs the main looper
     * so broadcasts the view posts are delivered before the caller checks.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service puts its full-screen watcher and bottom strip on screen; a touch reported
     * at (0, 0), the one an obscuring window of another app yields, is broadcast as an overlay.
     */
    @Test
    public void obscuredTouch_isBroadcastAsOverlay() throws Exception {
        LicensedState.reset();
        List<Intent> received = LicensedState.listen(VGuardBroadcastReceiver.VGUARD_OVERLAY_DETECTED,
                VGuardBroadcastReceiver.VGUARD_STOP_OVERLAY_SERVICE);
        // Creates the service and calls onStartCommand with flags 0 and start id 1.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        List<View> views = shadowWm.getViews();
        assertEquals(2, views.size());
        WindowManager.LayoutParams watcher = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        // The watcher view needs FLAG_WATCH_OUTSIDE_TOUCH to be told about touches outside it.
        assertTrue((watcher.flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0);
        assertEquals(20, views.get(1).getLayoutParams().height);

        // A touch at an ordinary position does not count as obscured.
        touch(views.get(0), 120, 300);
        assertTrue(received.isEmpty());
        touch(views.get(0), 0, 0);
        // Destroying the service should send the stop action after the overlay one and remove both
        // views.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction());
        }
        assertEquals(Arrays.asList(VGuardBroadcastReceiver.VGUARD_OVERLAY_DETECTED,
                VGuardBroadcastReceiver.VGUARD_STOP_OVERLAY_SERVICE), actions);
        assertTrue(shadowWm.getViews().isEmpty());
    }
}

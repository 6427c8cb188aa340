/*
 * Runs a started service that lays two transparent views over other apps through the window
 * manager: a full-screen view that passes touches through but watches outside touches, and a
 * 20-pixel strip along the bottom. A touch reported to the full-screen view at (0, 0) while no
 * input method is accepting text sends a local overlay-detected broadcast. Views are built in
 * onCreate, attached or re-attached on every start command, and removed in onDestroy after a stop
 * broadcast; each broadcast is also logged to the shared database when one is set.
 */
package com.caldefen.android.secure.overlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.vguard.LocalBroadcastManager;

public class OverlayService extends Service implements View.OnTouchListener {

    public static final String TAG = "OverlayService";
    /**
     * Full-screen view; the only one given the touch listener.
     */
    private LinearLayout overlayView;
    /**
     * Bottom strip; never given a listener.
     */
    private LinearLayout navigationView;

    /**
     * Both sets of params are built in onCreate, before any start command uses them.
     */
    WindowManager.LayoutParams overlayViewParams;
    WindowManager.LayoutParams navViewParams;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only used through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Params and views both exist before onStartCommand runs addLayouts.
        initLayoutParam();
        initLayouts();
    }

    @Override
    public void onDestroy() {
        // The stop broadcast goes out before the views are removed.
        localBroadcast("vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE");
        removeLayouts();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        addLayouts();
        // START_STICKY lets the system recreate the service after it is killed; the restart may
        // bring a null intent, which addLayouts never reads.
        return START_STICKY;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addLayouts() {
        overlayView.setOnTouchListener(this);

        String msg;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {

            // Re-adding the views requires removing any previously attached instance first
            if (overlayView != null && overlayViewParams != null) {
                // removeView throws when the view is not yet attached, as on the first start; that
                // is swallowed so repeated start commands re-attach rather than add the view
                // twice.
                try {
                    wm.removeView(overlayView);
                } catch (Exception e) {
                    Log.d(TAG, "removeView layouts overlayView failed:" + e.getMessage());
                }
                wm.addView(overlayView, overlayViewParams);
            }
            if (navigationView != null && navViewParams != null) {
                try {
                    wm.removeView(navigationView);
                } catch (Exception e) {
                    Log.d(TAG, "removeView layouts navigationView failed:" + e.getMessage());
                }
                wm.addView(navigationView, navViewParams);
            }
            msg = "Add layouts success";
        } else {
            msg = "Add layouts failed";
        }
        Log.d(TAG, msg);
    }

    private void initLayoutParam() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // From API 26 apps can't use TYPE_SYSTEM_ALERT, so TYPE_APPLICATION_OVERLAY takes its
        // place.
        if (sdk < Build.VERSION_CODES.O) {
            // Not touchable lets touches reach the windows beneath, while watch-outside-touch
            // still reports outside touches to the listener.
            overlayViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            // Android Oreo
            overlayViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        if (sdk < Build.VERSION_CODES.O) {
            // 20 pixels tall and touchable but not focusable.
            navViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    20,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            navViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    20,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // Anchors the strip to the bottom edge of the screen.
        navViewParams.gravity = Gravity.BOTTOM;
    }

    private void initLayouts() {
        overlayView = new LinearLayout(this);
        // Transparent, so neither view draws anything visible.
        overlayView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        navigationView = new LinearLayout(this);
        navigationView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * False when the input method manager is unavailable; used to ignore (0, 0) touches while text
     * input is active.
     */
    private boolean isNativeKeyboardShowing() {
        boolean result = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.isAcceptingText();
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void removeLayouts() {
        // The listener is detached first so no detection fires during teardown.
        overlayView.setOnTouchListener(null);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Log.d(TAG, "Remove layouts success");

            if (overlayView != null) {
                wm.removeView(overlayView);
            }
            if (navigationView != null) {
                wm.removeView(navigationView);
            }
        } else {
            Log.d(TAG, "Remove layouts failed");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are truncated, so a touch at (0.7, 0.2) becomes (0, 0) and counts for the
        // check below.
        int x = (int) event.getX();
        int y = (int) event.getY();
        Log.d(TAG, "Oh!,Touch me: " + x + ", " + y);

        // A touch reported at (0, 0) while no keyboard is shown indicates an obscuring overlay
        if (x == 0 && y == 0) {
            if (!isNativeKeyboardShowing()) {
                localBroadcast("vkey.android.vguard.VGUARD_OVERLAY_DETECTED");
            }
        }

        // Returning true marks the event as consumed.
        return true;
    }

    /**
     * Sends the action within this process only, then records "Broadcast " plus the action under
     * the troubleshooting id.
     */
    private void localBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        DatabaseHandler dbHandler = Config.dbHandler;
        if (dbHandler != null) {
            dbHandler.addLog(Config.troubleshootingId, "Broadcast " + intent.getAction(), true);
        }
    }

}

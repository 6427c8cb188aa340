package com.caldefen.android.secure.keyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;

import com.caldefen.android.internal.vguard.util.Log;

/**
 * Non-SHIFT keys are delivered at once. A SHIFT press is held back for TIME_SPAN ms, so a second
 * SHIFT inside that window is reported as a double tap instead; another key inside it delivers
 * the SHIFT first.
 */
public abstract class DebounceOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
    private final static String TAG = "DebounceOnKeyboardActionListener";
    private boolean isSingleTap;
    private boolean mShiftPending;
    private int mPrimaryCode;
    private int[] mKeycode;
    private static final long TIME_SPAN = 200;
    private long lastClickTime = 0;
    private long doubleClickTimeSpanInMillis = TIME_SPAN;
    private Handler handler = new Handler();
    private static final int SHIFT_CODE = Keyboard.KEYCODE_SHIFT;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mShiftPending = false;
            // A double tap clears isSingleTap, so a pending run that still fires then delivers
            // nothing.
            if (isSingleTap) {
                onVKey(mPrimaryCode, mKeycode);
            }
        }
    };

    public abstract void onVKey(int primaryCode, int[] keyCodes);

    public abstract void onDoubleTapVKey(int primaryCode, int[] keyCodes);

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // A single SHIFT still held back is delivered before the key that follows it.
        if (primaryCode != SHIFT_CODE && mShiftPending) {
            runnable.run();
        }
        mPrimaryCode = primaryCode;
        mKeycode = keyCodes;
        if (mPrimaryCode != SHIFT_CODE) {
            isSingleTap = true;
            // A single SHIFT delivered above is not delivered again when its post comes due.
            handler.removeCallbacks(runnable);
            onVKey(mPrimaryCode, mKeycode);
        } else {
            Log.d(TAG, "last SHIFT key Click Time :" + lastClickTime);

            long pressTime = System.currentTimeMillis();
            // Example: a SHIFT at t=1000 stores 1000, and a second at t=1150 gives 150 < 200, a
            // double tap. lastClickTime is not updated on a double tap.
            if (pressTime - lastClickTime < doubleClickTimeSpanInMillis) {
                isSingleTap = false;
                handler.removeCallbacks(runnable);
                onDoubleTapVKey(mPrimaryCode, mKeycode);
            } else {
                // Delay the single tap so a second SHIFT press can turn it into a double tap
                isSingleTap = true;
                mShiftPending = true;
                handler.postDelayed(runnable, TIME_SPAN);
                lastClickTime = pressTime;
            }
        }
    }

    @Override
    public void onText(CharSequence charSequence) {
         
    }

    @Override
    public void swipeLeft() {
         
    }

    @Override
    public void swipeRight() {
         
    }

    @Override
    public void swipeDown() {
         
    }

    @Override
    public void swipeUp() {
         
    }
}

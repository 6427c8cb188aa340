package com.caldefen.android.vguard;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An observer pattern use to find out if user navigate from the application
 * or not. For example: From this app to other app or vice versa
 *
 */
final class AppInBackgroundFinder extends Observable{
    private static final String TAG = "AppInBackgroundFinder";
    private static volatile AppInBackgroundFinder mInstance;
    private boolean mWasInBackground;
    /**
     * A pause-to-resume gap shorter than this counts as moving between the app's own activities,
     * not leaving the app.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 500;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    private AppInBackgroundFinder(){
        /* no-op */
    }

    public static AppInBackgroundFinder getInstance() {
        if (mInstance == null) {
            synchronized (AppInBackgroundFinder.class) {
                if (mInstance == null) {
                    mInstance = new AppInBackgroundFinder();
                }
            }
        }
        return mInstance;
    }
    /**
     * send any changes to the fact is the application navigate to other
     * application or not
     * @param isBackground true if the application is run in background;
     *          otherwise false
     */
    private void updateObservers(boolean isBackground) {
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(isBackground);
    }

    /**
     * Clearing the instance makes the next getInstance build a fresh finder with no observers.
     */
    public void destroy() {
        stopActivityTransitionTimer();
        deleteObservers();
        mInstance = null;
    }

    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                // This runs on the Timer's own thread, so the observers notified on the next line
                // are called off the thread that started the timer.
                mWasInBackground = true;
                updateObservers(mWasInBackground);
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancelling both the task and the timer keeps a pending 500 ms check from firing after the
     * resume.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Observers are told false on every resume, even when the app was never marked as
        // backgrounded.
        this.mWasInBackground = false;
        // inform observers user stays in app
        updateObservers(mWasInBackground);
    }

    public boolean wasInBackground() {
        return mWasInBackground;
    }
}

/*
 * Both callbacks take an AppInBackgroundFinder as their only argument, on pause and on resume
 * alike.
 */
package com.caldefen.android.vguard;

/**
 * What the library does when the host app's activities pause and resume.
 */
public interface VGuardLifecycleHook {
    void onPause(AppInBackgroundFinder backgroundFinder);

    void onResume(AppInBackgroundFinder backgroundFinder);
}

/*
 * Package-private, so only classes in this package can start or stop it.
 */
package com.caldefen.android.vguard;

/**
 * A countdown that runs while an activity of the host app is in front.
 */
interface Countdown {
    void startCountdown();

    void stopCountdown();
}

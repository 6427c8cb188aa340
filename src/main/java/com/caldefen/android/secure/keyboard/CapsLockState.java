/*
 * Three states the keyboard's letter case can be in, from lowercase to locked uppercase.
 */
package com.caldefen.android.secure.keyboard;

/**
 * Case of the QWERTY keyboard: LOWER, UPPER for one key after a single SHIFT, UPPER_ALL for caps
 * lock after a double SHIFT.
 */
public enum CapsLockState {
    CAPS_LOCK_STATE_LOWER,
    CAPS_LOCK_STATE_UPPER,
    CAPS_LOCK_STATE_UPPER_ALL
}

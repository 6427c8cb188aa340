/*
 * Package-private contract for checks that only need a boolean result.
 */
package com.caldefen.android.internal.vguard.engine.checks;

/**
 * A check that answers yes or no.
 */
interface VSCheck {
    boolean check();
}

/*
 * A single-method interface, so a lambda or an anonymous class can serve as the handler.
 */
package com.caldefen.android.vguard;

/**
 * Receives the exceptions the library meets while it starts and runs.
 */
public interface VGExceptionHandler {
    void handleException(Exception e);
}

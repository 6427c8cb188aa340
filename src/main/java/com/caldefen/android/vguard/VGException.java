/*
 * A checked exception, so every caller must catch or declare it; it is built from either a message
 * string or a cause.
 */
package com.caldefen.android.vguard;

/**
 * The library's checked exception. Its message is the error code the library reports (for
 * example "20030"), or the message of the cause it wraps.
 */
public class VGException extends Exception {

    public VGException(String message) {
        super(message);
    }

    public VGException(Throwable cause) {
        super(cause);
    }
}

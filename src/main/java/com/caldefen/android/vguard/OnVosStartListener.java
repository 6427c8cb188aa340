/*
 * Package-private; the return code arrives as a long, and the listener may reject it by throwing
 * VGException.
 */
package com.caldefen.android.vguard;

/**
 * Told the runtime's start code once the start has returned.
 */
interface OnVosStartListener {
    void onVosStart(long returnCode) throws VGException;
}

/*
 * Callback contract delivering a list of found threats plus a message.
 */
package com.caldefen.android.internal.vguard.engine;

import java.util.List;

/**
 * Told the threats a scan or a check found.
 */
public interface ScanListener {
    void onScanComplete(List<Threat> threats, String message);
}

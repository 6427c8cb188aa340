/*
 * Constant names double as threat-name strings, as String.valueOf(ThreatName.CBL) in Utility
 * shows.
 */
package com.caldefen.android.internal.vguard.util;

/**
 * Names of the threats the threat-intelligence scan reports: an app found in the cuckoo-filter
 * signature (CFO), such an app on the customer's white list (CWL, not reported), and an app on the
 * customer's black list (CBL).
 */
public enum ThreatName {
    CWL,
    CFO,
    CBL
}

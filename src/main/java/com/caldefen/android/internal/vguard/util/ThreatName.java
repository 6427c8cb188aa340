package com.caldefen.android.internal.vguard.util;

/**
 * Names of the threats the threat-intelligence scan reports: an app found in the cuckoo-filter
 * signature (CFO) and an app outside the customer's white list (CWL).
 */
public enum ThreatName {
    CWL,
    CFO
}

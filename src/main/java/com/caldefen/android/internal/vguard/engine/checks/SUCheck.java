/*
 * Asks the native checker for SUID/SGID file paths, logs each one, and reports a single SUCheck
 * threat when the returned list is non-empty, timing the whole check.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * This class performs checks for SUID/SGID files on the device
 */
public final class SUCheck implements Check {
    private static final String KEY = "SUCheck";
    private final NativeThreatsChecker mNativeThreatsChecker;

    public SUCheck(NativeThreatsChecker nativeThreatsChecker) {
        mNativeThreatsChecker = nativeThreatsChecker;
    }

    /**
     * Uses the native method to scan the device for SUID/SGID files and logs any found
     */
    private boolean hasSU() {
        String[] suFiles = mNativeThreatsChecker.findSuidSgidFiles();
        // A null result and an empty array both count as no finding.
        if ((suFiles != null) && (suFiles.length > 0)) {
            for (String suFile : suFiles) {
                Log.d(KEY, suFile);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Threat> check() {
        double suCheckStartTime =  Utility.startWatch();
        // Records this scan step in the troubleshooting log before probing.
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 3: " + KEY, true);
        List<Threat> threats = new ArrayList<>();
        if (hasSU()) {
            // Details are loaded by KEY, so one threat is added however many files were found.
            threats.add(Threat.loadThreatDetails(KEY));
        }
        Utility.stopWatch(suCheckStartTime, "L3 SU check duration; ");
        return threats;
    }
}

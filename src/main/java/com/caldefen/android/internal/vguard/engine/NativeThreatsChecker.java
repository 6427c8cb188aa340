package com.caldefen.android.internal.vguard.engine;

/**
 * Root checks done in native code (library "checks", loaded by VGuardManager).
 */
public class NativeThreatsChecker {

    /**
     * @return the paths of files with the set-uid or set-gid bit in the system binary
     * directories; empty when there are none
     */
    public native String[] findSuidSgidFiles();

    /**
     * @return true if any of the first count paths exists
     */
    public native boolean checkForSuFiles(String[] paths, int count);
}

/*
 * Holds the lists that root detection uses: names of apps and file-system paths, each kept as a
 * String array. The arrays are set and read through plain accessors. Every array stays null until
 * its setter is called. Getters return the stored array itself rather than a copy, so a caller
 * that changes it changes the data held here.
 */
package com.caldefen.android.internal.vguard.models;

public class RootDetectionData {

    private String[] rootCloakingApps;

    private String[] suApkPaths;

    private String[] suApps;

    private String[] suBinPaths;

    private String[] suHidePaths;

    private String[] superUserApkPaths;

    public RootDetectionData() {
    }

    public String[] getRootCloakingApps() {
        return rootCloakingApps;
    }

    public String[] getSuApkPaths() {
        return suApkPaths;
    }

    public String[] getSuApps() {
        return suApps;
    }

    public String[] getSuBinPaths() {
        return suBinPaths;
    }

    public String[] getSuHidePaths() {
        return suHidePaths;
    }

    public String[] getSuperUserApkPaths() {
        return superUserApkPaths;
    }

    public void setRootCloakingApps(String[] rootCloakingApps) {
        this.rootCloakingApps = rootCloakingApps;
    }

    public void setSuApkPaths(String[] suApkPaths) {
        this.suApkPaths = suApkPaths;
    }

    public void setSuApps(String[] suApps) {
        this.suApps = suApps;
    }

    public void setSuBinPaths(String[] suBinPaths) {
        this.suBinPaths = suBinPaths;
    }

    public void setSuHidePaths(String[] suHidePaths) {
        this.suHidePaths = suHidePaths;
    }

    public void setSuperUserApkPaths(String[] superUserApkPaths) {
        this.superUserApkPaths = superUserApkPaths;
    }
}

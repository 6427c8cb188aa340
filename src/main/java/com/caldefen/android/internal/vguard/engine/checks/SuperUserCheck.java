/*
 * Reports one root threat when a known superuser APK file exists on disk or any package from a
 * list of root-cloaking apps is installed. The constructor calls initialize once. It builds both
 * lists by merging any lists in RootDetectionData with the built-in defaults through
 * getRootDetectionData, so check only reads the resulting fields. check logs the scan start, runs
 * both probes, adds at most one Threat loaded under KEY and records the elapsed time.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import android.content.Context;

import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.models.RootDetectionData;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SuperUserCheck implements Check {

    /**
     * Both kinds of finding are reported under this one lookup name.
     */
    private static final String KEY = "SuperUserCheck";

    private static final String[] KNOWN_SU_APK_PATHS = {
            "/system/app/Superuser.apk"
    };

    /**
     * Default package names, used alone when no saved list is given and otherwise merged with the
     * saved list.
     */
    public static final String[] KNOWN_ROOT_CLOAKING_APPS = {
        "com.devadvance.rootcloak",
        "de.robv.android.xposed.installer",
        "com.saurik.substrate",
        "com.devadvance.rootcloakplus",
        "com.zachspong.temprootremovejb",
        "com.amphoras.hidemyroot",
        "com.formyhm.hideroot"
    };

    private Context mContext;
    private RootDetectionData mRootDetectionData;

    private String[] mKnownSuperUserApkPaths;
    private String[] mKnownRootCloakingApps;

    public SuperUserCheck(Context context, RootDetectionData rootDetectionData){
        mContext = context;
        mRootDetectionData = rootDetectionData;
        initialize();
    }

    @SuppressWarnings("Duplicates")
    private String[] getRootDetectionData(String[] savedRootDetectionData, String[] defaultRootDetectionData) {
        String[] rootDetectionDataList = null;

        if (savedRootDetectionData != null && savedRootDetectionData.length > 0) {
            Set<String> mergedData = new HashSet<>();

            for (String savedEntry : savedRootDetectionData) {
                if (savedEntry != null) {
                    mergedData.add(savedEntry);
                }
            }

            // Defaults may be null or empty here, and then only the saved entries are kept.
            if (defaultRootDetectionData != null && defaultRootDetectionData.length > 0) {
                for (String defaultEntry : defaultRootDetectionData) {
                    if (defaultEntry != null) {
                        mergedData.add(defaultEntry);
                    }
                }
            }

            rootDetectionDataList = mergedData.toArray(new String[mergedData.size()]);
        } else {
            rootDetectionDataList = defaultRootDetectionData;
        }

        return rootDetectionDataList;
    }

    @SuppressWarnings("Duplicates")
    private boolean hasRootCloakingApps(String[] rootCloakingApps) {
        // The result depends wholly on Utility.isAnyPackageFromListInstalled. Arrays.asList wraps
        // the array in a fixed-size view rather than copying it.
        return Utility.isAnyPackageFromListInstalled(mContext, Arrays.asList(rootCloakingApps));
    }

    @SuppressWarnings("Duplicates")
    private boolean hasSuperUser() {
        // Stops at the first path whose file exists and skips null entries. A null or empty list
        // gives false.
        if (mKnownSuperUserApkPaths != null && mKnownSuperUserApkPaths.length > 0) {
            for (String superUserApkPath : mKnownSuperUserApkPaths) {
                if (superUserApkPath != null) {
                    File superUserApkFile = new File(superUserApkPath);
                    if (superUserApkFile.exists()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @SuppressWarnings("Duplicates")
    private void initialize(){
        // Runs only from the constructor, so later changes to the data object are not picked up.
        // Without data, the fields share the static default arrays.
        if(mRootDetectionData != null){
            mKnownSuperUserApkPaths = getRootDetectionData(mRootDetectionData.getSuperUserApkPaths(),
                    KNOWN_SU_APK_PATHS);

            mKnownRootCloakingApps = getRootDetectionData(mRootDetectionData.getRootCloakingApps(),
                    KNOWN_ROOT_CLOAKING_APPS);
        }else{
            mKnownSuperUserApkPaths = KNOWN_SU_APK_PATHS;
            mKnownRootCloakingApps = KNOWN_ROOT_CLOAKING_APPS;
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<Threat> check() {
        double startWatch = Utility.startWatch();
        Config.dbHandler.addLog(Config.troubleshootingId, "scan level 1: SuperUserCheck", true);

        List<Threat> threatList = new ArrayList<Threat>();

        // Both probes run before the test below, so the package lookup happens even when a
        // superuser file was already found.
        boolean isSuperUserFound = hasSuperUser();
        boolean isRootCloakingAppFound = hasRootCloakingApps(mKnownRootCloakingApps);

        // A finding from one probe or from both adds the same single threat.
        if (isSuperUserFound || isRootCloakingAppFound){
            threatList.add(Threat.loadThreatDetails(KEY));
        }
        Utility.stopWatch(startWatch, "L1 SuperUser check duration; ");
        return threatList;
    }
}

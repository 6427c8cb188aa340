package com.caldefen.android.vguard;

import android.content.Context;
import android.content.Intent;

import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.TemplateEngine;
import com.caldefen.android.internal.vguard.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to respond with the threat found during scanning.
 * The responder will check the threats with loaded profile and takes
 * the pre-defined behaviour of the threat
 *
 */
class Responder {
    private final static String TAG= "ResponderImp";
    public static final String VGUARD_DISABLED_SCREEN_START_TIME = "vguard.disabled_screen.start_time";
    public static final String VGUARD_DISABLED_SCREEN_MSG = "vguard.disabled_screen.msg";
    public static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";
    public static final String LOCK_VOS = "vkey.android.vguard.LOCK_VOS";
    private final Context mCtx;
    private final SecurePreferences mSecurePrefs;
    private final Map<String, Integer> mThreatResponseMap;
    private String mMsgDisable;
    private String mMsgQuit;
    private String mMsgAlert;
    private String mMsgBlockNetwork;
    private int mTimer;
    /**
     * 0 means no response is configured. It keeps its last value when respond returns early.
     */
    private int highestResponse = 0;

    public Responder(Context context) {
        this.mCtx = context;
        this.mSecurePrefs = SecurePreferences.getInstance(mCtx);
        this.mThreatResponseMap = new HashMap<>();
    }

    /**
     * Get the highest response for a given set of profile and unique threat
     * classes. For example, if u have 2 threat class and the profile set one
     * threat class with behaviour alert and the other threat class with
     * behaviour disable, the highest response will be "disable" which code is 3
     * @param profile map of threat class to response code
     * @param threatClasses unique threat classes found
     * @return the highest response code, 0 if none
     */
    private int getHighestResponse(Map<String, Integer> profile, Set<String> threatClasses) { // if Key (i.e Threat Class) not found in the Profile, Key will be ignored
        // Starting at 0 means an empty set, or classes missing from the profile, give 0.
        int threatValue = 0;
        for(String aThreatClass: threatClasses) {
            // For a map {"1":1, "2":3} and classes {"1","5"}, the result is 1, because "5" is
            // skipped.
            if (profile.containsKey(aThreatClass)) {
                int currVal = profile.get(aThreatClass);
                if (currVal > threatValue) {
                    threatValue = currVal;
                }
            }
        }
        return threatValue;
    }

    /**
     * Get the unique threat classes from a given threat list.
     * For eg:, List {Threat1, Threat2}
     * where Threat1's classname is "Jailbroken_Rooted_Device"
     * and Threat2's classname is "Jailbroken_Rooted_Device"
     * this will only return set {"Jailbroken_Rooted_Device"}
     *
     * @param threatList a list of threat
     * @return set of unique threat class names
     */
    private Set<String> getUniqueThreatClasses(List<Threat> threatList) {
        Set<String> uniqueThreatClasses= new HashSet<String>();
        for (Threat aThreat: threatList ) {
            uniqueThreatClasses.add(aThreat.getThreatClass());
        }
        return uniqueThreatClasses;
    }

    private void loadProfileValues(JSONObject profile) throws JSONException {
        Log.d(TAG, "loadProfileValues");

        // msgDisable, msgQuit, msgAlert and behaviors are required, and getString throws when one
        // is missing. msgBlkNetwork (msgAlert when absent) and disableTime are optional.
        mMsgDisable = profile.getString("msgDisable");
        mMsgQuit = profile.getString("msgQuit");
        mMsgAlert = profile.getString("msgAlert");
        mMsgBlockNetwork = profile.has("msgBlkNetwork") ? profile.getString("msgBlkNetwork") : mMsgAlert;
        mTimer = profile.has("disableTime") ? profile.getInt("disableTime") : 0;

        JSONArray jsonArray = profile.getJSONArray("behaviors");
        for (int i = 0; i < jsonArray.length(); i ++) {
            JSONObject jsonBehavior = jsonArray.getJSONObject(i);
            // The map is not cleared here, so an entry from an earlier profile stays until the
            // same threatValue is put again.
            mThreatResponseMap.put(Integer.toString(jsonBehavior.getInt("threatValue")),
                    jsonBehavior.getInt("policyValue"));
        }
    }

    /**
     * The LOCK_VOS action carries an extra of the same name set to true, and the broadcast is
     * logged under the troubleshooting id.
     */
    private void lockVos() {
        Intent intent = new Intent(LOCK_VOS);
        intent.putExtra(LOCK_VOS, true);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
        Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast LOCK_VOS", true);
    }

    /**
     * Get the highest response based on the found threats
     */
    public int getHighestResponse() {
        return this.highestResponse;
    }

    public void setHighestResponse(int highestResponse) {
        this.highestResponse = highestResponse;
    }

    /**
     * To check if the application is being disabled
     *
     * @return true if it is being disabled else false
     */
    public boolean isAppDisabled(JSONObject profile) {
        double startTime = Utility.startWatch();
        Log.d(TAG, "isAppDisabled");

        try {
            // A JSON error is only logged, and the check goes on with whatever fields were set
            // before the failure.
            loadProfileValues(profile);
        } catch (JSONException e) {
            Log.e(TAG, TAG, e);
        }
        long defaultTime = 0;
        String defaultMessage = null;
        // With no stored start time, 0 is used, so the elapsed time spans the whole epoch and the
        // window has passed.
        long startTimerDisable = (mSecurePrefs.get(VGUARD_DISABLED_SCREEN_START_TIME) == null)?
                defaultTime:Long.valueOf(mSecurePrefs.get(VGUARD_DISABLED_SCREEN_START_TIME));
        boolean isDisabled = false;
        String message = (mSecurePrefs.get(VGUARD_DISABLED_SCREEN_MSG) == null)?
                defaultMessage:mSecurePrefs.get(VGUARD_DISABLED_SCREEN_MSG);
        int timerDisableInterval = mTimer;

        long currentTime = System.currentTimeMillis();

        // With disableTime 300, the limit is 300000 ms. Stored 1000000 and now 1200000 gives
        // 200000, which is not over the limit, so the app stays disabled.
        if ( currentTime - startTimerDisable > timerDisableInterval * 1000L) //Convert from Seconds to Milliseconds
        {
            isDisabled = false;
            Log.i(TAG, "isAppDisabled: " +isDisabled);
        }else{
            isDisabled = true;
            Log.e(TAG, "isAppDisabled: " + isDisabled);
            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.RESPONSE_DISABLE_APP, Config.titleDisable,
                    message.intern() , Config.btnQuit);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
            VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
        }
        Utility.stopWatch(startTime, "check app disabled duration; ");
        return isDisabled;
    }


    /**
     * Carries out the threat response. It does the following:
     * 1. Check if the application is being disabled.
     * 2. If not being disabled; Based on the highest threat response found in the profile, respond with a dialog.
     */
    public boolean respond (JSONObject complianceProfile, List<Threat> threatList, String subTxnTS) throws JSONException {
        Log.d(TAG, "respond");
        boolean isAppDisabled = false;

        // A null profile skips the disable check and every response, returns false, and leaves
        // highestResponse as it was.
        if (complianceProfile == null) { // if the profile is not loaded, still haven't received profile response
            Log.d(TAG, "profile is null");
            return isAppDisabled;
        }
        // Check if application is disabled
        isAppDisabled = isAppDisabled(complianceProfile);

        if (!isAppDisabled) {
            // Once the window has passed, clearing both keys makes later checks start from 0
            // again.
            mSecurePrefs.remove(VGUARD_DISABLED_SCREEN_START_TIME);
            mSecurePrefs.remove(VGUARD_DISABLED_SCREEN_MSG);

            Set<String> uniqueThreatClasses = getUniqueThreatClasses(threatList);
            Config.dbHandler.addLog(null, "Unique Threat Classes: " + uniqueThreatClasses, false);
            this.highestResponse = getHighestResponse(mThreatResponseMap, uniqueThreatClasses);
            Config.dbHandler.addLog(null, "Threat Response Map: " + mThreatResponseMap, false);
            Config.dbHandler.addLog(null, "HighestResponse = " + this.highestResponse, false);

            StringBuffer threatFound = new StringBuffer();
            for (String aThreat: uniqueThreatClasses) {
                Integer threatResponse = mThreatResponseMap.get(aThreat);
                // Only classes with a response above 0 are listed. With {"1":0, "2":3}, only class
                // "2" appears.
                if (threatResponse != null && threatResponse > 0 ) { // ignore All Alllowed level, if no threat found in Alllowed, there will be blank line found in Threats section
                    threatFound.append("<br/>").append(Threat.getThreatName(aThreat));
                }
            }

            List dataList = new ArrayList();

            // The "${threats}" placeholder is filled with the threat names, each one prefixed by
            // "<br/>".
            dataList.add(new BasicNameValuePair("${threats}", threatFound.toString()));
            Config.dbHandler.addLog(null, "Data " + dataList, false);
            VGDialogMessage dialogMessage = null;
            // 0 only broadcasts; 1 alerts; 2 locks and quits; 3 locks and disables for
            // disableTime; 4 blocks the network and alerts. Other values do nothing.
            switch (this.highestResponse) {
                case VGDialogManager.RESPONSE_BYPASS:
                    // no response configured, only broadcast the result
                    Intent intent = new Intent(PROFILE_THREAT_RESPONSE);
                    intent.putExtra(PROFILE_THREAT_RESPONSE, this.highestResponse);
                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
                    Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast PROFILE_THREAT_RESPONSE", true);
                    break;
                case VGDialogManager.RESPONSE_ALERT_USER:
                    mMsgAlert = TemplateEngine.getInstance().format(mMsgAlert, dataList);
                    dialogMessage = new VGDialogMessage (mCtx, VGDialogManager.RESPONSE_ALERT_USER,
                            Config.titleAlert, mMsgAlert, Config.btnOk);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                    break;
                case VGDialogManager.RESPONSE_QUIT_APP:
                    lockVos();
                    mMsgQuit = TemplateEngine.getInstance().format(mMsgQuit, dataList);
                    dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.RESPONSE_QUIT_APP,
                            Config.titleQuit, mMsgQuit, Config.btnQuit);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                    break;
                case VGDialogManager.RESPONSE_DISABLE_APP:
                    lockVos();
                    // The start time and message are persisted so that isAppDisabled on later runs
                    // keeps showing the disable dialog until the window passes.
                    mSecurePrefs.put(VGUARD_DISABLED_SCREEN_START_TIME, Long.toString(System.currentTimeMillis()));
                    mMsgDisable = TemplateEngine.getInstance().format(mMsgDisable, dataList);
                    mSecurePrefs.put(VGUARD_DISABLED_SCREEN_MSG, mMsgDisable);
                    dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.RESPONSE_DISABLE_APP,
                            Config.titleDisable, mMsgDisable, Config.btnQuit);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                    // This is the only response that makes respond return true without the
                    // profile's disable check.
                    isAppDisabled = true;
                    break;
                case VGDialogManager.RESPONSE_BLOCK_NETWORK:
                    Config.shouldBlockNetwork = true;
                    mMsgBlockNetwork = TemplateEngine.getInstance().format(mMsgBlockNetwork, dataList);
                    dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.RESPONSE_ALERT_USER,
                            Config.titleAlert, mMsgBlockNetwork, Config.btnOk);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                    break;
                default:
                    // do nothing
                    break;
            } // end
        }
        return isAppDisabled;
    }
}

/*
 * Parses the downloaded profile JSON and, as a side effect, writes its settings into static fields
 * of Config. Those settings are an SSL pin table that maps lower-cased host names to lists of
 * certificate fingerprints, the message, title and button texts, and some optional interval and
 * trust values. create is the only way to get an instance. It refills the static table that
 * getSSLLookup returns, so each call replaces the table seen through every Profile. The key
 * constants name the JSON fields read here and by Policy, which getPolicy builds from this same
 * object.
 */
package com.caldefen.android.internal.vguard.models;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profile extends JSONObject {

  private static final String TAG = "Profile";

  /**
   * Static, so it is shared by all instances; each create call replaces it with a new table and
   * also hands it to Config.globalSSLLookup.
   */
  private static Hashtable<String, List<String>> mSSLLookup;

  public static final String PROFILE = "profile";
  public static final String PROFILE_ID = "profileId";
  public static final String VTRACK_URL = "vtrackUrl";
  public static final String PROFILE_MODIFIED = "profileModified";

  public static final String SSLS = "ssls";
  public static final String SSL_ID = "sslId";
  public static final String HOST = "host";
  public static final String NAME = "name";
  public static final String CERT = "cert";
  public static final String FINGERPRINT = "fingerprint";
  /**
   * CERT_NAME and CERT_FINGERPRINT hold the same key strings as NAME and FINGERPRINT.
   */
  public static final String CERT_NAME = "name";
  public static final String CERT_FINGERPRINT = "fingerprint";

  public static final String GEOFENCE = "geoFence";
  public static final String GEOFENCE_LAT = "geoFenceLat";
  public static final String GEOFENCE_LNG = "geoFenceLng";
  public static final String GEOFENCE_RAD = "geoFenceRad";
  public static final String EXPIRY_DATE = "expiryDate";

  public static final String TIMELIMIT = "timeLimit";
  public static final String TIMELIMIT_BEGIN = "timeLimitBegin";
  public static final String TIMELIMIT_END = "timeLimitEnd";
  public static final String TIMELIMIT_COUNTRY = "timeLimitCountry";
  public static final String TIMELIMIT_ZONE = "timeLimitZone";

  public static final String POLICY_NAME = "policyName";
  public static final String POLICY_VALUE = "policyValue";

  public static final String THREAT_NAME = "threatName";
  public static final String THREAT_VALUE = "threatValue";
  public static final String THREAT_BEHAVIOURS = "behaviors";

  public static final String CREATED = "created";
  public static final String ENABLED = "enabled";
  public static final String DISABLE_TIME = "disableTime";

  public static final String CLIPBOARD = "clipboard";
  public static final String MSG_QUIT = "msgQuit";
  public static final String MSG_DISABLE = "msgDisable";
  public static final String MSG_SSL_MISMATCH = "msgSslMismatch";
  public static final String MSG_EXPIRY_DATE = "msgExpiryDate";
  public static final String MSG_GEOFENCE = "msgGeoFence";
  public static final String MSG_TIME_LIMIT = "msgTimeLimit";
  public static final String MSG_PROFILE_UPDATE = "msgProfileUpdate";
  public static final String MSG_APPLICATION_FILES_IN_QUESTION = "msgApplicationFilesInQuestion";
  public static final String MSG_ALERT = "msgAlert";
  public static final String MSG_FINAL_MESSAGE = "msgFinalMessage";
  public static final String MSG_ENABLE_LOCATION_SETTINGS = "msgEnableLocationSettings";
  public static final String MSG_BLOCK_NETWORK = "msgBlkNetwork";
  public static final String BTN_OK = "btnOk";
  public static final String BTN_QUIT = "btnQuit";
  public static final String BTN_NEXT = "btnNext";
  public static final String TITLE_QUIT = "titleQuit";
  public static final String TITLE_DISABLE = "titleDisable";
  public static final String TITLE_SSL_MISMATCH = "titleSslMismatch";
  public static final String TITLE_EXPIRY_DATE = "titleExpiryDate";
  public static final String TITLE_GEO_FENCE = "titleGeoFence";
  public static final String TITLE_TIME_LIMIT = "titleTimeLimit";
  public static final String TITLE_PROFILE_UPDATE = "titleProfileUpdate";
  public static final String TITLE_APPLICATION_FILES_IN_QUESTION = "titleApplicationFilesInQuestion";
  public static final String TITLE_ALERT = "titleAlert";
  public static final String TITLE_FINAL_MESSAGE = "titleFinalMessage";
  public static final String TITLE_ENABLE_LOCATION_SETTINGS = "titleEnableLocationSettings";
  public static final String TRUST_PLAY_STORE_ANDROID = "trustPlaystoreAndroid";
  public static final String PF_SYNC_CHECK_TIME = "dataSyncCheckInterval";
  public static final String UPDATE_CHECK_INTERVAL = "updateCheckInterval";

  /**
   * Private, so instances come only from create, which also fills the SSL table and Config.
   */
  private Profile(String uncleanJson) throws JSONException {
    super(uncleanJson);
  }

  public static Profile create(String uncleanJson) throws JSONException {
    final Profile profileObj = new Profile(uncleanJson);
    // The ssls array is required, and its absence makes create throw JSONException before anything
    // is published.
    final JSONArray sslArr = profileObj.getJSONArray(SSLS);
    mSSLLookup = new Hashtable<String, List<String>>();
    String key = null;
    for (int i = 0; i < sslArr.length(); i++) {
      final JSONObject sslObj = sslArr.getJSONObject(i);
      // Lower-cased with the English locale so the key does not depend on the device locale;
      // intern lets equal host keys share one string instance.
      key = sslObj.getString(HOST).toLowerCase(Locale.ENGLISH).intern();

      // Reduce the configured host entry to the host name only.
      try {
        Log.i(TAG, "**********");
        Log.d(TAG, "key: " + key);
        URL url;
        if (key.startsWith("https://")) {
          url = new URL(key);
        } else {
          url = new URL("https://" + key);
        }
        Log.i(TAG, "host from url: " + url.getHost());
        Log.i(TAG, "port from url: " + url.getPort());
        Log.i(TAG, "default port from url: " + url.getDefaultPort());
        Log.i(TAG, "protocol from url: " + url.getProtocol());
        Log.i(TAG, "external form: " + url.toExternalForm());
        Log.i(TAG, "**********");

        key = url.getHost().intern();
      } catch (MalformedURLException malEx) {
        Log.e(TAG, "Profile", malEx);
      }

      // Repeated hosts accumulate: two ssls entries for one host give a single key whose list
      // holds both fingerprints in array order, and a repeated fingerprint is added again.
      if (mSSLLookup.containsKey(key)) {
        Log.w(TAG, "Lookup already contains " + key);
        final List<String> certsHashArr = mSSLLookup.get(key);
        final String fingerprint = sslObj.getString(FINGERPRINT).intern();
        certsHashArr.add(fingerprint);
        Log.i(TAG, "Adding cert (" + fingerprint + ") for " + key);
      } else {
        Log.e(TAG, "Lookup doesn't contains " + key);
        final List<String> certsHashArr = new ArrayList<String>();
        final String fingerprint = sslObj.getString(FINGERPRINT).intern();
        certsHashArr.add(fingerprint);
        Log.i(TAG, "Adding cert (" + fingerprint + ") for " + key);
        mSSLLookup.put(key, certsHashArr);
        Log.i(TAG, "Putting " + key + " into lookup");
      }
    }
    Config.globalSSLLookup = mSSLLookup;

    // The clipboard setting is optional, and when it is absent Config.globalCopyPaste keeps its
    // earlier value.
    if(!profileObj.isNull(CLIPBOARD)) {
      Config.globalCopyPaste =  profileObj.getString(CLIPBOARD).intern();
      Log.i(TAG, "debugging secureclipboard Policy globalCopyPaste: " + Config.globalCopyPaste);
    }

    // These message, button and title keys are required: a missing one makes getString throw
    // JSONException, so the Config fields after it keep the values from an earlier profile.
    Config.msgProtectedSSLMismatch = profileObj.getString(MSG_SSL_MISMATCH).intern();
    Config.msgExpiryDateExceeded = profileObj.getString(MSG_EXPIRY_DATE).intern();
    Config.msgGeofenceViolation = profileObj.getString(MSG_GEOFENCE).intern();
    Config.msgTimeLimitOutOfBounds = profileObj.getString(MSG_TIME_LIMIT).intern();
    Config.btnOk = profileObj.getString(BTN_OK).intern();
    Config.btnQuit = profileObj.getString(BTN_QUIT).intern();
    Config.btnNext = profileObj.getString(BTN_NEXT).intern();
    Config.msgApplicationFilesInQuestion =  profileObj.getString(MSG_APPLICATION_FILES_IN_QUESTION).intern();
    Config.msgEnableLocationSettings =  profileObj.getString(MSG_ENABLE_LOCATION_SETTINGS).intern();
    Config.msgProfileUpdate =  profileObj.getString(MSG_PROFILE_UPDATE).intern();
    Config.msgFinalMessage = profileObj.getString(MSG_FINAL_MESSAGE).intern();

    Config.titleAlert = profileObj.getString(TITLE_ALERT).intern();
    Config.titleApplicationFilesInQuestion = profileObj.getString(TITLE_APPLICATION_FILES_IN_QUESTION).intern();
    Config.titleDisable = profileObj.getString(TITLE_DISABLE).intern();
    Config.titleEnableLocationSettings = profileObj.getString(TITLE_ENABLE_LOCATION_SETTINGS).intern();
    Config.titleExpiryDate = profileObj.getString(TITLE_EXPIRY_DATE).intern();
    Config.titleGeoFence = profileObj.getString(TITLE_GEO_FENCE).intern();
    Config.titleProfileUpdate = profileObj.getString(TITLE_PROFILE_UPDATE).intern();
    Config.titleQuit = profileObj.getString(TITLE_QUIT).intern();
    Config.titleFinalMessage = profileObj.getString(TITLE_FINAL_MESSAGE).intern();
    Config.titleSslMismatch = profileObj.getString(TITLE_SSL_MISMATCH).intern();
    Config.titleTimeLimit =  profileObj.getString(TITLE_TIME_LIMIT).intern();

    // Unlike isNull, has is true for a key that is present with a JSON null. An absent optional
    // key keeps the earlier Config value.
    if (profileObj.has(TRUST_PLAY_STORE_ANDROID)) {
      Config.trustPlaystoreAndroid = profileObj.getString(TRUST_PLAY_STORE_ANDROID).intern();
    }

    if (profileObj.has(PF_SYNC_CHECK_TIME)) {
      Config.dataSyncCheckInterval = profileObj.getString(PF_SYNC_CHECK_TIME).intern();
    }

    if (profileObj.has(UPDATE_CHECK_INTERVAL)) {
      Config.updateCheckInterval = profileObj.getString(UPDATE_CHECK_INTERVAL).intern();
    }

    // Network blocking is reset to off on every profile load.
    Config.shouldBlockNetwork = false;

    return profileObj;
  }

  /**
   * Each call builds a new Policy, with new GeoFence and DateTimeLimits objects, from this
   * profile's fields.
   */
  public Policy getPolicy(Context ctx) {
    return new Policy(ctx, this);
  }

  /**
   * Returns the static table from the most recent create call, which may come from a later profile
   * than this one.
   */
  public Hashtable<String, List<String>> getSSLLookup() {
    return mSSLLookup;
  }

}

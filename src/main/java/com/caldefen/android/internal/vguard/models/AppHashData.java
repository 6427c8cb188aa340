/*
 * Builds the JSON body that carries an app's signing hash. The one factory nests app, os,
 * appSignatoryHash, ver, the current time in epoch milliseconds and companyId inside an inner
 * object, then stores that object under the single "application" key of a new AppHashData. Both
 * constructors are private, so the factory is the only way to get an instance.
 */
package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for constructing an Application Hash Data JSON Object.
 */
public final class AppHashData extends JSONObject {

    public static final String APPLICATION = "application";
    public static final String APP = "app";
    public static final String VER = "ver";
    public static final String OS = "os";
    public static final String APP_SIGNATORY_HASH = "appSignatoryHash";
    public static final String HASH = "hash";
    public static final String IDENTIFIER = "identifier";
    public static final String DEVICE_TIMESTAMP = "deviceTimestamp";

    private AppHashData() {
        super();
    }

    private AppHashData(String jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * Under org.json a null string argument removes that key rather than writing null, so absent
     * values simply vanish from the nested object.
     */
    public static AppHashData createAppSignatoryData(String app, String os,
                                              String appSignatoryHash, String ver, int companyId) throws JSONException {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put(APP, app);
        jsonObj.put(OS, os);
        jsonObj.put(APP_SIGNATORY_HASH, appSignatoryHash);
        jsonObj.put(VER, ver);
        // The timestamp is read at call time, so building the same data twice gives different
        // JSON.
        jsonObj.put(DEVICE_TIMESTAMP, System.currentTimeMillis());
        jsonObj.put("companyId", companyId);

        AppHashData jsonObject = new AppHashData();
        jsonObject.put(APPLICATION, jsonObj);

        return jsonObject;
    }
}

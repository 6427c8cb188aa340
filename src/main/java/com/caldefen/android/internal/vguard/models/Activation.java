package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for constructing an Activation JSON Object {@link #toString()}.
 * <p>
 * For example, if an activation object is represented as,
 * <pre>
 * {
 *   "activation": {
 *     "app": "&lt;app id&gt;",
 *     "ver": "&lt;app version&gt;",
 *     "osVer": "&lt;OS version&gt;",
 *     "os": "Android",
 *     "identifier": "<Device ID value>",
 *     "profileId": "<profile ID value>",
 *     "deviceType": "<device type value>",
 *     "deviceModel": "<device model value>"
 *   }
 * }
 * </pre>
 */
public final class Activation extends JSONObject {

    public static final String ACTIVATION = "activation";
    public static final String APP = "app";
    public static final String VER = "ver";
    public static final String OS_VER = "osVer";
    public static final String OS = "os";
    public static final String IDENTIFIER = "identifier";
    public static final String PROFILE_ID = "profileId";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String HASH = "hash";

    /**
     * Private, so instances come only from the string factory below.
     */
    private Activation() {
        super();
    }

    private Activation(String jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * Create an activation object
     *
     * @param jsonObject For example,
     *                   <pre>
     *                   {
     *                     "activation": {
     *                       "app": "&lt;app id&gt;",
     *                       "ver": "&lt;app version&gt;",
     *                       "osVer": "&lt;OS version&gt;",
     *                       "os": "Android",
     *                       "identifier": "<Device ID value>",
     *                       "profileId": "<profile ID value>",
     *                       "deviceType": "<device type value>",
     *                       "deviceModel": "<device model value>"
     *                     }
     *                   }
     *                   </pre>
     */
    public static Activation createActivation(String jsonObject) throws JSONException {
        // Parses the whole text as given, so the result keeps the outer ACTIVATION object and any
        // other top-level keys. Malformed text throws JSONException.
        return new Activation(jsonObject);
    }

    /**
     * @param app         app id
     * @param ver         app version
     * @param hash        not used
     * @param osVer       OS version
     * @param os          OS id, "android" or "ios"
     * @param identifier  device ID
     * @param profileId   profile id value
     * @param deviceType  device type
     * @param deviceModel device model
     */
    public static JSONObject createActivation(String app, String ver, String hash, String osVer,
                                              String os, String identifier, String profileId, String deviceType, String deviceModel) throws JSONException {

        // Builds the inner fields only. The result is a plain JSONObject, not an Activation, and
        // has no ACTIVATION wrapper, so a caller wanting the documented shape must nest it.
        // org.json drops a key whose value is null, so a null argument leaves that field out.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Activation.APP, app);
        jsonObject.put(Activation.VER, ver);
        jsonObject.put(Activation.OS_VER,osVer);
        jsonObject.put(Activation.OS, os);
        jsonObject.put(Activation.IDENTIFIER,identifier);
        jsonObject.put(Activation.PROFILE_ID,profileId);
        jsonObject.put(Activation.DEVICE_TYPE,deviceType);
        jsonObject.put(Activation.DEVICE_MODEL,deviceModel);

        return jsonObject;
    }
}

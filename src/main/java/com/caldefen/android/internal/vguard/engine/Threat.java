/*
 * Holds one found threat as class, name and info strings and resolves those values from the
 * signature tables kept in Config. loadThreatDetails builds a complete Threat from an "others"
 * entry, and getThreatName maps a class back to a display name by searching others, then runtime.
 * Both read Config statics directly, so they give useful results only once a signature has been
 * loaded. equals and hashCode use all three fields, so identical findings compare equal.
 */
package com.caldefen.android.internal.vguard.engine;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A threat found by a check; its details come from the signature.
 */
public class Threat {
    private static final String TAG = "Threat";

    private String threatClass;
    private String threatName;
    private String threatInfo;

    public Threat(String threatClass, String threatName, String threatInfo) {
        this.threatClass = threatClass;
        this.threatName = threatName;
        this.threatInfo = threatInfo;
    }

    /**
     * The threat that the signature's "others" table holds under key, or null when the signature
     * is not loaded or has no such entry.
     */
    public static Threat loadThreatDetails(String key) {
        // Both a missing table and a missing key are logged and yield null, which
        // VGuardEngine.runChecks drops.
        if (Config.others == null || !Config.others.has(key)) {
            Log.w(TAG, "no threat details for " + key);
            return null;
        }
        try {
            JSONObject o = Config.others.getJSONObject(key);
            // If any of the three fields is missing, getString throws and the catch returns null
            // instead of a partial Threat.
            return new Threat(o.getString("threat_class"), o.getString("threat_name"), o.getString("threat_info"));
        } catch (JSONException e) {
            Log.e(TAG, TAG, e);
            return null;
        }
    }

    /**
     * The name the signature gives to threatClass (its first entry of that class in "others",
     * then "runtime"), or threatClass itself when none has it.
     */
    public static String getThreatName(String threatClass) {
        for (JSONObject table : new JSONObject[] {Config.others, Config.runtime}) {
            if (table == null) {
                continue;
            }
            Iterator<String> keys = table.keys();
            while (keys.hasNext()) {
                JSONObject o = table.optJSONObject(keys.next());
                // optString gives "" for an absent threat_class, so a null threatClass never
                // matches and falls through to be returned; an entry also needs threat_name before
                // it wins.
                if (o != null && o.optString("threat_class").equals(threatClass) && o.has("threat_name")) {
                    return o.optString("threat_name");
                }
            }
        }
        return threatClass;
    }

    public String getThreatClass() {
        return threatClass;
    }

    public String getThreatName() {
        return threatName;
    }

    public BasicThreatInfo getBasicInfo() {
        return new BasicThreatInfo(threatClass, threatName, threatInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Threat)) {
            return false;
        }
        Threat t = (Threat) o;
        return Objects.equals(threatClass, t.threatClass) && Objects.equals(threatName, t.threatName)
                && Objects.equals(threatInfo, t.threatInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threatClass, threatName, threatInfo);
    }
}

/*
 * One threat entry in the threats array, copied from a cached ThreatInfo. Gson writes it under the
 * keys threat_type_id, active, info and name.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;

public class ThreatItem {

    @SerializedName("threat_type_id") private String threatTypeId;

    @SerializedName("active") private int active;

    @SerializedName("info") private String info;

    @SerializedName("name") private String threatName;

    /**
     * With a null threatInfo, every string stays null and active stays 0, which is sent the same
     * way as an inactive threat.
     */
    public ThreatItem(ThreatInfo threatInfo) {
        if(threatInfo != null) {
            // The boolean becomes an int, so a threat where isActive() is true is sent as 1 and an
            // inactive one as 0.
            this.active = threatInfo.isActive() ? 1 : 0;
            this.info = threatInfo.getThreatInfo();
            this.threatName = threatInfo.getThreatName();
            // The threat class string is what is sent as threat_type_id.
            this.threatTypeId = threatInfo.getThreatClass();
        }
    }

    public int getActive() {
        return active;
    }

    public String getInfo() {
        return info;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getThreatTypeId() {
        return threatTypeId;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public void setThreatTypeId(String threatTypeId) {
        this.threatTypeId = threatTypeId;
    }
}

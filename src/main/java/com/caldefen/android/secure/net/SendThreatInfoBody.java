/*
 * Request body for a threat report: customer and device identifiers, two hash strings, an int sent
 * as full_list, and a nested Threats object. Each field carries both @Expose and @SerializedName,
 * so Gson writes it under its snake_case key even when Gson is set to take only exposed fields.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendThreatInfoBody {

    /**
     * The customer id is an int here, unlike the String in SendMicsInfoRest, so an unset value is
     * sent as 0 and is never left out of the JSON.
     */
    @Expose @SerializedName("customer_id") private int customerId;

    @Expose @SerializedName("device_id") private String deviceId;

    @Expose @SerializedName("c_hash") private String cHash;

    @Expose @SerializedName("p_hash") private String pHash;

    @Expose @SerializedName("full_list") private int fullList;

    /**
     * Written as a nested object whose threats key holds the ThreatItem list; a default Gson
     * leaves a null value out of the JSON.
     */
    @Expose @SerializedName("threat_info") private Threats threatInfo;

    public int getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getFullList() {
        return fullList;
    }

    public Threats getThreatInfo() {
        return threatInfo;
    }

    public String getcHash() {
        return cHash;
    }

    public String getpHash() {
        return pHash;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFullList(int fullList) {
        this.fullList = fullList;
    }

    public void setThreatInfo(Threats threatInfo) {
        this.threatInfo = threatInfo;
    }

    public void setcHash(String cHash) {
        this.cHash = cHash;
    }

    public void setpHash(String pHash) {
        this.pHash = pHash;
    }

}

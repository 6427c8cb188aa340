/*
 * Gson request body for the data sync check, carrying device and customer ids plus three hash
 * values under "td_hash", "ad_hash" and "dd_hash". The hashes are strings here, while
 * DataSyncCheckRespond maps the same keys to ints, so the request and reply classes cannot stand
 * in for each other.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class DataSyncCheckRest {

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("customer_id")
    private String customerId;
    @SerializedName("td_hash")
    private String tdHash;
    @SerializedName("ad_hash")
    private String adHash;
    @SerializedName("dd_hash")
    private String ddHash;

    public String getAdHash() {
        return adHash;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDdHash() {
        return ddHash;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTdHash() {
        return tdHash;
    }

    public void setAdHash(String adHash) {
        this.adHash = adHash;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDdHash(String ddHash) {
        this.ddHash = ddHash;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTdHash(String tdHash) {
        this.tdHash = tdHash;
    }

}

/*
 * Request body that pairs a device id, a customer id and an "ad_hash" string with a nested
 * AppInfoModel, which Gson writes as a JSON object under "app_info". Fields stay null until set,
 * and null ones are left out of Gson's default output.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class AppInfoRest {

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("customer_id")
    private String customerId;
    @SerializedName("ad_hash")
    private String adHash;
    @SerializedName("app_info")
    private AppInfoModel appInfo;

    public void setAdHash(String adHash) {
        this.adHash = adHash;
    }

    public String getAdHash() {
        return adHash;
    }

    public void setAppInfo(AppInfoModel appInfo) {
        this.appInfo = appInfo;
    }

    public AppInfoModel getAppInfo() {
        return appInfo;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

}

/*
 * Holds a device id, customer id and a free-text info string, which Gson writes under the keys
 * device_id, customer_id and misc_info; the getters and setters only read and write the fields and
 * check nothing.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class SendMicsInfoRest {

       @SerializedName("device_id")  private String deviceId;

       @SerializedName("customer_id") private String customerId;

       @SerializedName("misc_info") private String miscInfo;

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMiscInfo() {
        return miscInfo;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMiscInfo(String miscInfo) {
        this.miscInfo = miscInfo;
    }

}

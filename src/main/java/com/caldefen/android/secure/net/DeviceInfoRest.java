/*
 * Gson request body that sends a customer id and a "dd_hash" string together with a DeviceItem,
 * which is written as a nested object under the "device_info" key. The accessors keep the field's
 * lower-case spelling, getDeviceinfo and setDeviceinfo.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoRest {

    @SerializedName("customer_id")
    private String customerId;
    @SerializedName("dd_hash")
    private String ddHash;
    @SerializedName("device_info")
    private DeviceItem deviceinfo;

    public String getCustomerId() {
        return customerId;
    }

    public String getDdHash() {
        return ddHash;
    }

    public DeviceItem getDeviceinfo() {
        return deviceinfo;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDdHash(String ddHash) {
        this.ddHash = ddHash;
    }

    public void setDeviceinfo(DeviceItem deviceinfo) {
        this.deviceinfo = deviceinfo;
    }
}

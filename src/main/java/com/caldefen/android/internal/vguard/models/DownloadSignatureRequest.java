package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSignatureRequest {

    private String customerId;
    private String deviceDd;

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceDd() {
        return deviceDd;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceDd(String deviceDd) {
        this.deviceDd = deviceDd;
    }

    /**
     * deviceDd is written under "device_id". Unset fields are null and are left out by org.json.
     * Errors are only printed.
     */
    public String parseObject2Json() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_id", customerId);
            jsonObject.put("device_id", deviceDd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}

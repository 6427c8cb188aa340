package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSignatureRequest {

    private String customerId;
    private String deviceId;

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * deviceId is written under "device_id". Unset fields are null and are left out by org.json.
     * Errors are only printed.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_id", customerId);
            jsonObject.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}

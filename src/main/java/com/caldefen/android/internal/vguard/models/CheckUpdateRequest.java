/*
 * Mutable request bean whose toJson serialises the customer id and two hashes under snake_case
 * keys for a check-update call.
 */
package com.caldefen.android.internal.vguard.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateRequest {

    private String customerId;
    private String cfsHash, elHash;

    public String getCfsHash() {
        return cfsHash;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getElHash() {
        return elHash;
    }

    /**
     * Unset fields are null and are left out of the JSON by org.json. Any JSONException is only
     * printed, and whatever was added before it is still returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_id", customerId);
            jsonObject.put("cfs_hash", cfsHash);
            jsonObject.put("el_hash", elHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void setCfsHash(String cfsHash) {
        this.cfsHash = cfsHash;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setElHash(String elHash) {
        this.elHash = elHash;
    }
}

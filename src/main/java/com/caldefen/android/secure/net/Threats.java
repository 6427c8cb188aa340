/*
 * Wraps the ThreatItem list so it is written as an object with a single threats array, the value
 * sent as threat_info in SendThreatInfoBody.
 */
package com.caldefen.android.secure.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Threats {

    @Expose @SerializedName("threats") private List<ThreatItem> threats;

    public List<ThreatItem> getThreats() {
        return threats;
    }

    public void setThreats(List<ThreatItem> threats) {
        this.threats = threats;
    }
}

package com.caldefen.android.secure.net;

import com.google.gson.u.a_2;
import com.google.gson.u.c;

import java.util.List;

/**
 * Wraps the threat list; threats stays null until set.
 */
public class Threats {

    @a_2 @c("threats") private List<ThreatItem> threats;

    public List<ThreatItem> getThreats() {
        return threats;
    }

    public void setThreats(List<ThreatItem> threats) {
        this.threats = threats;
    }
}

package com.caldefen.android.internal.vguard.models;

import com.google.gson.u.c;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;

/**
 * The annotations give each field's JSON name.
 */
public class ThreatHash {

    @c("remark")
    private int remark;

    @c("status")
    private boolean status;

    @c("threatPackage")
    private String threatPackage;

    @c("threatInfo")
    private String threatInfo;

    @c("threatName")
    private String threatName;

    @c("threatClass")
    private String threatClass;

    /**
     * With a null argument, the fields keep their defaults: remark 0, status false and the strings
     * null.
     */
    public ThreatHash(ThreatInfo threatInfo) {
        if (threatInfo != null) {
            this.remark = threatInfo.getRemark();
            this.status = threatInfo.isActive();
            this.threatPackage = threatInfo.getThreatPackage();
            this.threatInfo = threatInfo.getThreatInfo();
            this.threatName = threatInfo.getThreatName();
            this.threatClass = threatInfo.getThreatClass();
        }
    }
}

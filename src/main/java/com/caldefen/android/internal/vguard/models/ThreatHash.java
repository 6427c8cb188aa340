/*
 * Gson-serializable snapshot of a cached ThreatInfo: the constructor copies its six values.
 * SerializedName fixes the JSON key of each field, so renaming a field does not change the output.
 * A null ThreatInfo leaves remark 0, status false and all four strings null.
 */
package com.caldefen.android.internal.vguard.models;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;

public class ThreatHash {

    @SerializedName("remark")
    private int remark;

    @SerializedName("status")
    private boolean status;

    @SerializedName("threatPackage")
    private String threatPackage;

    @SerializedName("threatInfo")
    private String threatInfo;

    @SerializedName("threatName")
    private String threatName;

    @SerializedName("threatClass")
    private String threatClass;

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

/*
 * Carries a threat's class, name and info as three strings through a Parcel. No member changes a
 * field after construction. The Parcel constructor reads in exactly the order writeToParcel
 * writes, class then name then info; changing one order without the other would swap fields on
 * read.
 */
package com.caldefen.android.internal.vguard.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A threat as the app receives it in the SCAN_COMPLETE broadcast.
 */
public class BasicThreatInfo implements Parcelable {

    private String threatClass;
    private String threatName;
    private String threatInfo;

    public BasicThreatInfo(String threatClass, String threatName, String threatInfo) {
        this.threatClass = threatClass;
        this.threatName = threatName;
        // Only info is normalized: a null, including one read back from a Parcel, becomes the
        // empty string, so getThreatInfo never returns null, while class and name may.
        this.threatInfo = threatInfo == null ? "" : threatInfo;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them.
     */
    protected BasicThreatInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<BasicThreatInfo> CREATOR = new Creator<BasicThreatInfo>() {
        @Override
        public BasicThreatInfo createFromParcel(Parcel in) {
            return new BasicThreatInfo(in);
        }

        @Override
        public BasicThreatInfo[] newArray(int size) {
            return new BasicThreatInfo[size];
        }
    };

    public String getThreatClass() {
        return threatClass;
    }

    public String getThreatName() {
        return threatName;
    }

    public String getThreatInfo() {
        return threatInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(threatClass);
        dest.writeString(threatName);
        dest.writeString(threatInfo);
    }

    /**
     * One line, shown and e-mailed by the app, e.g. "Rooted device (1000): su binary found".
     */
    @Override
    public String toString() {
        return threatName + " (" + threatClass + "): " + threatInfo;
    }
}

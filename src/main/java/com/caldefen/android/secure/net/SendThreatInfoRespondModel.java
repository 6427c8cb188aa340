/*
 * Response model with a single code string, which Gson fills from the code key. As a Parcelable it
 * can also be passed between Android components.
 */
package com.caldefen.android.secure.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendThreatInfoRespondModel implements Parcelable {

    @Expose @SerializedName("code") private String code;

    /**
     * Leaves code null until setCode is called or Gson fills it.
     */
    public SendThreatInfoRespondModel() {

    }

    /**
     * Reads back the one string that writeToParcel writes; any field added later must be read here
     * in the same order in which it is written.
     */
    protected SendThreatInfoRespondModel(Parcel in) {
        code = in.readString();
    }

    /**
     * Android uses this creator to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<SendThreatInfoRespondModel> CREATOR = new Creator<SendThreatInfoRespondModel>() {
        @Override
        public SendThreatInfoRespondModel createFromParcel(Parcel in) {
            return new SendThreatInfoRespondModel(in);
        }

        @Override
        public SendThreatInfoRespondModel[] newArray(int size) {
            return new SendThreatInfoRespondModel[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }
}

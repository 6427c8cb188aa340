/*
 * Holds the three hash values of a data sync check reply and lets them travel between Android
 * components as a Parcelable. Gson fills the fields from "td_hash", "ad_hash" and "dd_hash". The
 * Parcel path writes and reads the same three ints in a fixed order.
 */
package com.caldefen.android.secure.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The class which return the respond of the data sync check request
 */
public class DataSyncCheckRespond implements Parcelable {

    @Expose
    @SerializedName("td_hash")
    private int tdHash;
    @Expose
    @SerializedName("ad_hash")
    private int adHash;
    @Expose
    @SerializedName("dd_hash")
    private int ddHash;

    /**
     * Reads in the same order writeToParcel writes (td, ad, dd); changing the order on one side
     * only silently swaps the values.
     */
    protected DataSyncCheckRespond(Parcel in) {
        tdHash = in.readInt();
        adHash = in.readInt();
        ddHash = in.readInt();
    }

    public DataSyncCheckRespond() {

    }

    public static final Creator<DataSyncCheckRespond> CREATOR = new Creator<DataSyncCheckRespond>() {
        @Override
        public DataSyncCheckRespond createFromParcel(Parcel in) {
            return new DataSyncCheckRespond(in);
        }

        @Override
        public DataSyncCheckRespond[] newArray(int size) {
            return new DataSyncCheckRespond[size];
        }
    };

    public int getAdHash() {
        return adHash;
    }

    public int getDdHash() {
        return ddHash;
    }

    public int getTdHash() {
        return tdHash;
    }

    public void setAdHash(int adHash) {
        this.adHash = adHash;
    }

    public void setDdHash(int ddHash) {
        this.ddHash = ddHash;
    }

    public void setTdHash(int tdHash) {
        this.tdHash = tdHash;
    }

    @Override
    public int describeContents() {
        // Zero because the object holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tdHash);
        dest.writeInt(this.adHash);
        dest.writeInt(this.ddHash);

    }
}

/*
 * Mutable holder for three long values, i1, i2 and tag, all starting at 0; Constant defines
 * matching JSON keys for them.
 */
package com.caldefen.android.internal.vguard.models;

public class Victim {
    private long i1, i2, tag;

    public long getI1() {
        return i1;
    }

    public long getI2() {
        return i2;
    }

    public long getTag() {
        return tag;
    }

    public void setI1(long i1) {
        this.i1 = i1;
    }

    public void setI2(long i2) {
        this.i2 = i2;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }
}

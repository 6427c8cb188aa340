/*
 * Stand-in for com.github.mgunlogson.cuckoofilter4j.TableWrapper of the cuckoofilter4j variant the library
 * was built with (absent from the public 1.0.2): a filter's bucket table as carried in the cuckoo-filter
 * signature, its bits Base64-encoded.
 */
package com.github.mgunlogson.cuckoofilter4j;

public class TableWrapper {
    String bits;
    int numBits;

    public void setBits(String bits) {
        this.bits = bits;
    }

    public void setNumBits(int numBits) {
        this.numBits = numBits;
    }
}

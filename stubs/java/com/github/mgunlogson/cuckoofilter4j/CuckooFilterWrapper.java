/*
 * Stand-in for com.github.mgunlogson.cuckoofilter4j.CuckooFilterWrapper of the cuckoofilter4j variant the
 * library was built with (absent from the public 1.0.2): the whole state of a filter, field for field the
 * "filter" object of the cuckoo-filter signature, from which CuckooFilter.rebuildFromWrapper restores it.
 */
package com.github.mgunlogson.cuckoofilter4j;

public class CuckooFilterWrapper {
    int bitsPerTag;
    int numBuckets;
    int currentCount;
    boolean hasVictim;
    int expectedConcurrency;
    Utils.Victim victim;
    TableWrapper table;
    HasherWrapper hasherWrapper;

    public void setBitsPerTag(int bitsPerTag) {
        this.bitsPerTag = bitsPerTag;
    }

    public void setNumBuckets(int numBuckets) {
        this.numBuckets = numBuckets;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void setHasVictim(boolean hasVictim) {
        this.hasVictim = hasVictim;
    }

    public void setExpectedConcurrency(int expectedConcurrency) {
        this.expectedConcurrency = expectedConcurrency;
    }

    public void setVictim(Utils.Victim victim) {
        this.victim = victim;
    }

    public void setTable(TableWrapper table) {
        this.table = table;
    }

    public void setHasherWrapper(HasherWrapper hasherWrapper) {
        this.hasherWrapper = hasherWrapper;
    }
}

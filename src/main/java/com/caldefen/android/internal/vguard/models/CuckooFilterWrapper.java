/*
 * Plain holder for a cuckoo filter's description, with field names matching the keys of the
 * "filter" object in CuckooSignature's example. It has no logic: setters store values without
 * checks, and the victim, hasher and table objects are kept by reference. Nothing here ties
 * bitsPerTag to the Table's own bitsPerTag, so keeping them consistent is left to whoever fills
 * the object.
 */
package com.caldefen.android.internal.vguard.models;

public class CuckooFilterWrapper {

    private int numBuckets;

    private int bitsPerTag;

    private int currentCount;

    private int expectedConcurrency;

    /**
     * Read together with victim, which holds a bucket index and tag hash in the example JSON.
     */
    private boolean hasVictim;

    private HasherWrapper hasherWrapper;

    private Victim victim;

    private Table table;
    public int getBitsPerTag() {
        return bitsPerTag;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public int getExpectedConcurrency() {
        return expectedConcurrency;
    }

    public HasherWrapper getHasherWrapper() {
        return hasherWrapper;
    }

    public int getNumBuckets() {
        return numBuckets;
    }

    public Table getTable() {
        return table;
    }

    public Victim getVictim() {
        return victim;
    }

    public boolean isHasVictim() {
        return hasVictim;
    }

    public void setBitsPerTag(int bitsPerTag) {
        this.bitsPerTag = bitsPerTag;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void setExpectedConcurrency(int expectedConcurrency) {
        this.expectedConcurrency = expectedConcurrency;
    }

    public void setHasVictim(boolean hasVictim) {
        this.hasVictim = hasVictim;
    }

    public void setHasherWrapper(HasherWrapper hasherWrapper) {
        this.hasherWrapper = hasherWrapper;
    }

    public void setNumBuckets(int numBuckets) {
        this.numBuckets = numBuckets;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public void setVictim(Victim victim) {
        this.victim = victim;
    }
}

/*
 * Plain holder for the hasher settings of a cuckoo filter: an algorithm name and two long seed
 * values, matching the "hasherWrapper" keys in CuckooSignature's example. Setters store values as
 * given, with no checks.
 */
package com.caldefen.android.internal.vguard.models;

public class HasherWrapper {

    private String algorithm;

    private long seedNSalt;

    private long addlSipSeed;

    public long getAddlSipSeed() {
        return addlSipSeed;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public long getSeedNSalt() {
        return seedNSalt;
    }

    public void setAddlSipSeed(long addlSipSeed) {
        this.addlSipSeed = addlSipSeed;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setSeedNSalt(long seedNSalt) {
        this.seedNSalt = seedNSalt;
    }
}

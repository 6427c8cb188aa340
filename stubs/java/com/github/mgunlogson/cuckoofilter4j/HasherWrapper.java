/*
 * Stand-in for com.github.mgunlogson.cuckoofilter4j.HasherWrapper of the cuckoofilter4j variant the library
 * was built with (absent from the public 1.0.2): the seeds and algorithm of a filter's hash, as carried in
 * the cuckoo-filter signature.
 */
package com.github.mgunlogson.cuckoofilter4j;

public class HasherWrapper {
    long seedNSalt;
    long addlSipSeed;
    Utils.Algorithm algorithm;

    public void setSeedNSalt(long seedNSalt) {
        this.seedNSalt = seedNSalt;
    }

    public void setAddlSipSeed(long addlSipSeed) {
        this.addlSipSeed = addlSipSeed;
    }

    public void setAlgorithm(Utils.Algorithm algorithm) {
        this.algorithm = algorithm;
    }
}

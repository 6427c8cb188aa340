/*
 * Stand-in for com.github.mgunlogson.cuckoofilter4j.Utils of the cuckoofilter4j variant the library was
 * built with (the public 1.0.2 keeps Victim package-private): the hash algorithms a filter can use and the
 * victim, the tag left over when an insert found no free slot.
 */
package com.github.mgunlogson.cuckoofilter4j;

public final class Utils {

    private Utils() {
    }

    public enum Algorithm {
        Murmur3_32, Murmur3_128, sha256, sipHash24
    }

    public static class Victim {
        long i1;
        long i2;
        long tag;

        public Victim() {
        }

        Victim(long i1, long i2, long tag) {
            this.i1 = i1;
            this.i2 = i2;
            this.tag = tag;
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
}

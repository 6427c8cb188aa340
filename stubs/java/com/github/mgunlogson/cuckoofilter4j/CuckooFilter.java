/*
 * Stand-in for com.github.mgunlogson.cuckoofilter4j.CuckooFilter of the cuckoofilter4j variant the library
 * was built with; the public 1.0.2 has no rebuildFromWrapper and is not used. A plain cuckoo filter (buckets
 * of four tags, partial-key alternate bucket, one victim slot) hashing through Guava. The library restores a
 * filter with rebuildFromWrapper and tests entries with mightContain; the threat-intelligence server
 * stand-in builds one with create and put, and ships toWrapper.
 */
package com.github.mgunlogson.cuckoofilter4j;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

public final class CuckooFilter<T> {
    private static final int BUCKET_SIZE = 4;
    private static final int MAX_KICKS = 500;

    private final int bitsPerTag;
    private final long numBuckets;
    private final int indexBits;
    private final byte[] table;
    private final HasherWrapper hasherWrapper;
    private final HashFunction hashFunction;
    private final Funnel<? super T> funnel;
    private final int expectedConcurrency;
    /**
     * Nothing in this stub locks: put changes table, count and victim with no guard, and
     * expectedConcurrency is only carried into toWrapper, whereas the public cuckoofilter4j filter
     * is built for concurrent use and guards its buckets with segment locks sized by the expected
     * concurrency.
     */
    private final Random random = new Random();
    private int count;
    private Utils.Victim victim;

    private CuckooFilter(int bitsPerTag, long numBuckets, byte[] table, HasherWrapper hasherWrapper,
                         Funnel<? super T> funnel, int count, Utils.Victim victim, int expectedConcurrency) {
        this.bitsPerTag = bitsPerTag;
        this.numBuckets = numBuckets;
        this.indexBits = Long.numberOfTrailingZeros(numBuckets);
        this.table = table;
        this.hasherWrapper = hasherWrapper;
        this.funnel = funnel;
        this.count = count;
        this.victim = victim;
        this.expectedConcurrency = expectedConcurrency;
        switch (hasherWrapper.algorithm) {
            case Murmur3_32: hashFunction = Hashing.murmur3_32_fixed((int) hasherWrapper.seedNSalt); break;
            case Murmur3_128: hashFunction = Hashing.murmur3_128((int) hasherWrapper.seedNSalt); break;
            case sha256: hashFunction = Hashing.sha256(); break;
            default: hashFunction = Hashing.sipHash24(hasherWrapper.seedNSalt, hasherWrapper.addlSipSeed);
        }
    }

    /** An empty filter for about maxKeys entries, 16-bit tags, Murmur3_128 with a random seed. */
    public static <T> CuckooFilter<T> create(Funnel<? super T> funnel, int maxKeys) {
        long buckets = Long.highestOneBit(Math.max(1, (long) Math.ceil(maxKeys / (BUCKET_SIZE * 0.95))) * 2 - 1);
        HasherWrapper hw = new HasherWrapper();
        SecureRandom seeds = new SecureRandom();
        hw.seedNSalt = seeds.nextLong();
        hw.addlSipSeed = seeds.nextLong();
        hw.algorithm = Utils.Algorithm.Murmur3_128;
        return new CuckooFilter<>(16, buckets, new byte[(int) (buckets * BUCKET_SIZE * 16 / 8)], hw, funnel, 0, null, 16);
    }

    /**
     * Restores a filter from its wrapper and table bits. Null when they do not describe a filter
     * (bucket count not a power of two, table too small, hash too short for index and tag).
     */
    public static <T> CuckooFilter<T> rebuildFromWrapper(CuckooFilterWrapper wrapper, byte[] tableBits, Funnel<? super T> funnel) {
        HasherWrapper hw = wrapper.hasherWrapper;
        long buckets = wrapper.numBuckets;
        int tagBits = wrapper.bitsPerTag;
        if (hw == null || hw.algorithm == null || tableBits == null || buckets <= 0 || Long.bitCount(buckets) != 1
                || tagBits < 1 || tagBits > 32 || (long) tableBits.length * 8 < buckets * BUCKET_SIZE * tagBits
                || Long.numberOfTrailingZeros(buckets) + tagBits > (hw.algorithm == Utils.Algorithm.Murmur3_32 ? 32 : 64)) {
            return null;
        }
        Utils.Victim v = wrapper.hasVictim && wrapper.victim != null
                ? new Utils.Victim(wrapper.victim.i1, wrapper.victim.i2, wrapper.victim.tag) : null;
        return new CuckooFilter<>(tagBits, buckets, tableBits.clone(), hw, funnel, wrapper.currentCount, v, wrapper.expectedConcurrency);
    }

    /** The filter's state as the cuckoo-filter signature carries it (a zero victim when none is held). */
    public CuckooFilterWrapper toWrapper() {
        CuckooFilterWrapper w = new CuckooFilterWrapper();
        w.bitsPerTag = bitsPerTag;
        w.numBuckets = (int) numBuckets;
        w.currentCount = count;
        w.hasVictim = victim != null;
        w.victim = victim != null ? victim : new Utils.Victim();
        w.expectedConcurrency = expectedConcurrency;
        w.table = new TableWrapper();
        w.table.bits = Base64.getEncoder().encodeToString(table);
        w.table.numBits = table.length * 8;
        w.hasherWrapper = hasherWrapper;
        return w;
    }

    public boolean put(T item) {
        if (victim != null) {
            return false;
        }
        long hash = hash(item);
        long tag = tagOf(hash);
        long i1 = hash & (numBuckets - 1);
        if (insert(i1, tag) || insert(altIndex(i1, tag), tag)) {
            count++;
            return true;
        }
        long index = random.nextBoolean() ? i1 : altIndex(i1, tag);
        for (int kick = 0; kick < MAX_KICKS; kick++) {
            int pos = random.nextInt(BUCKET_SIZE);
            long old = readTag(index, pos);
            writeTag(index, pos, tag);
            tag = old;
            index = altIndex(index, tag);
            if (insert(index, tag)) {
                count++;
                return true;
            }
        }
        victim = new Utils.Victim(index, altIndex(index, tag), tag);
        count++;
        return true;
    }

    public boolean mightContain(T item) {
        long hash = hash(item);
        long tag = tagOf(hash);
        long i1 = hash & (numBuckets - 1);
        long i2 = altIndex(i1, tag);
        if (victim != null && victim.tag == tag && (victim.i1 == i1 || victim.i1 == i2)) {
            return true;
        }
        for (int pos = 0; pos < BUCKET_SIZE; pos++) {
            if (readTag(i1, pos) == tag || readTag(i2, pos) == tag) {
                return true;
            }
        }
        return false;
    }

    private long hash(T item) {
        Hasher hasher = hashFunction.newHasher();
        if (hasherWrapper.algorithm == Utils.Algorithm.sha256) {
            hasher.putLong(hasherWrapper.seedNSalt);
        }
        return hasher.putObject(item, funnel).hash().padToLong();
    }

    private long tagOf(long hash) {
        long tag = (hash >>> indexBits) & (-1L >>> (64 - bitsPerTag));
        return tag == 0 ? 1 : tag;
    }

    private long altIndex(long index, long tag) {
        return (index ^ (tag * 0x5bd1e995L)) & (numBuckets - 1);
    }

    private boolean insert(long bucket, long tag) {
        for (int pos = 0; pos < BUCKET_SIZE; pos++) {
            if (readTag(bucket, pos) == 0) {
                writeTag(bucket, pos, tag);
                return true;
            }
        }
        return false;
    }

    private long readTag(long bucket, int pos) {
        long offset = (bucket * BUCKET_SIZE + pos) * bitsPerTag;
        long tag = 0;
        for (int b = 0; b < bitsPerTag; b++) {
            long bit = offset + b;
            if ((table[(int) (bit >>> 3)] & (1 << (bit & 7))) != 0) {
                tag |= 1L << b;
            }
        }
        return tag;
    }

    private void writeTag(long bucket, int pos, long tag) {
        long offset = (bucket * BUCKET_SIZE + pos) * bitsPerTag;
        for (int b = 0; b < bitsPerTag; b++) {
            long bit = offset + b;
            if ((tag >>> b & 1) != 0) {
                table[(int) (bit >>> 3)] |= (byte) (1 << (bit & 7));
            } else {
                table[(int) (bit >>> 3)] &= (byte) ~(1 << (bit & 7));
            }
        }
    }
}

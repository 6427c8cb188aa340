package com.caldefen.android.internal.vguard.models;

import java.util.List;

/**
 * JSON Object Model.
 * for example,
 * <p>
 * {
 * "filter": {
 * "numBuckets": 16,
 * "bitsPerTag": 8,
 * "currentCount": 12,
 * "expectedConcurrency": 1,
 * "hasVictim": false,
 * "hasherWrapper": {
 * "algorithm": "murmur32_28v",
 * "seedNSalt": -1.1853009469435652e+18,
 * "addlSipSeed": 1.2514855071172344e+18
 * },
 * "victim": {
 * "bucketIndex": 0,
 * "tagHash": 0
 * },
 * "table": {
 * "data": [
 * 3295312304,
 * 169557789,
 * 3096481917,
 * 1110161914
 * ],
 * "bitsPerTag": 8,
 * "tagsPerBucket": 4,
 * "entries": {}
 * }
 * },
 * "whitelist": []
 * }
 */
public class CuckooSignature {

    /**
     * version has no counterpart in the example above.
     */
    private String version;
    private CuckooFilterWrapper filter;
    private List<String> whitelist;


    public CuckooFilterWrapper getFilter() {
        return filter;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change this signature.
     * The example shows it as an empty array.
     */
    public List<String> getWhitelist() {
        return whitelist;
    }

    public void setFilter(CuckooFilterWrapper filter) {
        this.filter = filter;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }
}

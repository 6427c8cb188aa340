/*
 * Each constant carries the standard MessageDigest algorithm name that shaHashing passes to
 * getInstance.
 */
package com.caldefen.android.internal.vguard.util;

/**
 * The digests {@link Utility#shaHashing} computes.
 */
public enum SHAMode {
    SHA1("SHA-1"),
    SHA256("SHA-256");

    final String algorithm;

    SHAMode(String algorithm) {
        this.algorithm = algorithm;
    }
}

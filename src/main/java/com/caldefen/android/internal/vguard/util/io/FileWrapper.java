/*
 * Mutable pair with public fields; the byte array is stored as passed, not copied.
 */
package com.caldefen.android.internal.vguard.util.io;

/**
 * A file's name and its content.
 */
public class FileWrapper {
    public String filename;
    public byte[] data;

    public FileWrapper(String filename, byte[] data) {
        this.filename = filename;
        this.data = data;
    }
}

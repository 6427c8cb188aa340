/*
 * Mutable holder with public fields: a null e marks success, and fileWrappers lists each file's
 * name and bytes.
 */
package com.caldefen.android.internal.vguard.util.io;

import java.util.List;

/**
 * The outcome of a background file task: the exception it met, or null, and the files it handled.
 */
public class FileIOResult {
    public Exception e;
    public List<FileWrapper> fileWrappers;

    public FileIOResult(Exception e, List<FileWrapper> fileWrappers) {
        this.e = e;
        this.fileWrappers = fileWrappers;
    }
}

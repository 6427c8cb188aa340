/*
 * Callback contract receiving the outcome of a background file task.
 */
package com.caldefen.android.internal.vguard.util.io;

/**
 * Told when a background file task has finished.
 */
public interface FileIOListener {
    void onFileIOTaskComplete(FileIOResult result);
}

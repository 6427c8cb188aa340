/*
 * A plain two-value enum with no fields, where DEFAULT is the first constant and has ordinal 0.
 */
package com.caldefen.android.vguard;

/**
 * The memory the runtime is started with: its default, or the high configuration.
 */
public enum MemoryConfiguration {
    DEFAULT,
    HIGH
}

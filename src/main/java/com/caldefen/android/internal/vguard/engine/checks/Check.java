/*
 * Single-method contract the engine calls to collect one check's threats.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import com.caldefen.android.internal.vguard.engine.Threat;

import java.util.List;

/**
 * A device check that reports the threats it finds.
 */
public interface Check {
    List<Threat> check();
}

/*
 * Callback contract with one method per request type, each given the raw response text; only the
 * signature callback may throw VGException to its caller.
 */
package com.caldefen.android.internal.vguard.webservice;

import com.caldefen.android.vguard.VGException;

/**
 * Receives the VTrack server's answers.
 */
public interface VTrackResponseHandler {
    void onProfileResponse(String response);

    void onFirmwareResponse(String response);

    void onApplicationResponse(String response);

    void onSignatureResponse(String response) throws VGException;

    void onThreatReportResponse(String response);

    void onStacktraceResponse(String response);
}

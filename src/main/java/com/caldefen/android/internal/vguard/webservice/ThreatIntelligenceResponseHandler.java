/*
 * Callback contract with one method per server reply type, each given the raw response string,
 * plus a failure callback taking an error string.
 */
package com.caldefen.android.internal.vguard.webservice;

/**
 * Receives the threat-intelligence server's answers.
 */
public interface ThreatIntelligenceResponseHandler {
    void onDownloadCucKooFilterSignatureResponse(String response);

    void onDownloadCustomerExceptionListResponse(String response);

    void onUpdateCheckCFSExceptionListLResponse(String response);

    void onCuckooFilterAPIsFailed(String error);
}

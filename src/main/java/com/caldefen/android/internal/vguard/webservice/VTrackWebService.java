/*
 * Sends requests to two servers and turns the replies into callbacks on handler objects or into
 * stored preference state. Requests joined to Config.hostname fetch firmware, profile and
 * signature data through get_urlconnection and post application, activation-threat and stack-trace
 * bodies; requests joined to Config.threatIntelligenceServerURL carry app, device, misc, threat,
 * heartbeat, sync-check and filter data. Methods come in three shapes: threaded ones start a
 * worker and report through a handler, save ones store an HttpRequest through Config.dbHandler and
 * then call ProcessHttpRequestIntentService.enqueueWork, and synchronous ones post on the caller's
 * thread and let VGException and IOException escape. Most of them do nothing unless Config.managed
 * == 1. The app-, threat- and device-info senders share a SecurePreferences retry timer holding
 * "-1" after success or a millisecond timestamp after failure, and postDataSyncCheck reads that
 * timer to decide whether to run.
 */
package com.caldefen.android.internal.vguard.webservice;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.caldefen.android.internal.vguard.cache.HttpRequest;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.AppInfoRest;
import com.caldefen.android.secure.net.DataSyncCheckRespond;
import com.caldefen.android.secure.net.IDataSyncRespond;
import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.caldefen.android.secure.net.SendThreatInfoRespondModel;
import com.caldefen.android.vguard.VGException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * VTrackWebService handles all of the connections
 * to V-Track endpoints
 *
 */
public class VTrackWebService {

    /**
     * Log tag shared by every Log.d and Log.e call in this class, including those made inside the
     * worker threads and their uncaught-exception handlers.
     */
    private static final String TAG = "VTrackWebService";
    /**
     * One Gson instance is reused for every JSON parse and serialization in this class, in
     * postDataSyncCheck and postThreatInfoSynchronous.
     */
    private static final Gson GSON = new Gson();
    /**
     * Content type passed to every post_urlconnection call here, so each POST body, whatever
     * method builds it, is sent as JSON text.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Check if the response from the server is valid
     *
     * @param data to check
     * @return true if valid, false otherwise
     *
     */
    private static boolean isValidContent(String data) {
        // Null is what the callers pass when the status was not 2xx and no result string was
        // built, so a failed request and an empty reply both end here as false; whitespace-only
        // text is rejected before any Base64 test.
        if (data == null) return false;
        if (data.trim().length() <= 0) return false;

        // suffix starts empty so that, when the substring below throws, the marker test sees a
        // zero-length suffix and skips its branch.
        String suffix = "";
        try {
            // A one-character payload throws here. suffix stays empty, and the whole string goes to the
            // plain Base64 check at the end.
            suffix = data.substring(data.length() - 2);
        } catch (IndexOutOfBoundsException e) {

        }

        if (suffix != null) {
            // A payload ending in the two-character marker @s or @f has the marker cut off and
            // only the rest is tested; for example "xyz@f" is judged as "xyz".
            if (suffix.length() == 2 && (suffix.equals("@s") || suffix.equals("@f"))) {
                try {
                    return Utility.isBase64(data.substring(0, data.length() - 2));
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }

        // Payloads whose last two characters are not one of the markers, such as "abc@x", are
        // passed whole to Utility.isBase64 with no stripping.
        return Utility.isBase64(data);
    }

    /**
     * Get the latest firmware information for this profile.
     *
     * @param params
     *            This can be null (latest by default).
     * @param responseHandler
     *            VTrackResponseHandler will contain the callback methods
     * @param context
     *            app context of the caller
     */
    public void getFirmware(final List<NameValuePair> params,
                            final VTrackResponseHandler responseHandler, final Context context) {
        // When Config.managed is anything but 1 the method returns at once, no thread starts and
        // the handler is never called.
        if (Config.managed == 1) {
            // The request runs on a new thread so the caller does not block; the handler callback
            // is therefore made on this worker thread, not on the caller's.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                      Log.d(TAG, "debugging getFirmware thread");
                        if (params != null) {
                            // Params are URL-encoded as UTF-8 and appended after '?'; for example
                            // the pairs (a, 1) and (b, x y) give "firmware/latest?a=1&b=x+y".
                            String paramString = URLEncodedUtils.format(params, "utf-8");
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.FIRMWARE_URL + "?" + paramString, context,null);
                            String result = null;
                            // The status is tested as decimal text, so a code such as 200 or 204
                            // keeps the body while 404 or 500 leaves result null.
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            // A null result and a body that fails isValidContent both become
                            // onFirmwareResponse(null), so any run that gets a Response makes one
                            // firmware callback.
                            if (isValidContent(result))
                                responseHandler.onFirmwareResponse(result);
                            else
                                responseHandler.onFirmwareResponse(null);
                        } else {
                            // Without params the bare path is requested; the status test and the
                            // callback rules match the branch above.
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.FIRMWARE_URL, context,null);
                            String result = null;
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            if (isValidContent(result))
                                responseHandler.onFirmwareResponse(result);
                            else
                                responseHandler.onFirmwareResponse(null);
                        }
                    } catch (VGException e) {
                        // On VGException the handler is not called at all; the error is only
                        // written to the log and to the troubleshooting log under
                        // Config.troubleshootingId.
                        Log.e(TAG, "getFirmware", e);
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            t.setName("getFirmwareThread");
            // Any other throwable escaping run lands here; its stack trace is queued for upload
            // through saveStacktrace, which does nothing unless managed mode and
            // Config.allowSendStacktraceLog are both set.
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "VG report---------: Cause ---------");
                    Log.e(TAG, "Thread: " + t.getName(), e);
                    // store the stack trace
                    saveStacktrace(Stacktrace.createStacktrace(e).toString(), context);
                    Log.e(TAG, "-----------------------------------");
                    Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                }
            });
            t.start();
        }
    }

    /**
     * Get the latest profile information for this app.
     *
     * @param params
     *            This can be null.
     * @param responseHandler
     *            VTrackResponseHandler will contain the callback methods
     * @param context
     *            app context of the caller
     */
    public void getProfile(final List<NameValuePair> params, final VTrackResponseHandler responseHandler, final Context context) {
        // Same flow as getFirmware against PROFILE_URL: managed-only, a worker thread,
        // onProfileResponse(null) for a non-2xx or invalid body, and no callback at all on
        // VGException.
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                      Log.d(TAG, "debugging getProfile thread");
                        if (params != null) {
                            // Query params are encoded exactly as in getFirmware and joined after
                            // '?'.
                            String paramString = URLEncodedUtils.format(params, "utf-8");
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.PROFILE_URL + "?" + paramString, context,null);
                            String result = null;
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            // A valid body is handed over as received; isValidContent has only
                            // checked it, nothing is decoded or stripped here.
                            if (isValidContent(result))
                                responseHandler.onProfileResponse(result);
                            else
                                responseHandler.onProfileResponse(null);
                        } else {
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.PROFILE_URL, context,null);
                            String result = null;
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            if (isValidContent(result))
                                responseHandler.onProfileResponse(result);
                            else
                                responseHandler.onProfileResponse(null);
                        }
                    } catch (VGException e) {
                        Log.e(TAG, "getProfile", e);
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            // The thread name is printed by the uncaught-exception handler below, which tells
            // these workers apart in the log.
            t.setName("getProfileThread");
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "VG report---------: Cause ---------");
                    Log.e(TAG, "Thread: " + t.getName(), e);
                    // store the stack trace
                    saveStacktrace(Stacktrace.createStacktrace(e).toString(), context);
                    Log.e(TAG, "-----------------------------------");
                    Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                }
            });
            t.start();
        }
    }

    /**
     * Get the latest signature information for this app.
     *
     * @param params
     *            This can be null (latest by default).
     * @param responseHandler
     *            VTrackResponseHandler will contain the callback methods
     * @param context
     *            app context of the caller
     */
    public void getSignature(final List<NameValuePair> params, final VTrackResponseHandler responseHandler, final Context context) {
        // Unlike getFirmware and getProfile, this worker always makes its callback, because the
        // call sits in a finally block.
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // result is declared outside the try so the finally block can pass it on; it
                    // stays null when the request throws, the status is not 2xx, or the body fails
                    // isValidContent.
                    String result = null;
                    try {
                      Log.d(TAG, "debugging getSignature thread");
                        if (params != null) {
                            String paramString = URLEncodedUtils.format(params, "utf-8");
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.SIGNATURE_URL + "?" + paramString, context,null);
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            // An invalid body is cleared here instead of being reported at once,
                            // leaving the single callback to the finally block.
                            if (!isValidContent(result))
                                result = null;
                        } else {
                            Response response = SecureHttpUrlConnection.get_urlconnection(Config.hostname,
                                    Endpoints.SIGNATURE_URL, context,null);
                            if (("" + response.responseCode).startsWith("2"))
                                result = new String(response.response, StandardCharsets.UTF_8);
                            if (!isValidContent(result))
                                result = null;
                        }
                    } catch (VGException e) {
                        Log.e(TAG, "getSignature", e);
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    } finally {
                        // Because this runs in finally, onSignatureResponse is made once per run
                        // even after a VGException from the request, so work that follows it
                        // proceeds with a null result.
                        try {
                            // trigger post v-os with onSignatureResponse
                            responseHandler.onSignatureResponse(result);
                        } catch (VGException e) {
                            Log.e(TAG, "getSignature", e);
                            // A VGException thrown by the handler itself is logged with its own
                            // prefix, which keeps it apart from a request failure in the
                            // troubleshooting log.
                            Config.dbHandler.addLog(Config.troubleshootingId, "Post v-os: onSignatureResponse error " + e.getMessage(), true);
                        }
                    }
                }
            });
            t.setName("getSignatureThread");
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "VG report---------: Cause ---------");
                    Log.e(TAG, "Thread: " + t.getName(), e);
                    // store the stack trace
                    saveStacktrace(Stacktrace.createStacktrace(e).toString(), context);
                    Log.e(TAG, "-----------------------------------");
                    Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                }
            });
            t.start();
        }
    }

    public void saveActivationThreatReport(String body, final Context context) {
        if (Config.managed == 1) {
            // The POST and its body are stored in the database queue before enqueueWork is called,
            // so the request is already saved when processing starts and this method never touches
            // the network.
            Config.dbHandler.addRequest(new HttpRequest(Endpoints.ACTIVATIONS_THREATS_URL, body, HttpRequest.HttpMethod.POST.getIndex()));
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    public void postActivationThreatReportSynchronous(String body,
                                                      final VTrackResponseHandler responseHandler, Context context) throws VGException, IOException {
        if (Config.managed == 1) {
            // Runs on the caller's thread; nothing here catches the connection's exceptions, so
            // VGException and IOException reach the caller.
            Config.dbHandler.addLog(Config.troubleshootingId, "debugging postActivationThreatReportSynchronous", true);

            Response response = SecureHttpUrlConnection.post_urlconnection(Config.hostname,Endpoints.ACTIVATIONS_THREATS_URL,CONTENT_TYPE_JSON,
                    body.toString(),context,null);

            int httpCode = response.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId, " Post v-os: postDeviceInfo postActivationThreatReportSynchronous httpCode:" + httpCode, true);
            // Only 200 and 204 reach the handler, as onThreatReportResponse; any other status
            // returns quietly with no callback.
            if(httpCode == 200 || httpCode ==204){
                responseHandler.onThreatReportResponse(new String(response.response, StandardCharsets.UTF_8));
            }

        }
    }

    public void saveApplication(String body, final Context context) {
        if (Config.managed == 1){
            // Queued counterpart of postApplication: the same endpoint and body, sent later by the
            // queue service instead of by a worker thread.
            Config.dbHandler.addRequest(new HttpRequest(Endpoints.APPLICATION_URL, body, HttpRequest.HttpMethod.POST.getIndex()));
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    public void postApplication(final String application,
                                final VTrackResponseHandler responseHandler, final Context context) {
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                      Log.d(TAG, "debugging postApplication thread");

                        // application is a String, so toString returns the same text; a null
                        // application throws NullPointerException here, which goes to the
                        // uncaught-exception handler and its stack-trace upload.
                        Response response = SecureHttpUrlConnection.post_urlconnection(Config.hostname,Endpoints.APPLICATION_URL,CONTENT_TYPE_JSON,
                                application.toString(),context,null);
                        // A non-2xx reply produces no callback; a VGException instead produces
                        // onApplicationResponse with the fixed error text below rather than a
                        // server body.
                        if(("" + response.responseCode).startsWith("2")){
                            responseHandler.onApplicationResponse(new String(response.response, StandardCharsets.UTF_8));

                        }

                    } catch (VGException e) {
                        Log.e(TAG, "postApplication", e);
                        responseHandler.onApplicationResponse("POST application error");
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            t.setName("postApplicationThread");
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(TAG, "VG report---------: Cause ---------");
                    Log.e(TAG, "Thread: " + t.getName(), e);
                    // store the stack trace
                    saveStacktrace(Stacktrace.createStacktrace(e).toString(), context);
                    Log.e(TAG, "-----------------------------------");
                    Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                }
            });
            t.start();
        }
    }

    public void postApplicationSynchronous(String body,
                                           final VTrackResponseHandler responseHandler, Context context) throws VGException, IOException {
        if (Config.managed == 1) {
          Log.d(TAG, "debugging postApplicationSynchronous");

            // Synchronous twin of postApplication: same endpoint and 2xx test, but VGException and
            // IOException go to the caller instead of being turned into a callback.
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.hostname,Endpoints.APPLICATION_URL,CONTENT_TYPE_JSON,
                    body.toString(),context,null);
            if(("" + response.responseCode).startsWith("2")){
                responseHandler.onApplicationResponse(new String(response.response, StandardCharsets.UTF_8));
            }

        }
    }

    public void postStacktrace(final String stacktrace, final VTrackResponseHandler responseHandler, final Context context) {

        // Both managed mode and Config.allowSendStacktraceLog must be set; otherwise no thread
        // starts and nothing is sent.
        if (Config.managed == 1 && Config.allowSendStacktraceLog) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                      Log.d(TAG, "debugging postStacktrace thread");

                        Response response = SecureHttpUrlConnection.post_urlconnection(Config.hostname,Endpoints.STACKTRACE_URL,CONTENT_TYPE_JSON,
                                stacktrace.toString(),context,null);

                        // Only a 2xx reply reaches onStacktraceResponse; other codes end the run
                        // with no callback.
                        if(("" + response.responseCode).startsWith("2")){
                            responseHandler.onStacktraceResponse(new String(response.response, StandardCharsets.UTF_8));
                        }

                    } catch (VGException e) {
                        Log.e(TAG, "postStacktrace", e);
                        responseHandler.onApplicationResponse("POST stacktrace error");
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            // Only VGException is caught inside run, and this thread gets a name but no
            // uncaught-exception handler, so other throwables fall to the default handling of
            // threads.
            t.setName("postStacktraceThread");

            t.start();
        }
    }

    public void saveStacktrace(final String stacktrace, final Context context) {
        if (Config.managed == 1 && Config.allowSendStacktraceLog) {
            // This is the path the worker threads' uncaught-exception handlers take, so a crash
            // report is stored in the queue rather than posted from the failing thread.
            Config.dbHandler.addRequest(new HttpRequest(Endpoints.STACKTRACE_URL, stacktrace, HttpRequest.HttpMethod.POST.getIndex()));
            //starts the processing to database
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    public void postStacktraceSynchronous(String body,
                                           final VTrackResponseHandler responseHandler, Context context) throws VGException, IOException {
        if (Config.managed == 1 && Config.allowSendStacktraceLog) {
          Log.d(TAG, "debugging postStacktraceSynchronous");

            // Synchronous form of postStacktrace with the same two gates and 2xx test; exceptions
            // from the connection reach the caller.
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.hostname,Endpoints.STACKTRACE_URL,CONTENT_TYPE_JSON,
                    body.toString(),context,null);
            if(("" + response.responseCode).startsWith("2")){
                responseHandler.onStacktraceResponse(new String(response.response, StandardCharsets.UTF_8));
            }

        }
    }

    /**
     * method to send app info.
     *
     * @param appInfo data model class contains app related info
     * @param context application context
     * @param syncNow send even if the app info hash is unchanged
     * @throws VGException
     */
    public void postAppInfoSynchronous(AppInfoModel appInfo, Context context, boolean syncNow) throws VGException, IOException {
        // appInfoHash stays null only if hashing throws NoSuchAlgorithmException, and then the
        // catch below ends the method with nothing sent.
        String appInfoHash = null;
        try {
            // The hash covers only the serialized appInfo, not the customer and device ids added
            // to the wrapper below, so a change to those ids alone does not trigger a resend.
            String converted = JsonUtil.toJsonString(appInfo);
            appInfoHash = Utility.shaHashing(converted, SHAMode.SHA256);
            AppInfoRest appInfoRest = new AppInfoRest();
            appInfoRest.setAdHash(appInfoHash);
            appInfoRest.setAppInfo(appInfo);
            appInfoRest.setCustomerId(String.valueOf(Config.customerId));
            appInfoRest.setDeviceId(Config.troubleshootingId);
            String body = JsonUtil.toJsonString(appInfoRest);
          Log.d(TAG, " postAppInfoSynchronous");
            // Preferences are opened with Config.appCtx rather than the context parameter, which
            // is only passed on to the connection.
            SecurePreferences sharedPreferences = SecurePreferences.getInstance(Config.appCtx);

            String savedAppInfoHash = sharedPreferences.get(
                    "com.v-key.v-guard.send_app_info_hash_pref_key");
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postAppInfoSynchronous  deviceInfo_p_hash:" + savedAppInfoHash, true);
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postAppInfoSynchronous  deviceInfo_c_hash:" + appInfoHash, true);
            // Sends when no hash is stored, the stored hash differs, or syncNow forces it; an
            // unchanged appInfo with syncNow false skips the network and leaves both preferences
            // as they were. Config.managed is not checked in this method.
            if (savedAppInfoHash == null || !savedAppInfoHash.equals(appInfoHash) || syncNow) {

                Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_APP_INFO,CONTENT_TYPE_JSON,
                        body,context,null);
              Log.d(TAG, " postAppInfoSynchronous after send");
                int httpCode = response.responseCode;
                Config.dbHandler.addLog(Config.troubleshootingId,
                        " Post v-os: postAppInfoSynchronous  success with respond code:" + httpCode, true);
                String retryTimerForNextCall = "-1";
                // Only exactly 200 counts as success; 204 or any other code takes the failure
                // branch.
                if (response.responseCode == 200) {
                    //save hash to shared preference
                    Config.dbHandler.addLog(Config.troubleshootingId,
                            " Post v-os: postAppInfoSynchronous  success save hashed to SHARE_PREF:" + appInfoHash, true);
                    sharedPreferences.put("com.v-key.v-guard.send_app_info_hash_pref_key", appInfoHash);
                } else {
                    // On failure the timer holds the current time in milliseconds, which
                    // postDataSyncCheck later measures against its interval; the stored hash is
                    // left as it was, so the next call sends again.
                    retryTimerForNextCall = String.valueOf(System.currentTimeMillis());
                    Config.dbHandler.addLog(Config.troubleshootingId,
                            "postDeviceInfoSynchronous: server failed postDataSyncCheck set the timer:" +
                                    retryTimerForNextCall, true);
                }
                // Written on both branches: "-1" after success, which postDataSyncCheck treats as
                // nothing pending, or the failure timestamp from the else branch.
                sharedPreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag", retryTimerForNextCall);
            }

        } catch (NoSuchAlgorithmException e) {
            // A hashing failure is printed and swallowed; no request is sent and no preference
            // changes.
            e.printStackTrace();
        }


    }

    /**
     * Post mics info to AC once, until it has been sent successfully.
     *
     * @param body request body
     * @param context application context
     * @throws VGException
     */
    public void postMicsInfoSynchronous(String body,
                                         Context context) throws VGException, IOException {
        // The cached status is read and logged before the managed check, so this happens even when
        // the method then sends nothing.
        SecurePreferences sharedPreferences = SecurePreferences.getInstance(Config.appCtx);
        String cachedStatus = sharedPreferences.get(
                "com.v-key.v-guard.send_mics_info_success_pref_tag");
        Config.dbHandler.addLog(Config.troubleshootingId,
                "postMicsInfoSynchronous cachedStatus:" + cachedStatus, true);
        // Sends while the stored status is missing or anything but SUCCESS; once a 200 stores
        // SUCCESS, later calls return without a request.
        if (Config.managed == 1 && (cachedStatus == null || !cachedStatus.equals("SUCCESS"))) {
          Log.d(TAG, " postMicsInfoSynchronous");
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postMicsInfoSynchronous success bodyData:" + body, true);
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_MICS_INFORMATION,CONTENT_TYPE_JSON,
                    body,context,null);
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " postMicsInfoSynchronous after send", true);
            int httpCode = response.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postMicsInfoSynchronous success with respond code:" + httpCode, true);
            // Any status other than 200 leaves the preference unchanged, so the next call tries
            // again; this method never touches the data-sync timer.
            if (response.responseCode == 200) {
                //save status to shared preference
                sharedPreferences.put("com.v-key.v-guard.send_mics_info_success_pref_tag", "SUCCESS");
            }
        }

    }

    /**
     * Sync checking to compare app info, device info and threat info which already exist in the server.
     *
     * @param body request body
     * @param context application context
     * @param respond callback for the data that needs to be synchronised
     */
    public void postDataSyncCheck(String body,
                                Context context, IDataSyncRespond respond) throws VGException {
        // lastFailedTimestamp is the failure time stored by the send methods, or -1 when nothing
        // is stored or a success has reset the timer to "-1".
        long lastFailedTimestamp;
        SecurePreferences sharedPreferences = SecurePreferences.getInstance(Config.appCtx);
        String timer = sharedPreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
        Config.dbHandler.addLog(Config.troubleshootingId, "postDataSyncCheck" + " get timer:" + timer, true);
        if (timer == null) {
            lastFailedTimestamp = -1;
        } else {
            // The stored text must parse as a long; a value that does not throws
            // NumberFormatException out of this method before any request.
            lastFailedTimestamp = Long.parseLong(timer);
        }

        long now = System.currentTimeMillis();
        //interval in seconds, the profile value is in minutes
        int dataSyncInterval = 24 * 60 * 60;
        // The profile value is used only when it is non-null and non-empty; otherwise the one-day
        // default of 86,400 seconds above stays.
        if (Config.dataSyncCheckInterval != null && !(Config.dataSyncCheckInterval.length() <= 0)) {
            try {
                // A profile value of "30" minutes gives 1800 seconds; a non-numeric value such as
                // "abc" throws, the catch below logs it, and the default stays.
                dataSyncInterval = Integer.parseInt(Config.dataSyncCheckInterval) * 60;
                Config.dbHandler.addLog(Config.troubleshootingId, "postDataSyncCheck dataSyncInterval from profile:" +
                        dataSyncInterval, true);
            } catch (Exception e) {
                Config.dbHandler.addLog(Config.troubleshootingId, "postDataSyncCheck catch dataSyncInterval has exception use default value:" +
                        dataSyncInterval, true);
            }

        }
      Log.d(TAG, "postDataSyncCheck now:" + now);
        //convert timer to second
        long distance = (now - lastFailedTimestamp) / 1000;
      Log.d(TAG, "postDataSyncCheck last failed distance:" + distance);
        // Runs only in managed mode, only when a failure time is stored, and only once the
        // interval has passed; a failure stored 90,000,000 ms ago gives 90,000 s, at least 86,400,
        // so the check is sent, while a stored "-1" never sends.
        if (Config.managed == 1 && lastFailedTimestamp > -1 && distance >= dataSyncInterval) {
          Log.d(TAG, " postDataSyncCheck");
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_DATA_SYNC_CHECK,CONTENT_TYPE_JSON,
                    body,context,null);
          Log.d(TAG, " postDataSyncCheck after send");
            int httpCode = response.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postDataSyncCheck success with respond code:" + httpCode, true);
            // A non-200 reply calls no callback and leaves the timer as it was, so the check is
            // tried again on the next call.
            if (response.responseCode == 200) {
                // new String without a charset decodes with the platform default charset, unlike
                // the explicit UTF-8 used by the get methods.
                String rawRes = new String(response.response);
                Config.dbHandler.addLog(Config.troubleshootingId, " Post v-os: postDataSyncCheck success rawRes:" + rawRes, true);
                DataSyncCheckRespond modelRespond = GSON.fromJson(rawRes, DataSyncCheckRespond.class);
                // A zero hash for a data kind asks the callback to resend that kind; the app and
                // device callbacks fire only on zero, while the threat callback always fires, with
                // 1 to request a sync or 0 for none.
                if (modelRespond.getAdHash() == 0) {
                    respond.onRequestAppInfoSync();
                }
                if (modelRespond.getDdHash() == 0) {
                    respond.onRequestDeviceInfoSync();
                }
                if (modelRespond.getTdHash() == 0) {
                    respond.onRequestThreatInfoSync(1);
                } else {
                    //indicate no sync is needed.
                    respond.onRequestThreatInfoSync(0);
                }
            }

        }
    }

    public void postThreatInfoSynchronous(
            SendThreatInfoBody bodyData, SendThreatInfoBody resentBodyData,
            Context context) throws VGException, IOException {
        // The first attempt sends bodyData; resentBodyData is serialized and sent only when the
        // server answers 200 with a code other than 7011. Config.managed is not checked here.
        String threatInfoBodyData = GSON.toJson(bodyData);
        Config.dbHandler.addLog(Config.troubleshootingId,
                "synchronise Post v-os: postDeviceInfo threatInfoBodyData:" + threatInfoBodyData, true);
      Log.d(TAG, "synchronise postThreatInfoSynchronous");
        SecurePreferences sharedPreferences = SecurePreferences.getInstance(Config.appCtx);
        Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_THREAT_INFO,CONTENT_TYPE_JSON,
                threatInfoBodyData,context,null);

      Log.d(TAG, "synchronise postThreatInfoSynchronous after send");
        int httpCode = response.responseCode;
        Config.dbHandler.addLog(Config.troubleshootingId,
                "synchronise Post v-os: postThreatInfoSynchronous with respond code:" + httpCode, true);
        String retryTimerForNextCall = "-1";
        // A 200 writes "-1" to the timer at once, before the reply is parsed, so a parse failure
        // later in this branch still leaves the timer cleared.
        if (response.responseCode == 200) {
            sharedPreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",retryTimerForNextCall);
            String responseJson = new String(response.response);
            Config.dbHandler.addLog(Config.troubleshootingId,
                    "synchronise Post v-os: postThreatInfoSynchronous respondData:" + responseJson, true);
            SendThreatInfoRespondModel respondModel = GSON.fromJson(responseJson, SendThreatInfoRespondModel.class);
            Config.dbHandler.addLog(Config.troubleshootingId,
                    "synchronise Post v-os: postThreatInfoSynchronous respondModel code:" + respondModel.getCode(),
                    true);
            // getCode must be numeric text; otherwise Integer.parseInt throws
            // NumberFormatException and the method ends with the timer already cleared and no
            // items updated.
            int synchStatusCode = Integer.parseInt(respondModel.getCode());
            Config.dbHandler.addLog(Config.troubleshootingId,
                    "synchronise Post v-os: postThreatInfoSynchronous success with sych status code:" +
                            synchStatusCode, true);
            // Code 7011 marks every row returned by fetchAllThreatInfos as synchronised, one
            // update per row; any other code leads to a single resend below.
            if(synchStatusCode==7011){
                //save status to database.
                List<ThreatInfo> unSyncedItems = Config.dbHandler.fetchAllThreatInfos();
                for(ThreatInfo item :unSyncedItems){
                    item.setSynchronised(true);
                    Config.dbHandler.addLog(Config.troubleshootingId,
                            "synchronise Post v-os: postThreatInfoSynchronous update items in database with data:" +
                                    GSON.toJson(item), true);
                    Config.dbHandler.updateThreatInfoItem(item);
                }
            }else{
                //resent the request
                threatInfoBodyData = GSON.toJson(resentBodyData);
                Config.dbHandler.addLog(Config.troubleshootingId,
                        "synchronise Post v-os: postDeviceInfo resentBodyData:" + threatInfoBodyData, true);
                // The resend goes to the same endpoint once only; its status does not change the
                // timer, which stays "-1" from the first 200.
                response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_THREAT_INFO,CONTENT_TYPE_JSON,
                        threatInfoBodyData,context,null);
                int resentHttpCode = response.responseCode;
                Config.dbHandler.addLog(Config.troubleshootingId,
                        "synchronise Post v-os: postThreatInfoSynchronous with respond resentRespCode:" + resentHttpCode, true);
                // A resend that fails or returns a code other than 7011 leaves the stored items
                // unsynchronised for a later run.
                if(resentHttpCode==200){
                    responseJson = new String(response.response);
                    respondModel = GSON.fromJson(responseJson, SendThreatInfoRespondModel.class);
                    Config.dbHandler.addLog(Config.troubleshootingId,
                            "synchronise Post v-os: resent spostThreatInfoSynchronous success with data:" +
                                    responseJson, true);
                    Config.dbHandler.addLog(Config.troubleshootingId,
                            "synchronise Post v-os: resent spostThreatInfoSynchronous respondModel code:" + respondModel.getCode(),
                            true);
                    synchStatusCode = Integer.parseInt(respondModel.getCode());
                    if(synchStatusCode==7011){

                        List<ThreatInfo> unSyncedItems = Config.dbHandler.fetchAllThreatInfos();
                        for(ThreatInfo item :unSyncedItems){
                            item.setSynchronised(true);
                            Config.dbHandler.addLog(Config.troubleshootingId,
                                    "synchronise Post v-os:resent postThreatInfoSynchronous update items in database with data:" +
                                            GSON.toJson(item), true);
                            Config.dbHandler.updateThreatInfoItem(item);
                        }
                    }
                }

            }
        } else {
            // Only a non-200 first reply stores a timestamp, which lets postDataSyncCheck run
            // again once its interval has passed.
            retryTimerForNextCall = String.valueOf(System.currentTimeMillis());
            Config.dbHandler.addLog(Config.troubleshootingId,
                    "synchronise Post v-os: server failed postDataSyncCheck set the timer:" +
                            retryTimerForNextCall, true);
        }
        // This write happens on every path and overwrites the put above with the same value on
        // success. retryTimerForNextCall is "-1" after a 200 and a millisecond timestamp
        // otherwise.
        sharedPreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag", retryTimerForNextCall);

    }

    /**
     * Send device info, which is part of the data sync check controlled by the cached status.
     *
     * @param body request body
     * @param context application context
     * @throws VGException
     */
    public boolean postDeviceInfoSynchronous(String body,
                                          Context context) throws VGException, IOException {
        // Preferences are opened before the managed check; when managed is not 1 the method
        // returns false and writes nothing.
        SecurePreferences sharedPreferences = SecurePreferences.getInstance(Config.appCtx);

        if (Config.managed == 1) {
          Log.d(TAG, " postDeviceInfoSynchronous");
            Config.dbHandler.addLog(Config.troubleshootingId,
                    "synchronise Post v-os: postDeviceInfo deviceInfoBodyData:" + body, true);
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.SEND_DEVICE_INFO,CONTENT_TYPE_JSON,
                    body,context,null);

          Log.d(TAG, " postDeviceInfoSynchronous after send");
            int httpCode = response.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId,
                    " Post v-os: postDeviceInfoSynchronous success with respond code:" + httpCode, true);
            // The range test accepts 200 through 299.
            // Any 2xx counts as success here, unlike the 200-only checks in the other threat-intel
            // methods.
            if (httpCode >= 200 && httpCode < 300) {

                // Success stores SUCCESS under the device-info key and resets the timer to "-1",
                // so postDataSyncCheck stays idle until some later failure stores a timestamp.
                sharedPreferences.put("com.v-key.v-guard.send_device_info_success_pref_tag", "SUCCESS");
                //reset the data sync check for next time usage.
                sharedPreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag",
                        String.valueOf(-1));
                return true;
            } else {
                // Failure stores the current millisecond time as the timer, and the method then
                // falls through to return false.
                long timestamp = System.currentTimeMillis();
                Config.dbHandler.addLog(Config.troubleshootingId,
                        "postDeviceInfoSynchronous: server failed postDataSyncCheck set the timer:" +
                                timestamp, true);
                sharedPreferences.put("com.v-key.v-guard.data_sync_check_success_pref_tag", String.valueOf(timestamp));
            }

        }
        return false;
    }

    public void saveHeartBeat(final String body, final Context context) {
        // The managed flag is logged before the test, so the troubleshooting log shows why an
        // unmanaged call queued nothing.
        Config.dbHandler.addLog(Config.troubleshootingId, "Post v-os: postHeartBeatWS Config.managed:" + Config.managed, true);
        if (Config.managed == 1) {
            // Heartbeat requests are queued under a threat-intel path, unlike the other queued
            // requests in this class, which use base-server paths.
            Config.dbHandler.addRequest(new HttpRequest(Endpoints.HEART_BEAT, body, HttpRequest.HttpMethod.POST.getIndex()));
            //starts the processing to database
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    public void postHeartBeatSynchronous(String body,
                                         final VTrackResponseHandler handler, Context context) throws VGException, IOException {
        if (Config.managed == 1) {
          Log.d(TAG, "postHeatBeatSynchronous");
            // Posts straight to Config.threatIntelligenceServerURL; a 200 or 204 reply goes to
            // onThreatReportResponse, while other codes give no callback.
            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.HEART_BEAT,CONTENT_TYPE_JSON,
                    body,context,null);
          Log.d(TAG, "postHeatBeatSynchronous after send");
            int httpCode = response.responseCode;
            Config.dbHandler.addLog(Config.troubleshootingId, " Post v-os: postDeviceInfo postHeatBeatSynchronous httpCode:" + httpCode, true);
            if(httpCode == 200 || httpCode ==204){
                handler.onThreatReportResponse(new String(response.response, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Post to cuckoo filter to get the signature
     * @param body request body
     * @param handler callback for the result
     * @param context application context
     */
    public void postDownloadCuckooFilterSignature(final String body, final ThreatIntelligenceResponseHandler handler, final Context context){
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                // TAG_API_NAME is the endpoint path itself, reused as the label in logs and
                // failure messages; a 500 reply reports "threat-intel/download-cfs:500".
                String TAG_API_NAME = Endpoints.DOWNLOAD_CUCKOO_FILTER_SIGNATURE_URL;
                @Override
                public void run() {
                  Log.d(TAG, TAG_API_NAME+" thread");
                    try {
                        // TextUtils.isEmpty is true for null or zero length, so such a body ends
                        // the run with no request and no callback.
                        if (TextUtils.isEmpty(body) == false) {

                            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.DOWNLOAD_CUCKOO_FILTER_SIGNATURE_URL,CONTENT_TYPE_JSON,
                                    body.toString(),context,null);

                            // A null response is only logged; the handler gets no callback for it.
                            if(response != null) {
                                int httpCode = response.responseCode;
                              Log.d(TAG, TAG_API_NAME+" responseCode: " + httpCode);
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " responseCode: " + httpCode, true);
                                // Only 200 reaches the download callback; any other status, like
                                // any VGException, goes to onCuckooFilterAPIsFailed with the path
                                // and the code or message.
                                if(httpCode == 200) {
                                    handler.onDownloadCucKooFilterSignatureResponse(new String(response.response));
                                }else{
                                    handler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+ String.valueOf(httpCode));
                                }
                            }else{
                              Log.d(TAG, TAG_API_NAME+" response is null");
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME +" response is null", true);
                            }
                        }

                    } catch (VGException e) {
                        Log.e(TAG, TAG_API_NAME, e);
                        handler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+e.getMessage());
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            // This thread gets no name and no uncaught-exception handler, unlike the firmware,
            // profile, signature and application workers.
            t.start();
        }
    }


    /**
     * Check for updates of the cuckoo filter signature and the exception list.
     * @param body request body
     * @param responseHandler callback for the result
     * @param context application context
     */
    public void postUpdateCheckCFSExceptionList(final String body, final ThreatIntelligenceResponseHandler responseHandler, final Context context) {
        // Same flow as postDownloadCuckooFilterSignature against
        // UPDATE_CHECK_CFS_EXCEPTION_LIST_URL, with a 200 reply passed to
        // onUpdateCheckCFSExceptionListLResponse.
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                String TAG_API_NAME = Endpoints.UPDATE_CHECK_CFS_EXCEPTION_LIST_URL;
                @Override
                public void run() {
                  Log.d(TAG, TAG_API_NAME+" thread");
                    try {

                        if (TextUtils.isEmpty(body) == false) {
                            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.UPDATE_CHECK_CFS_EXCEPTION_LIST_URL,CONTENT_TYPE_JSON,
                                    body.toString(),context,null);
                            if (response != null) {
                                int httpCode = response.responseCode;
                              Log.d(TAG, TAG_API_NAME+" responseCode: " + httpCode);
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " responseCode: " + httpCode, true);
                                if (httpCode == 200) {
                                    responseHandler.onUpdateCheckCFSExceptionListLResponse(new String(response.response));
                                } else {
                                    responseHandler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+String.valueOf(httpCode));
                                }
                            } else {
                              Log.d(TAG, TAG_API_NAME + " response is null");
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " response is null", true);
                            }
                        }

                    } catch (VGException e) {
                        // Here the failure callback runs before the logging, and the
                        // troubleshooting entry is prefixed with the path.
                        responseHandler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+ e.getMessage());
                        Log.e(TAG, TAG_API_NAME, e);
                        Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " " +e.getMessage(), true);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Download the customer exception list
     * @param body request body
     * @param handler callback for the result
     * @param context application context
     */
    public void postDownloadCustomerExceptionList(final String body, final ThreatIntelligenceResponseHandler handler, final Context context){
        // Same flow again against DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL: an empty body sends
        // nothing, 200 goes to onDownloadCustomerExceptionListResponse, and anything else to
        // onCuckooFilterAPIsFailed.
        if (Config.managed == 1) {
            Thread t = new Thread(new Runnable() {
                String TAG_API_NAME = Endpoints.DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL;
                @Override
                public void run() {
                  Log.d(TAG, TAG_API_NAME+" thread");
                    try {

                        if (TextUtils.isEmpty(body) == false) {
                            Response response = SecureHttpUrlConnection.post_urlconnection(Config.threatIntelligenceServerURL,Endpoints.DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL,CONTENT_TYPE_JSON,
                                    body.toString(),context,null);
                            if (response != null) {
                                int httpCode = response.responseCode;
                              Log.d(TAG, TAG_API_NAME +" responseCode: " + httpCode);
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " responseCode: " + httpCode, true);
                                if (httpCode == 200) {
                                    // The body is decoded with the platform default charset, as in
                                    // the two filter methods above.
                                    handler.onDownloadCustomerExceptionListResponse(new String(response.response));
                                } else {
                                    handler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+ String.valueOf(httpCode));
                                }
                            } else {
                              Log.d(TAG, TAG_API_NAME+" response is null");
                                Config.dbHandler.addLog(Config.troubleshootingId, TAG_API_NAME + " response is null", true);
                            }
                        }

                    } catch (VGException e) {
                        handler.onCuckooFilterAPIsFailed(TAG_API_NAME +":"+ e.getMessage());
                        Log.e(TAG, TAG_API_NAME, e);
                        Config.dbHandler.addLog(Config.troubleshootingId, e.getMessage(), true);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Paths are relative: the base ones are joined to Config.hostname and the threat-intel ones to
     * Config.threatIntelligenceServerURL. Paths that already carry "?_type=json" are only used for
     * POST, where no query string is appended.
     */
    public static class Endpoints {

        /**
         * Fetched by getFirmware, with any encoded params appended after '?'.
         */
        public static final String FIRMWARE_URL = "firmware/latest";
        public static final String PROFILE_URL = "profile";
        /**
         * Used both by the queued saveActivationThreatReport and by the direct
         * postActivationThreatReportSynchronous.
         */
        public static final String ACTIVATIONS_THREATS_URL = "activationandthreats?_type=json";
        public static final String SIGNATURE_URL = "signature/latest";
        /**
         * Shared by the queued, threaded and synchronous stack-trace paths.
         */
        public static final String STACKTRACE_URL = "stacktrace";
        public static final String DOWNLOAD_CUCKOO_FILTER_SIGNATURE_URL = "threat-intel/download-cfs";
        public static final String DOWNLOAD_CUSTOMER_EXCEPTION_LIST_URL = "threat-intel/download-exception-list";
        public static final String SEND_DEVICE_INFO = "threat-intel/send-device-info";
        public static final String SEND_THREAT_INFO = "threat-intel/send-threats-info";
        public static final String SEND_APP_INFO = "threat-intel/send-app-information";
        public static final String SEND_MICS_INFORMATION = "threat-intel/send-misc-information";
        /**
         * Posted only by postDataSyncCheck, and only once the retry interval has passed.
         */
        public static final String SEND_DATA_SYNC_CHECK = "threat-intel/data-sync-check";
        public static final String APPLICATION_URL = "application?_type=json";
        /**
         * Queued by saveHeartBeat and posted directly by postHeartBeatSynchronous.
         */
        public static final String HEART_BEAT = "threat-intel/scan-heartbeat";
        public static final String UPDATE_CHECK_CFS_EXCEPTION_LIST_URL = "threat-intel/updatecheck-cfs-exceptionlist";
    }
}

/*
 * Drains a queue of stored HTTP requests in the background, posting each one synchronously and
 * deleting it only once the matching success callback fires. onHandleWork reads the queue size
 * from the shared Config.dbHandler, fetches one request per iteration, and sends it by URL to one
 * of the three post helpers; a request with any other URL is deleted unsent. Failures add up in
 * mAttemptCount, and at the limit a timestamp is saved in SecurePreferences. Later runs then stop
 * right away until two minutes have passed since that timestamp.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.vguard.VGException;

import java.io.IOException;

/**
 * Work arrives through enqueueWork; each run of onHandleWork takes one pass over the queued
 * requests on the JobIntentService worker thread.
 */
public class ProcessHttpRequestIntentService extends JobIntentService {

    private final static String TAG = "ProcessHttpRequestIntentService";
    private static final int JOB_ID = 1000;
    /**
     * When this many failures in a row are reached, the next iteration records a block and stops
     * the pass.
     */
    private final static int MAX_NUMBER_OF_ATTEMPTS = 5;
    /**
     * Block length in milliseconds: 60,000 times 2 gives 120,000, which is two minutes.
     */
    private static final int REQ_DISABLED_TIME_PERIOD = (1000 * 60) * 2;
    /**
     * Holds the block start time in milliseconds, stored as a decimal string.
     */
    private static final String SP_KEY_DISABLED_REQ_TIME = "key_dis_req_time";

    /**
     * Global switch, writable from any thread; while false, onHandleWork returns before it reads
     * the database.
     */
    public static volatile boolean shouldContinue = true;

    /**
     * Consecutive failed posts; it goes back to zero after any post that throws nothing, or when a
     * block expires.
     */
    private volatile int mAttemptCount;

    /**
     * Set at the start of each onHandleWork; it stays null or keeps its earlier value if
     * getInstance throws.
     */
    private SecurePreferences mSecurePrefs;


    public ProcessHttpRequestIntentService()
    {
        super();
    }

    /**
     * Every call uses the same JOB_ID, and JobIntentService expects one ID for each service class.
     */
    public static void enqueueWork(Context context)
    {
        enqueueWork(context, ProcessHttpRequestIntentService.class, JOB_ID,
                new Intent(context, ProcessHttpRequestIntentService.class));
    }

    // Synchronous api only in background service.
    private void postApplicationSynchronous(final VTrackWebService vTrackWebService, final HttpRequest job,
                                           final DatabaseHandler requestsDB) throws VGException, IOException {
        // The request is deleted only from onApplicationResponse; every other callback just logs,
        // so the row stays queued.
        try
        {
            vTrackWebService.postApplicationSynchronous(job.getBody(), new VTrackResponseHandler() {

                @Override
                public void onProfileResponse(String responseString)
                {
                    Log.d(TAG, "onProfileResponse");
                }


                @Override
                public void onFirmwareResponse(String responseString)
                {
                    Log.d(TAG, "onFirmwareResponse");
                }


                @Override
                public void onApplicationResponse(String responseString)
                {
                    Log.d(TAG, "onApplicationResponse");
                    requestsDB.deleteRequest(job);
                }


                @Override
                public void onSignatureResponse(String responseString)
                {
                    Log.d(TAG, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String responseString)
                {
                    Log.d(TAG, "onThreatReportResponse");
                }

                @Override
                public void onStacktraceResponse(String responseString)
                {
                    Log.d(TAG, "onStacktraceResponse");
                }

            }, getApplicationContext());
        }
        catch (VGException | IOException e)
        {
            // Logs with the troubleshooting id and then rethrows, so onHandleWork counts this as a
            // failed attempt.
            Config.dbHandler.addLog(Config.troubleshootingId,"Post Applicationt in backround error: " + e.getMessage(),false);
            throw  e;
        }
    }


    private void postActivationThreatReportSynchronous(final VTrackWebService vTrackWebService, final HttpRequest job,
                                                      final DatabaseHandler requestsDB) throws VGException, IOException {
        try
        {
            // Same pattern as the application post, but only onThreatReportResponse deletes the
            // stored request.
            vTrackWebService.postActivationThreatReportSynchronous(job.getBody(), new VTrackResponseHandler() {

                @Override
                public void onProfileResponse(String responseString)
                {
                    Log.d(TAG, "onProfileResponse");
                }


                @Override
                public void onFirmwareResponse(String responseString)
                {
                    Log.d(TAG, "onFirmwareResponse");
                }


                @Override
                public void onApplicationResponse(String responseString)
                {
                    Log.d(TAG, "onApplicationResponse");
                }


                @Override
                public void onSignatureResponse(String responseString)
                {
                    Log.d(TAG, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String responseString)
                {
                    Log.d(TAG, "onThreatReportResponse");
                    requestsDB.deleteRequest(job);
                }

                @Override
                public void onStacktraceResponse(String responseString)
                {
                    Log.d(TAG, "onStacktraceResponse");
                }

            }, getApplicationContext());
        }
        catch (VGException | IOException e)
        {
            // Rethrown so the caller increments mAttemptCount.
            Config.dbHandler.addLog(Config.troubleshootingId,"Post report activation Threat in backround error: " + e.getMessage(),false);
            throw  e;
        }
    }


    private void postStacktraceSynchronous(final VTrackWebService vTrackWebService, final HttpRequest job,
                                          final DatabaseHandler requestsDB) throws VGException, IOException {
        try
        {
            // Only onStacktraceResponse deletes the request; the other five callbacks only log.
            vTrackWebService.postStacktraceSynchronous(job.getBody(), new VTrackResponseHandler() {

                @Override
                public void onProfileResponse(String responseString)
                {
                    Log.d(TAG, "onProfileResponse");
                }


                @Override
                public void onFirmwareResponse(String responseString)
                {
                    Log.d(TAG, "onFirmwareResponse");
                }


                @Override
                public void onApplicationResponse(String responseString)
                {
                    Log.d(TAG, "onApplicationResponse");
                }


                @Override
                public void onSignatureResponse(String responseString)
                {
                    Log.d(TAG, "onSignatureResponse");
                }

                @Override
                public void onThreatReportResponse(String responseString)
                {
                    Log.d(TAG, "onThreatReportResponse");
                }

                @Override
                public void onStacktraceResponse(String responseString)
                {
                    Log.d(TAG, "onStacktraceResponse");
                    requestsDB.deleteRequest(job);
                }



            }, getApplicationContext());
        }
        catch (VGException | IOException e)
        {
            // Rethrown after logging so the failure counts toward the block.
            Config.dbHandler.addLog(Config.troubleshootingId,"Post stack-trace in background error: " + e.getMessage(),false);
            throw  e;
        }
    }


    /**
     * Writes the same static flag that onHandleWork checks at entry.
     */
    public static void setShouldContinue(boolean shouldContinue)
    {
        ProcessHttpRequestIntentService.shouldContinue = shouldContinue;
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        Log.d(TAG, "onHandleIntent");

        // Either condition ends this run with nothing processed, and queued requests stay stored.
        if (!shouldContinue || !Utility.isNetworkAvailable(this))
        {
            Log.i(TAG, "Network unavailable, postpone processing requests...");
            return;
        }

        Log.i(TAG, "Network available, processing requests...");

        DatabaseHandler dbHandler = Config.dbHandler;

        try
        {
            // A failure here is ignored; without preferences no block can be read, and
            // disabledReqTimeSp stays 0.
            mSecurePrefs = SecurePreferences.getInstance(getApplicationContext());
        }
        catch (Exception e)
        {}

        if(dbHandler == null)
        {
            return;
        }

        // The count is read once, so requests added during the pass wait for a later run.
        int jobsCount = dbHandler.getRequestsCount();

        // Zero means no block is active; it also covers a missing, empty or unparsable stored
        // value.
        long disabledReqTimeSp = 0;

        if(mSecurePrefs != null)
        {
            String disabledReqTimeStr = null;

            try
            {
                disabledReqTimeStr = mSecurePrefs.get(SP_KEY_DISABLED_REQ_TIME);
            }
            catch (Exception e)
            {}

            if(disabledReqTimeStr != null && disabledReqTimeStr.length() > 0)
            {
                try
                {
                    // If the stored text is not a number, the exception is swallowed and the value
                    // stays 0.
                    disabledReqTimeSp = Long.valueOf(disabledReqTimeStr);
                }
                catch (NumberFormatException nfe)
                {}
            }
        }

        if (jobsCount > 0) {
            for (int i = 0; i < jobsCount; i++)
            {
                Log.i(TAG, "In process requests loop");

                // Example: a block saved at 1,000,000 ms is still active at 1,119,999, since the
                // gap of 119,999 is below 120,000, but it ends at 1,120,000.
                if(disabledReqTimeSp > 0 && (System.currentTimeMillis() - disabledReqTimeSp) >= REQ_DISABLED_TIME_PERIOD)
                {
                    Log.i(TAG, "Disabled time period has expired..");
                    mAttemptCount = 0;
                    disabledReqTimeSp = 0;
                    try
                    {
                        mSecurePrefs.remove(SP_KEY_DISABLED_REQ_TIME);
                    }
                    catch (Exception e)
                    {}//ignored as we already reset the mAttemptCount
                }
                // A block still running, e.g. stored by an earlier instance, holds as it does here.
                else if(disabledReqTimeSp > 0)
                {
                    // Forces the count above the limit, so the check below returns without saving
                    // a new timestamp.
                    mAttemptCount = MAX_NUMBER_OF_ATTEMPTS + 1;
                }

                // Reached at the start of the iteration after the fifth failure; it saves the
                // block start, bumps the count to 6 and ends the pass.
                if(mAttemptCount == MAX_NUMBER_OF_ATTEMPTS)
                {
                    try
                    {
                        // If mSecurePrefs is null, the resulting exception is swallowed, and only
                        // the in-memory count blocks further requests.
                        mSecurePrefs.put(SP_KEY_DISABLED_REQ_TIME, ""+System.currentTimeMillis());
                        Log.i(TAG, "Unsuccessful attempts reached max allowed..");
                    }
                    catch (Exception e)
                    {}//ignored as we already limit the mAttemptCount=5

                    mAttemptCount++;

                    return;
                }
                else if(mAttemptCount > MAX_NUMBER_OF_ATTEMPTS)
                {
                    Log.i(TAG, "Unsuccessful attempts has reached max allowed. exiting.."+(mAttemptCount-1));
                    return;
                }

                // Fetched anew on each iteration; a null result skips this slot without changing
                // the counter.
                HttpRequest job = dbHandler.getRequest();

                if (job != null)
                {

                    Log.d(TAG, job.getUrl() + ", " + job.getBody());

                    try
                    {
                        VTrackWebService vTrackWebService = new VTrackWebService();

                        // An exact string match on the stored URL picks which synchronous post to
                        // use.
                        switch (job.getUrl()) {
                            case "activationandthreats?_type=json": {
                                postActivationThreatReportSynchronous(vTrackWebService, job, dbHandler);
                            }
                            break;
                            case "application?_type=json": {
                                postApplicationSynchronous(vTrackWebService, job, dbHandler);
                            }
                            break;
                            case "stacktrace": {
                                postStacktraceSynchronous(vTrackWebService, job, dbHandler);
                            }
                            break;
                            default: {
                                Log.e(TAG, "Removing requests job that doesn't match, or is empty");
                                // Unknown URLs are dropped, and because nothing throws, this also
                                // counts as a success and clears the counter.
                                dbHandler.deleteRequest(job);
                            }

                            break;
                        }

                        // Any post that returns without throwing clears the failures, even when no
                        // delete callback fired.
                        if(mAttemptCount > 0)
                        {
                            mAttemptCount = 0;
                            Log.i(TAG, "Resetting failed attempts counter..");
                        }
                    }
                    catch (Exception e)
                    {
                        // The request is not deleted, so it stays stored for a later run; five
                        // increments in a row lead to the block above.
                        mAttemptCount++;

                        Log.d(TAG, "ProcessHttpRequestIntentService" + "onHandleWork parrent failed with exception:" + e.getMessage() + " mAttemptCount:" + mAttemptCount);
                    }
                }
            }
        }
    }
}

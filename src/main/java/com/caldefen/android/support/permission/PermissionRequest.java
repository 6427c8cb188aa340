package com.caldefen.android.support.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.caldefen.android.support.content.ContextCompat;
import com.caldefen.android.support.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is for retrieving permissions
 *
 */
public class PermissionRequest
{
    /** Log tag **/
    private final static String TAG = "PermissionRequest";

    /** Singleton Instance */
    private static PermissionRequest sInstance;

    /**
     * This method is for getting instance of this Class PermissionRequest
     *
     * @return PermissionRequest instance
     */
    public static PermissionRequest getInstance()
    {
        // The outer check skips the lock once the instance exists; the inner check keeps two
        // threads that both saw null from creating two instances.
        if(sInstance == null)
        {
            synchronized (PermissionRequest.class)
            {
                if(sInstance == null)
                {
                    sInstance = new PermissionRequest();
                }
            }
        }
        return sInstance;
    }

    /** Default Constructor */
    private PermissionRequest() { }

    /**
     * This method is for getting permissions
     *
     * @param context Application context
     * @param permissionArray Array of permission to be retrieved
     * @param callback PermissionResultCallback
     */
    synchronized public void getPermission(final Context context, final String[] permissionArray, final PermissionResultCallback callback)
    {
        // A null context or null array reports "invalid_args" and starts nothing; with a null
        // callback the caller gets no signal at all.
        if(context == null)
        {
            if(callback != null)
            {
                callback.onError("invalid_args");
            }
            return;
        }
        else if(permissionArray == null)
        {
            if(callback != null)
            {
                callback.onError("invalid_args");
            }
            return;
        }

        // An empty array never takes this path, because hasPermission returns false for it. The
        // response pairs the full array with a single grant value, so the two lengths can differ.
        if(Util.hasPermission(context, permissionArray))
        {// Permissions has been all granted
            if(callback != null)
            {
                callback.onResult(new PermissionResponse(permissionArray, new int[]{PackageManager.PERMISSION_GRANTED}));
            }
            return;
        }

        /** Prepare ResultReceiver for the following jobs to receive permission result */
        ResultReceiver resultReceiver = new ResultReceiver(new Handler())
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 127)
                {
                    int[] grantResults = resultData.getIntArray("grant_result");
                    String[] permissionArray = resultData.getStringArray("permissions_array");

                    if(callback != null)
                    {
                        callback.onResult(new PermissionResponse(permissionArray, grantResults));
                    }
                }
            }
        };

        List<String> permissionList = new ArrayList<>();
        if(permissionArray.length > 0)
        {
            for(String permission : permissionArray)
            {
                if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {// Add to request list if it is not granted yet
                    permissionList.add(permission);
                }
            }
        }

        if(permissionList.size() >= 1)
        {// There are permissions to be requested
            // If the activity is not declared in the manifest, nothing is started and
            // "trns_activity_not_found" is reported.
            if(Util.isActivityExists(context, VGuardPermissionActivity.class))
            {
                String[] permissionArrayToRequest = permissionList.toArray(new String[0]);

                /** Start Transparent Permission Activity for requesting permission */
                Intent intent = new Intent(context, VGuardPermissionActivity.class);
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("request_code", 127);
                intent.putExtra("permissions_array", permissionArrayToRequest);
                intent.putExtra("result_receiver", resultReceiver);
                context.startActivity(intent);
            }
            else
            {
                if(callback != null)
                {
                    callback.onError("trns_activity_not_found");
                }
            }
        }
        else
        {// Request list is empty
            // Reached when every permission turned out to be granted, or when the array was empty,
            // which is also reported as granted.
            if(callback != null)
            {
                callback.onResult(new PermissionResponse(permissionArray, new int[]{PackageManager.PERMISSION_GRANTED}));
            }
        }
    }
}

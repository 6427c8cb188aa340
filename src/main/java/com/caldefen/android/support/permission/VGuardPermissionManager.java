/*
 * The public entry point, which hands a permission request and its callback to the shared
 * PermissionRequest instance.
 */
package com.caldefen.android.support.permission;

import android.content.Context;

/**
 * This class is the entry for requesting permissions
 *
 */
public class VGuardPermissionManager
{
    /**
     * To request permissions; the result or error is given to the callback
     *
     * @param context Application context
     * @param permissionArray Array of permission to be requested
     * @param callback PermissionResultCallback
     */
    public static void requestPermission(Context context, String[] permissionArray, PermissionResultCallback callback)
    {
        // This class keeps no state of its own; everything lives in the PermissionRequest
        // singleton.
        PermissionRequest.getInstance().getPermission(context, permissionArray, callback);
    }
}

package com.caldefen.android.support.permission;

/**
 * Callback of a permission request
 *
 */
public interface PermissionResultCallback
{
    /**
     * Called with the grant result of the requested permissions
     *
     * @param response PermissionResponse
     */
    void onResult(PermissionResponse response);

    /**
     * Called when the request cannot be made
     *
     * @param error "invalid_args" or "trns_activity_not_found"
     */
    void onError(String error);
}

/*
 * Asks a native method whether the app may draw over other apps, returning false for a null
 * context and mapping native failures to a yes or no answer.
 */
package com.caldefen.android.internal.vguard.util;

import android.content.Context;

public class AppCompatUtil {

    private static final String TAG = "AppCompatUtil";
    private native boolean drawingOverOtherAppsStatus(Context context);

    public AppCompatUtil(){
    }

    public boolean isDrawingOverOtherAppsPermitted(Context applicationContext){
        if (applicationContext == null)
            return false;

        boolean isPermitted = false;
        try {
            isPermitted = drawingOverOtherAppsStatus(applicationContext);
        } catch (Exception e) {
            // Only these two failure messages count as permitted; any other Exception leaves
            // false, and an Error, such as UnsatisfiedLinkError for an unbound native method, is
            // logged and also gives false.
            if (e.getMessage().equals("NO_SUCH_METHOD")||e.getMessage().equals("METHOD_EXECUTION_ERROR") ){
                isPermitted = true;
            }
        } catch (Error w) {
            Log.w(TAG, "-- isDrawingOverOtherAppsPermitted:" + w.getMessage());
        }
        return isPermitted;
    }
}

/*
 * Bridges a permission request that needs an Activity back to its caller through a parcelled
 * ResultReceiver. onCreate reads the request from its Intent. On API 23 and up it asks the system;
 * on older systems it builds the answer itself from checkSelfPermission. Both paths end in
 * onRequestPermissionsResult, which sends the code and arrays and then finishes.
 */
package com.caldefen.android.support.permission;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.caldefen.android.support.content.ContextCompat;
import com.caldefen.android.support.os.ResultReceiver;

/**
 * Transparent activity that asks the system for the permissions in "permissions_array" and answers
 * through "result_receiver" with "request_code", "grant_result" and "permissions_array"
 *
 */
public class VGuardPermissionActivity extends Activity
{
    /** Request code of the permission request **/
    private int mRequestCode;
    /** Receiver of the permission result **/
    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 127 is used when the Intent carries no request code.
        mRequestCode = getIntent().getIntExtra("request_code", 127);
        mResultReceiver = getIntent().getParcelableExtra("result_receiver");
        String[] permissionArray = getIntent().getStringArrayExtra("permissions_array");

        // Without a receiver there is no one to answer, so the activity closes without sending
        // anything.
        if(mResultReceiver == null || permissionArray == null)
        {
            finish();
            return;
        }
        if(savedInstanceState != null)
        {// The request is still pending from before the recreation
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The answer comes back later in onRequestPermissionsResult, carrying the same request
            // code.
            requestPermissions(permissionArray, mRequestCode);
        }
        else
        {// Permissions are granted at install time: answer with their current state
            int[] grantResults = new int[permissionArray.length];
            for(int i = 0; i < permissionArray.length; i ++)
            {
                grantResults[i] = ContextCompat.checkSelfPermission(this, permissionArray[i]);
            }
            // Calling the system callback directly keeps a single reply path for both API levels.
            onRequestPermissionsResult(mRequestCode, permissionArray, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Bundle resultData = new Bundle();
        resultData.putIntArray("grant_result", grantResults);
        // The permission names go back with the results so the receiver can pair each grant result
        // with its name by index.
        resultData.putStringArray("permissions_array", permissions);
        mResultReceiver.send(requestCode, resultData);
        // Finishing right after the one send means each launch answers exactly once.
        finish();
    }
}

package com.caldefen.android.support.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caldefen.android.support.content.ContextCompat;

/**
 * This class is for utility methods
 *
 */
class Util
{
    /**
     * To check if application has all permissiones in the given array are granted or not
     *
     * @param context Application context
     * @param permissions Permission array
     *
     * @return true if application has all permission granted, else false
     */
    public static boolean hasPermission(Context context, String[] permissions)
    {
        // A null context, null array or empty array returns false, so callers treat an empty
        // request as not yet granted.
        if (context != null && permissions != null && permissions.length > 0)
        {
            // Below API 23, permissions are granted at install time, so any non-empty array counts
            // as granted without checking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                for (String permission : permissions)
                {
                    if(!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED))
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * To check a particular a Activity Class is exists or not.
     *
     * @param context Application context
     * @param activityClass Activity class to be verified
     *
     * @return true if Activity Class is exists, else false
     */
    public static boolean isActivityExists(Context context, Class<?> activityClass)
    {
        // Every failure, including null arguments, ends as false rather than throwing.
        boolean isExists = false;
        try
        {
            ComponentName componentName = new ComponentName(context, activityClass);
            PackageManager pm = context.getPackageManager();
            try
            {
                // This throws NameNotFoundException when the manifest does not declare the
                // activity, which leaves isExists false.
                ActivityInfo activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
                if (activityInfo != null) //Exists
                {
                    isExists = true;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        catch (Exception e)
        {
        }
        return isExists;
    }
}

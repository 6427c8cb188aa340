/*
 * Static helpers that stand in for framework calls, so callers need not branch on the API level.
 * One checks a permission against this process's own pid and uid. The other returns the external
 * files directories, falling back to a single entry before KitKat.
 */
package com.caldefen.android.support.content;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;

/**
 * The library's own copy of the support ContextCompat calls it uses
 *
 */
public class ContextCompat
{
    /**
     * To check whether this process has been granted a permission
     *
     * @param context Context
     * @param permission Permission name
     *
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission)
    {
        if(permission == null)
        {
            throw new IllegalArgumentException("permission is null");
        }
        // Passing this process's own pid and uid means the result describes what this process
        // holds, not what some IPC caller holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * To get the application's external files directories on every shared storage device
     *
     * @param context Context
     * @param type Type of files directory, or null for the root
     *
     * @return Array of directories, an entry is null where that storage is not available
     */
    public static File[] getExternalFilesDirs(Context context, String type)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            return context.getExternalFilesDirs(type);
        }
        // Before KitKat only the primary storage is reachable, so the array always has exactly one
        // entry, and that entry may itself be null.
        return new File[] { context.getExternalFilesDir(type) };
    }
}

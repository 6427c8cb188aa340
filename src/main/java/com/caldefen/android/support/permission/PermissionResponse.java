package com.caldefen.android.support.permission;

import android.content.pm.PackageManager;

/**
 * This class is wrapper of permission result
 *
 */
public class PermissionResponse
{
    /** Requested permission */
    private String[] mPermission;
    /** Grant result */
    int[] mGrantResult;
    /** Request code */
    int mRequestCode;

    /**
     * Constructor
     *
     * @param permission Array of permissions
     * @param grantResult Array of grant result for each permission
     */
    public PermissionResponse(String[] permission, int[] grantResult)
    {
        // The arrays are kept as given, not copied, so they stay shared with the caller.
        this.mPermission = permission;
        this.mGrantResult = grantResult;
    }

    /**
     * Getter method for {@link PermissionResponse#mGrantResult}
     *
     * @return {@link PermissionResponse#mGrantResult}
     */
    public int[] getGrantResult()
    {
        return mGrantResult;
    }

    /**
     * Getter method for {@link PermissionResponse#mPermission}
     *
     * @return {@link PermissionResponse#mPermission}
     */
    public String[] getPermission()
    {
        return mPermission;
    }

    /**
     * To check if all permission are all granted
     *
     * @return true if all permissions are granted, else false
     */
    public boolean isGranted()
    {
        // Null or empty results count as not granted. The all-granted shortcut passes one result
        // for any number of permissions, so one 0 means every permission is granted.
        if(mGrantResult == null || (mGrantResult != null && mGrantResult.length <= 0))
        {
            return false;
        }

        for(int i = 0; i < mGrantResult.length; i ++)
        {
            if(mGrantResult[i] != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Override method for debugging purpose
     *
     * @return format: permission name : 0
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        if(mPermission != null)
        {
            int loop = 0;
            for(String permission : mPermission)
            {
                if(sb.length() > 0) { sb.append( ", " ); }

                sb.append(permission + " : ");

                if(mGrantResult != null)
                {
                    // The lengths can differ. With three permissions and one result, the text is
                    // "a : 0, b : , c : ", because the out-of-range reads are swallowed.
                    try { sb.append(mGrantResult[loop]); } catch (Exception ex) { }
                }
                loop ++;
            }
        }

        return sb.toString();
    }
}

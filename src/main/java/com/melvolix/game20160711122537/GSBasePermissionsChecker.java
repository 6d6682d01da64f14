/*
 * Keeps the permissions that the app has not been granted, using ContextCompat.checkSelfPermission
 * for each one in turn.
 */
package com.melvolix.game20160711122537;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * 专门用来动态检测权限的一个工具类，可以自行封装
 */
public class GSBasePermissionsChecker
{
    private final Context _context;

    public GSBasePermissionsChecker(Context context)
    {
        // Holding the application context keeps the checker from keeping an activity alive.
        _context = context.getApplicationContext();
    }

    public ArrayList<String> getPermissionsNeedToRequestedWithPermissions(String... permissions)
    {
        ArrayList<String> permissionsNeeded = new ArrayList<>();

        for (String permission : permissions)
        {
            if (isPermissionNeedToRequested(permission))
            {
                permissionsNeeded.add(permission);
            }
        }
        // Input order and duplicates are kept, and an empty input gives an empty list.
        return permissionsNeeded;
    }

    // 判断单个权限是否需要申请
    private boolean isPermissionNeedToRequested(String permission) {
        return ContextCompat.checkSelfPermission(_context, permission) == PackageManager.PERMISSION_DENIED;
    }
}

/*
 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for one permission in the given
 * context.
 */
package net.brilazo.yottaguard.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}

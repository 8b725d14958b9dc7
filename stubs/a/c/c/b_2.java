/*
 * Stand-in for the support library's permission checker, under its shrunk name. It hands on to
 * androidx.core's PermissionChecker.
 */
package a.c.c;

import android.content.Context;

import androidx.core.content.PermissionChecker;

public class b_2 {

    /** Whether this app holds the permission: PackageManager.PERMISSION_GRANTED or a denial. */
    public static int c(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission);
    }
}

/*
 * Stand-in for the support library's context helper, under its shrunk name. It hands on to
 * androidx.core's ContextCompat.
 */
package a.c.c;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a_2 {

    /** Whether this app holds the permission: PackageManager.PERMISSION_GRANTED or DENIED. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}

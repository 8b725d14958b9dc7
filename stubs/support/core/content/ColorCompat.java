/*
 * Stand-in for the support library's colour helper. It hands on to androidx.core's ContextCompat.
 */
package support.core.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorCompat {

    /** The colour resource's value for the context's theme. */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}

/*
 * Stand-in for the support library's fragment activity, under its shrunk name. It hands on to the
 * framework's android.app.Activity and its fragment manager.
 */
package a.d.a;

import android.app.Activity;

public class e extends Activity {

    /** The fragment manager of this activity. */
    public i m() {
        return new i(getFragmentManager());
    }
}

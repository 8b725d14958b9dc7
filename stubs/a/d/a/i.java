/*
 * Stand-in for the support library's fragment manager, under its shrunk name. It hands on to the
 * framework's android.app.FragmentManager.
 */
package a.d.a;

import android.app.Fragment;
import android.app.FragmentManager;

public class i {

    final FragmentManager manager;

    i(FragmentManager manager) {
        this.manager = manager;
    }

    /** Finds a fragment by its tag; null when none is added under it. */
    public d c(String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        return (fragment instanceof d) ? (d) fragment : null;
    }
}

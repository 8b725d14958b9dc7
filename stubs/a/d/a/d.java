/*
 * Stand-in for the support library's fragment, under its shrunk name. It hands on to the
 * framework's android.app fragment classes; as a plain fragment it shows no dialog.
 */
package a.d.a;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class d extends DialogFragment {

    public d() {
        setShowsDialog(false);
    }

    /** The arguments. */
    public final Bundle l() {
        return getArguments();
    }

    /** The activity this fragment is attached to. */
    public final Activity g() {
        return getActivity();
    }

    /** The resources of that activity. */
    public final Resources y() {
        return getResources();
    }

    /** Sets the arguments. */
    public void U0(Bundle args) {
        setArguments(args);
    }

    /** Starts an activity from this fragment. */
    public void b1(Intent intent) {
        startActivity(intent);
    }
}

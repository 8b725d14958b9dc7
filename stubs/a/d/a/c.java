/*
 * Stand-in for the support library's dialog fragment, under its shrunk name. It hands on to the
 * framework's android.app.DialogFragment.
 */
package a.d.a;

import android.app.Dialog;
import android.os.Bundle;

public class c extends d {

    public c() {
        setShowsDialog(true);
    }

    /** Builds the dialog that this fragment shows. */
    public Dialog h1(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return h1(savedInstanceState);
    }

    /** Sets whether the dialog can be cancelled. */
    public void i1(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** Shows the dialog, adding this fragment under the tag. */
    public void l1(i manager, String tag) {
        show(manager.manager, tag);
    }

    /** Dismisses the dialog. */
    public void e1() {
        dismiss();
    }
}

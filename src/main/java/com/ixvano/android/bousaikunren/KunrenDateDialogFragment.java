/*
 * Shows a dialog whose title and message come from its arguments and reports OK or Cancel to a
 * DateDialogListener. newInstance stores the title, the message and a date string in the argument
 * Bundle, and onCreateDialog reads them back when it builds the dialog. The listener comes from
 * setListener, or else from the host activity.
 */
package com.ixvano.android.bousaikunren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class KunrenDateDialogFragment extends DialogFragment {
    /**
     * The date uses the literal key "key.KunrenDate", so newInstance and onCreateDialog must spell
     * it the same way.
     */
    private static String TITLE_KEY = "title";
    private static String MESSAGE_KEY = "message";

    private DateDialogListener listener = null;
    public static KunrenDateDialogFragment newInstance(String title, String message, String kunrenDate) {
        KunrenDateDialogFragment frag = new KunrenDateDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        // A null date is stored as it is and later reaches onDateConfirmed as null.
        args.putString("key.KunrenDate", kunrenDate);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Levels 2 and 3 reach empty AppLog methods, so these calls write nothing.
        AppLog.log(2,  "");
        String title = getArguments().getString(TITLE_KEY);
        String message = getArguments().getString(MESSAGE_KEY);
        final String kunrenDate = getArguments().getString("key.KunrenDate");
        AppLog.log(3,  "");
        // A listener given through setListener wins. Otherwise getActivity() must
        // implement DateDialogListener, or this cast throws ClassCastException.
        if (listener == null) {
            listener = (DateDialogListener) getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the date from the arguments back unchanged.
                        listener.onDateConfirmed(kunrenDate);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, so a listener set later still
                        // receives the cancel.
                        listener.onCancel();
                        dismiss();
                    }
                })
                .create();

    }

    /**
     * Passing null before the dialog is built makes onCreateDialog fall back to the activity.
     */
    public void setListener(DateDialogListener listener) {
        this.listener = listener;
    }
}

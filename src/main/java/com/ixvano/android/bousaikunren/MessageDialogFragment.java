package com.ixvano.android.bousaikunren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {
    private ConfirmListener listener = null;
    /**
     * The message is kept in the arguments under "message", and onCreateDialog reads it back from
     * there when it builds the dialog.
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.log(2,  "");

        String message = getArguments().getString("message");
        AppLog.log(3,  "");
        // A listener given through setListener wins. Otherwise getActivity() must
        // implement ConfirmListener, or this cast throws ClassCastException.
        if (listener == null) {
            listener = (ConfirmListener)getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.log(2,  "");
                            // listener is read when OK is clicked, so a setListener call made
                            // after onCreateDialog still decides who is notified.
                            listener.onConfirm();
                            dismiss();
                            AppLog.log(3,  "");
                        }
                    })
                    .create();

    }

    public void setListener(ConfirmListener listener) {
        AppLog.log(2,  "");
        this.listener = listener;
        AppLog.log(3,  "");
    }
}

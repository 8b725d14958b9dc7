package com.ixvano.android.bousaikunren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends a.d.a.c {
    private ConfirmListener listener = null;
    /**
     * The message is stored in the argument bundle under "message", and h1 reads it back from
     * there when it builds the dialog.
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.U0(args);
        return frag;
    }

    @Override
    public Dialog h1(Bundle savedInstanceState) {
        AppLog.log(2,  "");

        String message = l().getString("message");
        AppLog.log(3,  "");
        // A listener given through setListener wins. Otherwise the object returned by g() must
        // implement ConfirmListener, or this cast throws ClassCastException.
        if (listener == null) {
            listener = (ConfirmListener)g();
        }
        return new AlertDialog.Builder(g())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.log(2,  "");
                            // listener is read when OK is clicked, so a setListener call made
                            // after h1 still decides who is notified.
                            listener.onConfirm();
                            e1();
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

/*
 * Shows a dialog for a denied permission that offers to open the app's system settings page or to
 * back out, and reports the choice with the dialog type to a PermissionDialogListener. newInstance
 * stores the title, message and type in the fragment arguments. onCreateDialog reads them back,
 * picks the negative label by type and wires both buttons.
 */
package com.ixvano.android.bousaikunren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ixvano.android.bousaikunren2.R;

public class PermissionDeniedDialog extends DialogFragment {

    /**
     * Each dialog keeps its own type, set by newInstance and again when the dialog is built.
     */
    private int dialogType = -1;
    /**
     * Null until setListener is called; onCreateDialog then falls back to the host activity.
     */
    private PermissionDialogListener listener = null;

    /**
     * ファクトリーメソッド
     *
     * @param title     ダイアログタイトル
     * @param message   メッセージ
     * @param type ダイアログの種別
     * @return インスタンス
     */
    public static PermissionDeniedDialog newInstance(String title, String message, int type) {

        AppLog.log(Log.VERBOSE, "");

        // These keys must match the ones read in onCreateDialog, which declares its own copies.
        final String KEY_TITLE = "title";
        final String KEY_MESSAGE = "message";
        final String KEY_TYPE = "dialogType";
        final PermissionDeniedDialog dialog = new PermissionDeniedDialog();
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_TYPE, type);
        dialog.dialogType = type;
        dialog.setArguments(bundle);

        AppLog.log(Log.DEBUG, "");

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppLog.log(Log.VERBOSE, "");

        final String KEY_MESSAGE = "message";
        final String KEY_TITLE = "title";
        final String KEY_TYPE = "dialogType";

        String message = getArguments().getString(KEY_MESSAGE);
        String title = getArguments().getString(KEY_TITLE);
        // Reread from the arguments because a fragment the system recreates keeps its arguments
        // but not the field set in newInstance.
        dialogType = getArguments().getInt(KEY_TYPE);

        // A listener set through setListener wins. Otherwise getActivity() must return a
        // PermissionDialogListener or the cast throws.
        if (listener == null) {
            listener = (PermissionDialogListener) getActivity();
        }

        String strPositive = getResources().getString(R.string.denied_dialog_positive);
        String strNegative = "";

        // Type 1 labels the negative button for the camera and type 0 for phone state; any other
        // type leaves the label empty.
        switch (dialogType) {
            case 1:
                strNegative = getResources().getString(R.string.camera_denied_dialog_negative);
                break;
            case 0:
                strNegative = getResources().getString(R.string.phone_denied_dialog_negative);
                break;
            default:
                break;
        }


        AppLog.log(Log.DEBUG, "");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AppLog.log(Log.VERBOSE, "");

                        // Opens the system app-details settings screen for the package named in
                        // the URI, where the user can grant the permission.
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        final Uri packageUri =
                                Uri.parse("package:com.ixvano.android.bousaikunren2");
                        intent.setData(packageUri);
                        startActivity(intent);

                        // The listener is told after the settings screen is started, and then the
                        // dialog closes.
                        listener.onSettingsRequested(dialogType);
                        dismiss();

                        AppLog.log(Log.DEBUG, "");
                    }
                })
                .setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AppLog.log(Log.VERBOSE, "");
                        // Cancel reports the same type, so the listener can tell which permission
                        // was declined.
                        listener.onDialogCancelled(dialogType);
                        dismiss();

                        AppLog.log(Log.DEBUG, "");
                    }
                })
                .create();
    }

    /**
     * リスナーを設定します。
     *
     * @param listener ダイアログのリスナー
     */
    public void setListener(PermissionDialogListener listener) {

        AppLog.log(Log.VERBOSE, "");

        this.listener = listener;

        AppLog.log(Log.DEBUG, "");
    }
}

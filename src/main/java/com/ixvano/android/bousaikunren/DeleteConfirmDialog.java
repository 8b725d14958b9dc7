/*
 * Shows an OK/Cancel confirmation for deletion and reports OK to a DeleteConfirmListener.
 * newInstance stores the title and message in the fragment arguments so they survive recreation.
 * onCreateDialog displays only the message.
 */
package com.ixvano.android.bousaikunren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class DeleteConfirmDialog extends DialogFragment {

    /** タイトル */
    private static String ARG_TITLE = "title";

    /** メッセージ */
    private static String ARG_MESSAGE = "message";

    /** リスナー */
    private DeleteConfirmListener listener = null;

    /**
     * ファクトリーメソッド
     * @param title ダイアログタイトル
     * @param message   メッセージ
     * @return インスタンス
     */
    public static DeleteConfirmDialog newInstance(String title, String message) {

        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        // The system restores arguments when it recreates the fragment, unlike fields such as the
        // listener, which start as null again.
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * ダイアログの構築
     * @param savedInstanceState 必要なパラメータデータ
     * @return Dialog ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AppLog.log(Log.VERBOSE, "");

        // Requires the fragment to have been created through newInstance; otherwise getArguments()
        // is null.
        String message = getArguments().getString(ARG_MESSAGE);

        AppLog.log(Log.DEBUG, "");

        // A listener set through setListener takes precedence. Otherwise getActivity() is
        // used, and it must implement DeleteConfirmListener or the cast throws.
        if (listener == null) {
            listener = (DeleteConfirmListener) getActivity();
        }

        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // リスナーに通知
                        listener.onDeleteConfirmed();
                        // OK notifies the listener before dismissing, while Cancel only dismisses,
                        // so the listener hears nothing on cancel.
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // キャンセル時
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * 削除リスナーを設定します。
     * @param listener 削除リスナー
     */
    public void setListener(DeleteConfirmListener listener) {
        // Must be called before the dialog is built to take effect over the activity fallback;
        // after recreation the field is null again.
        this.listener = listener;
    }
}

/*
 * Base activity for entry screens: it enables the action-bar up button, closes on the home item,
 * shows the KunrenManager menu toast on the menu key, and returns a training entry to the calling
 * activity. An entry reaches the caller by two paths: handleScanResult validates scanned text and
 * finishes with it, or startInputActivity opens InputActivity with request code 1 and
 * onActivityResult forwards that screen's extras when it ends with RESULT_OK. Rejected scans show
 * a message dialog whose confirm goes to onConfirm, which subclasses can override.
 */
package com.ixvano.android.bousaikunren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

public class EntryBaseActivity extends Activity implements
        ConfirmListener {

    /**
     * Shared with subclasses: it validates entries, builds error messages and shows the menu
     * toast.
     */
    protected KunrenManager menuHandler = new KunrenManager();

    @Override
    //共通ダイアログクリック後の処理
    public void onConfirm() {
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log(2, "");
        // リクエストコードにより入力画面からの戻りかチェック
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                Intent intent = new Intent();
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        AppLog.log(3, "");
    }

    /**
     * Use ActionBar for this activity.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.log(2, "");
        setResult(RESULT_CANCELED);
        finish();
        AppLog.log(3, "");
    }

    /**
     * Show menu in this activity.
     * Implement our own menu.
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");
        // The menu key is consumed and shows the shared menu toast instead of a system menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuHandler != null) {
                menuHandler.showMenuToast(this);
                AppLog.log(3, "");
                return true;
            }
            AppLog.log(3, "");
            return false;
        }

        AppLog.log(3, "");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Go back to the previous activity.
     * self-defined back key (home icon in the action bar)
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                AppLog.log(3, "");
                return true;
            default:
                break;
        }

        AppLog.log(3, "");
        return super.onOptionsItemSelected(item);
    }

    protected void startInputActivity() {
        AppLog.log(2, "");

        // InputActivityを起動する。
        Intent intent = new Intent(this, InputActivity.class);
        // Request code 1 routes the result to onActivityResult above.
        startActivityForResult(intent, 1);
        AppLog.log(3, "");
    }

    /**
     * Validate scanned text.
     * Return its data to the calling activity, or show an error dialog.
     *
     * @param scanText
     * @return true if the scanned text was accepted
     */
    protected boolean handleScanResult(String scanText) {
        AppLog.log(2, "");
        // Limit 0 drops trailing empty fields, so a trailing comma adds no empty element.
        String[] splitedCsvInfo = scanText.split(",", 0);
        // QR codes carry "yyyy/M/d H:m": month, day, hour and minute are padded to two digits
        // before the check, which takes only the padded form.
        if (splitedCsvInfo.length > 1) {
            // Example: a date part "3/5 9:7" becomes "03/05 09:07"; multi-digit numbers such as
            // the year are left as they are.
            splitedCsvInfo[1] = splitedCsvInfo[1].replaceAll("\\b([0-9])\\b", "0$1");
        }

        // A non-zero errorCode selects the dialog message below.
        int errorCode = menuHandler.validateEntry(this, splitedCsvInfo, 0);
        if (errorCode == 0) {
            //エラーなしの時防災訓練の名前(splitedCsvInfo[0])、日時(splitedCsvInfo[1])、ID(splitedCsvInfo[2])を送信
            //月日時分を2桁にゼロ埋めする
            String[] DateTimeParts = splitedCsvInfo[1].split(" ", 0);
            // This parsing assumes field 1 holds a date, a space and a time split by '/' and ':',
            // and that field 2 exists; otherwise the indexing throws.
            String[] SrchDateParts = DateTimeParts[0].split("/", 0);
            String[] SrchTimeParts = DateTimeParts[1].split(":", 0);
            // String.format pads again from the parsed number, so "3" and "03" both give "03".
            SrchDateParts[1] = String.format("%1$02d", Integer.parseInt(SrchDateParts[1])); // month
            SrchDateParts[2] = String.format("%1$02d", Integer.parseInt(SrchDateParts[2])); // day
            SrchTimeParts[0] = String.format("%1$02d", Integer.parseInt(SrchTimeParts[0])); // hour
            SrchTimeParts[1] = String.format("%1$02d", Integer.parseInt(SrchTimeParts[1])); // minute

            splitedCsvInfo[1] = SrchDateParts[0] + "/" + SrchDateParts[1] + "/" + SrchDateParts[2] + " ";
            splitedCsvInfo[1] += SrchTimeParts[0] + ":" + SrchTimeParts[1];
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("key.KunrenName", splitedCsvInfo[0]);
            extras.putString("key.KunrenDate", splitedCsvInfo[1]);
            extras.putString("key.KunrenID", splitedCsvInfo[2]);
            intent.putExtras(extras);
            // The result carries fields 0, 1 and 2 under these keys; finishing hands it to the
            // calling activity, and returning true tells onPreviewFrame not to re-arm scanning.
            setResult(RESULT_OK, intent);
            AppLog.log(3, "");
            finish();
            return true;
        } else {
            // Every code other than -4 and -5 is reported with the message for -6.
            if (errorCode != -4 && errorCode != -5) {
                errorCode = -6;
            }
            FragmentManager fm = getFragmentManager();
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance("",
                    menuHandler.getCheckErrorMessage(this, errorCode));
            // The listener is this activity, so closing the dialog calls onConfirm; here that does
            // nothing, while CameraEntryActivity resumes scanning.
            messageDialogFragment.setListener(this);
            messageDialogFragment.setCancelable(false);
            messageDialogFragment.show(fm, "CommonPopupFragment");

            AppLog.log(3, "");
        }
        return false;
    }
}

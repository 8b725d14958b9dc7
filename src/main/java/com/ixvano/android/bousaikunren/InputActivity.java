/*
 * Collects a drill name, a date and time, and an ID, and hands them back to the activity that
 * launched this screen. onCreate fills the date and time fields with the current moment in Tokyo
 * time. It also makes those fields open picker dialogs on focus or tap. The pickers write
 * formatted text back into the fields, and the show methods parse that same text to choose their
 * starting values. The register button trims and defaults the inputs and validates them through
 * KunrenManager, then either returns them as extras with RESULT_OK or shows an error dialog. The
 * two picker dialogs live in static fields, are built on first use, and are dismissed and cleared
 * in onDestroy.
 */
package com.ixvano.android.bousaikunren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.ixvano.android.bousaikunren2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class InputActivity extends Activity implements ConfirmListener {

    /**
     * Supplies the validation, the message texts and the menu-key toast for this screen.
     */
    private KunrenManager settings = new KunrenManager();
    /**
     * Static, so a dialog outlives the instance that built it unless onDestroy dismisses it and
     * sets the field back to null; while the field is non-null the dialog is reused rather than
     * rebuilt.
     */
    private static DatePickerDialog datePickerDialog = null;
    private static TimePickerDialog timePickerDialog = null;


    /**
     * Called when the non-cancelable error dialog is closed; it only logs, so the form stays open
     * for the user to correct.
     */
    @Override
    public void onConfirm() {
        AppLog.log(2, "");
        AppLog.log(3, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(2, "");
        setContentView(R.layout.activity_input);

        ActionBar actionBar = getActionBar();
        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Button btnEntry = findViewById(R.id.btnEntry);
        final EditText editKunrenName = findViewById(R.id.editKunrenName);
        final EditText editKunrenDate = findViewById(R.id.editKunrenDate);
        final EditText editKunrenTime = findViewById(R.id.editKunrenTime);
        final EditText editKunrenId = findViewById(R.id.editKunrenId);

        // 現在日時を取得
        final Date dt = new GregorianCalendar().getTime();
        // showDatePicker and showTimePicker split on "/" and ":", so these yyyy/MM/dd and 24-hour
        // HH:mm patterns and those parsers must change together; both formatters are pinned to
        // Tokyo time whatever the device zone.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd");
        formatDate.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String nowDate = formatDate.format(dt);
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        formatTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String nowTime = formatTime.format(dt);
        editKunrenDate.setText(nowDate);
        editKunrenTime.setText(nowTime);

        //参加日時編集欄にフォーカスで日付選択ダイアログを表示
        editKunrenDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
        // A tap on an unfocused field is spent on gaining focus and reaches the focus listener;
        // this click listener covers taps while the field already has focus, and the isShowing
        // check in showDatePicker keeps the two paths from showing the dialog twice.
        editKunrenDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        //参加時刻編集欄にフォーカスで時刻選択ダイアログを表示
        editKunrenTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTimePicker();
                }
            }
        });
        editKunrenTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        //登録ボタン
        btnEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 0 holds the name, slot 1 the date and time, and slot 2 the ID;
                // validateEntry and the extras below rely on this order.
                final String[] kunrenData = {"", "", ""};
                //項目の入力状態を取得し、必要に応じてデフォルト文字列に置換
                kunrenData[0] = editKunrenName.getText().toString().trim();
                // Joined with one space and not trimmed, so the slot holds the date text, a space,
                // then the time text.
                kunrenData[1] = editKunrenDate.getText().toString() + " " + editKunrenTime.getText().toString();
                kunrenData[2] = editKunrenId.getText().toString().trim();
                if ("".equals(kunrenData[0])) {
                    // A blank name is replaced by the text getCheckErrorMessage returns for code
                    // 99999, so the name slot is never empty when validated.
                    kunrenData[0] = settings.getCheckErrorMessage(InputActivity.this, 99999);
                }
                if ("".equals(kunrenData[2])) {
                    // A blank ID becomes "000000".
                    kunrenData[2] = "000000";
                }

                //エラーチェックを行う
                final int errorLevel = settings.validateEntry(InputActivity.this, kunrenData, 1);
                if (errorLevel == 0) {
                    //前画面に結果を返す
                    Intent intentF = new Intent();
                    Bundle extras = new Bundle();
                    // MainActivity's onActivityResult hands this bundle to insertKunren and
                    // scheduleAlarm, so these key names are shared with KunrenManager.
                    extras.putString("key.KunrenName", kunrenData[0]);
                    extras.putString("key.KunrenDate", kunrenData[1]);
                    extras.putString("key.KunrenID", kunrenData[2]);
                    intentF.putExtras(extras);
                    // The result is set before finish so the caller receives RESULT_OK together
                    // with these extras.
                    setResult(RESULT_OK, intentF);
                    finish();

                } else {
                    //エラーならメッセージ表示
                    FragmentManager manager = getFragmentManager();
                    MessageDialogFragment newFragment = MessageDialogFragment.newInstance("", settings.getCheckErrorMessage(InputActivity.this, errorLevel));
                    newFragment.setListener(InputActivity.this);
                    // Not cancelable, so the dialog closes only through its own button, which
                    // reports back through onConfirm.
                    newFragment.setCancelable(false);
                    newFragment.show(manager, "CommonPopupFragment");
                }
            }
        });

        AppLog.log(3, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.log(2, "");
        // Dismissing and nulling the static dialogs drops their hold on this activity, and the
        // next InputActivity then builds fresh dialogs bound to its own window and fields.
        setResult(RESULT_CANCELED);
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
        finish();
        AppLog.log(3, "");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(2, "");
        // The menu key shows the KunrenManager toast and is consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settings != null) {
                settings.showMenuToast(this);
                AppLog.log(3, "");
                return true;
            }
            AppLog.log(3, "");
            return false;
        }
        AppLog.log(3, "");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(2, "");
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED and no data, so
            // nothing is registered.
            finish();

            AppLog.log(3, "");
            return true;
        }
        AppLog.log(3, "");
        return super.onOptionsItemSelected(item);
    }

    /**
     * 日付選択ダイアログを表示する
     */
    public void showDatePicker() {
        // Returns early while the time picker is visible, so moving focus between the two fields
        // can't stack both dialogs.
        if (timePickerDialog != null) {
            if (timePickerDialog.isShowing()) {
                return;
            }
        }
        final EditText editKunrenDate = findViewById(R.id.editKunrenDate);
        final Calendar calendar = Calendar.getInstance();
        int getYear;
        int getMonth;
        int getDay;

        //初期表示用の日付を取得
        String getDateStr;
        getDateStr = editKunrenDate.getText().toString();
        if (!"".equals(getDateStr)) {
            // Field months run from 1 but the picker's run from 0: field month 12 becomes 11 here,
            // and onDateSet adds one back. The split expects the yyyy/MM/dd text written by
            // onCreate and onDateSet.
            String[] substrings = getDateStr.split("/", 0);
            getYear = Integer.parseInt(substrings[0]);
            //MonthIntとStringは1足す必要がある
            getMonth = Integer.parseInt(substrings[1]) - 1;
            getDay = Integer.parseInt(substrings[2]);
        } else {
            // An empty field falls back to today's date from the device's default calendar.
            getYear = calendar.get(Calendar.YEAR);
            getMonth = calendar.get(Calendar.MONTH);
            getDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        if (datePickerDialog == null) {
            //日付選択ダイアログの作成
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Zero-pads the month and day to keep the yyyy/MM/dd form; month index 2 and
                    // day 7 give "/03/07" after the year.
                    editKunrenDate.setText(String.valueOf(year) + "/" + String.format("%1$02d", month + 1) + "/" + String.format("%1$02d", day));
                }
            };
            datePickerDialog = new DatePickerDialog(this, listener, getYear, getMonth, getDay);
            //最大選択可能日を2099/12/31に設定
            Calendar calend = Calendar.getInstance();
            // Month index 11 is December; set keeps the current time of day, and the resulting
            // milliseconds become the picker's upper bound.
            calend.set(2099, 11, 31);
            long dateTime = calend.getTimeInMillis();
            datePickerDialog.getDatePicker().setMaxDate(dateTime);
        }
        // Both the focus listener and the click listener call in here, so a dialog that is already
        // visible is left alone.
        if (!datePickerDialog.isShowing()) {
            datePickerDialog.show();
        }
    }

    /**
     * 時刻選択ダイアログを表示する
     */

    public void showTimePicker() {
        // Same guard as in showDatePicker: no time picker while the date picker is visible.
        if (datePickerDialog != null) {
            if (datePickerDialog.isShowing()) {
                return;
            }
        }
        final EditText editKunrenTime = findViewById(R.id.editKunrenTime);
        final Calendar calendar = Calendar.getInstance();
        int getHourOfDay;
        int getMinute;

        //初期表示用の日時を取得
        String getTimeStr = editKunrenTime.getText().toString();
        if (!"".equals(getTimeStr)) {
            // Splits the HH:mm text on the colon; "09:05" yields hour 9 and minute 5.
            String[] substrings = getTimeStr.split(":", 0);
            getHourOfDay = Integer.parseInt(substrings[0]);
            getMinute = Integer.parseInt(substrings[1]);
        } else {
            getHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            getMinute = calendar.get(Calendar.MINUTE);
        }
        if (timePickerDialog == null) {
            //時刻選択ダイアログの作成
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Zero-pads both parts, so hour 9 and minute 5 become "09:05", the form parsed
                    // above.
                    editKunrenTime.setText(String.format("%1$02d", hourOfDay) + ":" + String.format("%1$02d", minute));
                }
            };
            // The final true selects a 24-hour clock, matching the HH pattern.
            timePickerDialog = new TimePickerDialog(this, listener, getHourOfDay, getMinute, true);
        }
        if (!timePickerDialog.isShowing()) {
            timePickerDialog.show();
        }
    }
}

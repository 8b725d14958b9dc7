/*
 * Stores kunren records and one control row in SQLite, checks new entries, formats date strings,
 * plays the alert sound and vibration, and schedules alarms. An entry is checked by validateEntry,
 * saved by insertKunren, then turned into alarms by scheduleAlarm. refreshScreen and
 * rescheduleAllAlarms reread the stored rows through loadKunrenRows, which joins each row into one
 * comma-separated string that is later split back apart. The sound player and vibrator are static,
 * so startAlert and stopAlert share them across instances, and stopAlert is what releases the
 * player. Dates travel as yyyy/MM/dd HH:mm text, which validateEntry and toDateKey pack into
 * yyyyMMddHHmm numbers so they compare in time order.
 */
package com.ixvano.android.bousaikunren;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixvano.android.bousaikunren2.R;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance holds only a cached Toast; all database access goes through the storage held by
 * the ApplicationModel singleton.
 */
public class KunrenManager {

    /**
     * Shared by startAlert and stopAlert. Stays null until an alert passes the ringer and
     * permission checks, and stopAlert sets it back to null so the next alert builds a new player.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set on every startAlert call whatever the ringer mode, so stopAlert can cancel vibration
     * even when no sound played.
     */
    private static Vibrator vibrator;

    /**
     * Cached by showMenuToast, so repeated calls on one instance show the same Toast object.
     */
    private Toast toast;

    /**
     * Runs a sound step and then a vibration step. A failure to load or prepare the sound is
     * logged and does not stop the vibration step.
     */
    public static void startAlert(Context context) {
        AppLog.log(2, "");

        final AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getRingerMode();
        // Only normal ringer mode passes; silent and vibrate mode both skip the sound.
        if ((mode != AudioManager.RINGER_MODE_SILENT) && (mode != AudioManager.RINGER_MODE_VIBRATE)) {
            try {
                // The sound also needs READ_PHONE_STATE; when it is denied, this is only logged.
                if (PermissionChecker.checkPhoneStatePermission(context) == PackageManager.PERMISSION_GRANTED) {
                    // The data source is set only when the player is built, so a player not yet
                    // released by stopAlert is reused as it stands.
                    if (null == mediaPlayer) {
                        mediaPlayer = new MediaPlayer();
                        Uri uri = Uri.parse("android.resource://com.ixvano.android.bousaikunren2/2131296256");
                        mediaPlayer.setDataSource(context, uri);
                    }
                    // Audio attributes must be set before prepare below; on API 26 and later the
                    // usage-based attributes take the place of the stream type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 着信音として再生する
                        final AudioAttributes attr = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        mediaPlayer.setAudioAttributes(attr);
                    } else {
                        // 着信音として再生する
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                    // prepare is synchronous, so start can follow at once. An IOException from the
                    // source or an IllegalStateException from the player's state goes to the catch
                    // below.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } else {
                    AppLog.log(7, "permission.READ_PHONE_STATE is denied");
                }
            } catch (IOException | IllegalStateException e) {
                AppLog.logThrowable(8, "", e);
            }
        }

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration happens only on API 28 and below; on later versions this method never
        // vibrates, though vibrator is still assigned.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                // 通知チャンネルの設定に従って振動する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationManager nManager =
                            context.getSystemService(NotificationManager.class);
                    NotificationChannel nChannel = nManager.getNotificationChannel(
                            AppNotificationHelper.getTrainingChannelId()
                    );
                    // Vibrates for 3000 ms only when the channel's importance is at least default
                    // and its vibration setting is on.
                    if (nChannel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT && nChannel.shouldVibrate()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(3000, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                } else {
                    // Before API 26 there are no channels, so the only condition is that
                    // notifications are enabled.
                    vibrator.vibrate(3000);
                }
            }
        }

        AppLog.log(3, "");
    }

    /**
     * stopKbn 0 stops both, 1 stops only vibration and 2 only sound; any other value only logs.
     * Both fields are null-checked, so a second call, or a call before startAlert, does nothing.
     */
    public static void stopAlert(int stopKbn) {
        AppLog.log(2, "");

        // バイブレーション停止
        if ((stopKbn == 0) || (stopKbn == 1)) {
            if (null != vibrator ) {
                vibrator.cancel();
            }
        }

        // サウンド停止
        if ((stopKbn == 0) || (stopKbn == 2)) {
            if (null != mediaPlayer ) {
                // reset and release free the player, and nulling it makes startAlert build and
                // load a fresh one next time.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        AppLog.log(3, "");
    }

    /**
     * Returns a uniform value from 0 to 86,399,999, one day being 86,400,000 ms. scheduleSendRetry
     * adds it to spread the first send across the 24 hours after the entry time.
     */
    private int getRandomMillis() {
        final SecureRandom random = new SecureRandom();
        final int oneDay = 1000*60*60*24;
        int result = random.nextInt(oneDay);
        AppLog.log(4, " getRandomNum:" + result);
        return result;
    }

    // 区分が0の場合、または区分が1で値が入力されている場合にtrueを返す。
    private boolean isFilled(int kbn, String value) {
        // kbn 0 forces the check even on an empty value, so an empty name then fails. Any kbn
        // other than 0 or 1 returns false, which skips every check that uses this.
        if ((kbn == 0) ||
                ((kbn == 1) && ((value != null) && (value.length() > 0)))) {
            return true;
        } else {
            return false;
        }
    }

    public void showMenuToast(Context context) {
        // A null context shows nothing. The first call fixes the toast's context and text; later
        // calls reuse it whatever context they pass.
        if (null != context) {
            // toastが空の時だけ生成する。
            if (null == toast) {
                toast = Toast.makeText(
                        context, context.getString(R.string.error_unable_menu), Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * Reads the same extras keys that rescheduleAllAlarms builds, and starts retry_count at 0.
     * SQLiteDatabase.insert returns -1 for a failed row rather than throwing, and that return
     * value is not read here.
     */
    public void insertKunren(Context context, Bundle extras) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("kunren_name", extras.getString("key.KunrenName"));
        values.put("kunren_date", extras.getString("key.KunrenDate"));
        values.put("kunren_id",   extras.getString("key.KunrenID"));
        values.put("retry_count", 0);
        try {
            db.insert("kunren_table",null,values);
        } catch (SQLException e) {
            AppLog.logThrowable(8, "", e);
        }
    }

    /**
     * Writes kbn into the control row with _id 1. If that row does not exist, no row changes and
     * getAppAgreement goes on reading 0.
     */
    public void updateAgreement(Context context, int kbn) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        String targetId = String.valueOf(1);
        ContentValues values = new ContentValues();
        values.put("app_agreement", kbn);
        try {
            db.update("kunren_ctrl_table", values, "_id = ?", new String[]{targetId});
        } catch (SQLException e) {
            AppLog.logThrowable(8, "", e);
        }
    }

    /**
     * Updates the same control row as updateAgreement; getAppVersion reads this value back from
     * column index 2.
     */
    public void updateAppVersion(Context context, int newAppVer) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        String targetId = String.valueOf(1);
        ContentValues values = new ContentValues();
        values.put("app_version", newAppVer);
        try {
            db.update("kunren_ctrl_table", values, "_id = ?", new String[]{targetId});
        } catch (SQLException e) {
            AppLog.logThrowable(8, "", e);
        }
    }

    /**
     * data holds name, date-time and id at indices 0, 1 and 2. The result is 0 when valid,
     * otherwise the first failure in this order: -6 bad array, -1 name, -3 id, -2 malformed or
     * impossible date, -4 date already stored, -5 date not in the future. getCheckErrorMessage
     * turns these codes into text.
     */
    public int validateEntry(Context context, String[] data, int kbn) {
        if ((data == null) || (data.length != 3)) {
            return -6;
        }

        // 訓練名チェック
        String name = data[0];
        // 表示幅を40以内に制限する
        if (isFilled(kbn, name)) {
            // Half-width characters count 1 and others 2, so 40 allows 20 full-width characters;
            // ABC plus two kanji gives 3 + 4 = 7.
            if ((name.length() <= 0) || (getDisplayWidth(name) > 40)) {
                return -1;
            }
        }

        // 訓練IDチェック
        String id = data[2];
        // 訓練IDの桁数をチェックする
        if (isFilled(kbn, id)) {
            // Only the length is tested here. The digit test below runs even when isFilled skipped
            // this block.
            if (id.length() != 6) {
                return -3;
            }
        }
        // A null or empty id makes parseInt throw NumberFormatException, which returns -3.
        // parseInt also accepts full-width digits, so isHalfWidth is what rejects them.
        try {
            Integer.parseInt(id);
            if (!isHalfWidth(id)) {
                return -3;
            }
        } catch (NumberFormatException e) {
            return -3;
        }

        //訓練日時チェック
        String dateTime = data[1];
        // Requires zero-padded fields: 2030/04/01 09:05 passes, while 2030/4/1 9:05 returns -2
        // here.
        if (!dateTime.matches("[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}$")) {
            // 日付の形式ではない場合
            return -2;
        }

        // SimpleDateFormat is lenient by default, so parse accepts 2030/02/30 by rolling it over;
        // the range checks below are what reject such dates.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        try {
            formatter.parse(data[1]);
            // 月日=2桁以内、時=24時間表記 を考慮して判定
            String[] ymdhm = data[1].split(" ", 0);  // [0]:日付　[1]:時刻
            String[] ymd = ymdhm[0].split("/", 0);  // [0]:年　[1]:月　[2]:日
            String[] hm = ymdhm[1].split(":", 0);   // [0]:時　[1]:分

            // 大小比較のために、yyyymmddhhmmを参照比較用とする
            int year = Integer.parseInt(ymd[0]);
            int month = Integer.parseInt(ymd[1]);
            int day = Integer.parseInt(ymd[2]);
            int hour = Integer.parseInt(hm[0]);
            int minute = Integer.parseInt(hm[1]);
            // 2100年以降の場合
            if (year > 2099) {
                return -2;
            }
            // 1～12ヶ月以外の場合
            if ((month < 1) || (month > 12)) {
                return -2;
            }

            // 各月の日数を求める
            int maxDay;
            // February depends on the leap-year rule, April, June, September and November have 30
            // days, and every other month 31.
            switch (month) {
                case 2:
                    // うるう年の判定
                    if ((((year % 4) == 0) && (((year % 100) != 0))) || ((year % 400) == 0)) {
                        maxDay = 29;
                    } else {
                        maxDay = 28;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    maxDay = 30;
                    break;
                default:
                    maxDay = 31;
                    break;
            }
            // 1~該当月の日数以外の場合
            if ((day < 1) || (day > maxDay)) {
                // With maxDay known, 2030/02/29 fails here, while 2028/02/29 passes.
                return -2;
            }
            // 0~23時以外の場合
            if ((hour < 0) || (hour > 23)) {
                return -2;
            }
            // 0~59分以外の場合
            if ((minute < 0) || (minute > 59)) {
                return -2;
            }
            // ノードの日付時刻を数値化する
            long mNodeYMDHM = (year * 100000000L) + (month * 1000000) + (day * 10000) + (hour * 100) + (minute * 1);

            // 参照用定義
            final long sSysYMDHM;
            final Date now = new GregorianCalendar().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            // The current time is formatted in Asia/Tokyo, so the entered time is compared as
            // Tokyo local time whatever the device's zone.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            String strSysTime = sdf.format(now); // 現在時刻をyyyyMMddHHmm形式にする
            sSysYMDHM = Long.parseLong(strSysTime);

            // 同じ訓練日時が登録済みの場合
            if (isDateTaken(context, data[0], data[1], data[2])) {
                return -4;
            }

            // 訓練日時が過去もしくは現在の場合
            if (mNodeYMDHM <= sSysYMDHM) {
                return -5;
            }
        } catch (ParseException | NumberFormatException e) {
            return -2;
        }

        // ここまで到達してエラーでなければ、訓練登録OK。
        return 0;
    }

    /**
     * Counts one column for each char up to '~' (control characters included), the yen sign, the
     * overline and the U+FF61 to U+FF9F range, and two for every other char; "abc" gives 3. It
     * counts UTF-16 chars, so a surrogate pair counts 4.
     */
    public int getDisplayWidth(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char character = str.charAt(i);
            if ((character <= '~') || (character == '\u00A5')
                    || (character == '\u203E') || ((character >= '\uFF61') && (character <= '\uFF9F'))) {
                count++;
            } else {
                count += 2;
            }
        }
        return count;
    }

    /**
     * Uses the same packing as validateEntry but without range checks. Unpadded input works too:
     * 2030/4/1 9:5 gives 203004010905. Input with no space throws ArrayIndexOutOfBoundsException,
     * and non-digits throw NumberFormatException.
     */
    public long toDateKey(String dateTime) {
        long mNodeYMDHM;
        String[] ymdhm = dateTime.split(" ", 0);  // [0]:日付　[1]:時刻
        String[] ymd = ymdhm[0].split("/", 0);  // [0]:年　[1]:月　[2]:日
        String[] hm = ymdhm[1].split(":", 0);   // [0]:時　[1]:分
        int year = Integer.parseInt(ymd[0]);
        int month = Integer.parseInt(ymd[1]);
        int day = Integer.parseInt(ymd[2]);
        int hour = Integer.parseInt(hm[0]);
        int minute = Integer.parseInt(hm[1]);
        // ノードの日付時刻を数値化する
        mNodeYMDHM = (year * 100000000L) + (month * 1000000) + (day * 10000) + (hour * 100) + (minute * 1);
        return mNodeYMDHM;
    }

    /**
     * Uses the same order and blank test as buildWhereClause so each ? lines up with its value.
     * (null, "2030/04/01 09:00", "123456") gives two values for " kunren_date = ? and kunren_id =
     * ?". The test trims, but the values are added untrimmed.
     */
    public String[] nonBlankValues(String kunrenName, String date, String id) {
        final ArrayList<String> values = new ArrayList<>();

        // 引数1
        if ((kunrenName != null) && (!"".equals(kunrenName.trim()))) {
            values.add(kunrenName);
        }
        // 引数2
        if ((date != null) && (!"".equals(date.trim()))) {
            values.add(date);
        }
        // 引数3
        if ((id != null) && (!"".equals(id.trim()))) {
            values.add(id);
        }

        return values.toArray(new String[0]);
    }

    /**
     * Removes every row with exactly this date string, whatever its name and id, and cancels the
     * alarm for that date.
     */
    public void deleteByDate(Context context, String date) {
        deleteKunren(context, null, date, null);
    }

    /**
     * Builds the clause and its arguments from the same three values, so they stay in step.
     */
    public void deleteKunren(Context context, String kunrenName, String date, String id) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        String selectedWhere = buildWhereClause(kunrenName, date, id);
        String[] values = nonBlankValues(kunrenName, date, id);

        // This guard matters because SQLiteDatabase.delete with an empty where clause removes
        // every row. With all three values blank, nothing is deleted or cancelled.
        if (!"".equals(selectedWhere)) {
            try {
                db.delete("kunren_table", selectedWhere, values);
            } catch (SQLException e) {
                AppLog.logThrowable(8, "", e);
            }
            // 訓練通知用アラーム解除
            new AlarmScheduler(context).cancelAlarm(date);
        }
    }

    /**
     * Removes rows whose stored date is at or before nowStr. The comparison is on text, which
     * follows time order because both sides use the zero-padded yyyy/MM/dd HH:mm form. An empty
     * nowStr removes nothing.
     */
    public void deleteExpired(Context context, String nowStr) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        if (!"".equals(nowStr)) {
            // where句作成
            String selectedWhere = "kunren_date" + " <= ?";
            String[] values = {nowStr};

            try {
                db.delete("kunren_table", selectedWhere, values);
            } catch (SQLException e) {
                AppLog.logThrowable(8, "", e);
            }
        }
    }

    /**
     * Drops the year, so 2030/04/01 09:05 gives date 04/01 and time 09:05 for message_pre_kunren.
     * Input without exactly two space-separated parts, or a date without three slash parts, leaves
     * those pieces empty instead of throwing.
     */
    public String getPreKunrenMessage(Context context, String kunrenYMDHM) {
        String date = "";
        String time = "";
        String[] ymdhm = kunrenYMDHM.split(" ", 0);  // [0]:日付　[1]:時刻
        if (ymdhm.length == 2) {
            time = ymdhm[1];
            String[] ymd = ymdhm[0].split("/", 0);  // [0]:年　[1]:月　[2]:日
            // 年情報を省く
            if (ymd.length == 3) {
                date = ymd[1]+"/"+ymd[2];
            }
        }
        return context.getResources().getString(R.string.message_pre_kunren, date, time);
    }

    /**
     * Each non-blank argument adds its column test, joined by " and", in the fixed order name,
     * date, id. The result begins with a space, as in " kunren_name = ? and kunren_id = ?", and is
     * empty when all three are blank.
     */
    public String buildWhereClause(String kunrenName, String date, String id){
        final StringBuffer selection = new StringBuffer("");

        if ((kunrenName != null) && (!"".equals(kunrenName.trim()))) {
            if (!"".equals(selection.toString())) {
                selection.append(" and");
            }
            selection.append(" kunren_name = ?");
        }
        if ((date != null) && (!"".equals(date.trim()))) {
            if (!"".equals(selection.toString())) {
                selection.append(" and");
            }
            selection.append(" kunren_date = ?");
        }
        if ((id != null) && (!"".equals(id.trim()))) {
            if (!"".equals(selection.toString())) {
                selection.append(" and");
            }
            selection.append(" kunren_id = ?");
        }

        return selection.toString();
    }

    /**
     * Only date is queried; kunrenName and ID do not change the result. A null date returns false,
     * and the cursor is closed right after its row count is read.
     */
    public boolean isDateTaken(Context context, String kunrenName, String date, String ID){
        boolean isTaken = false;
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getWritableDatabase();

        if (date != null) {
            String sql = "select * from kunren_table where kunren_date = ?;";
            Cursor cursor = db.rawQuery(sql, new String[]{date});
            isTaken = (cursor.getCount() > 0);
            cursor.close();
        }

        return isTaken;
    }

    /**
     * Unpadded fields, as in 2030/4/1 9:5. This text does not equal the padded stored form as a
     * string, though toDateKey still parses it.
     */
    public String getCurrentDateTimeUnpadded() { //0埋めなし
        final Date now = new GregorianCalendar().getTime();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy/M/d H:m");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return df.format(now);
    }

    /**
     * Zero-padded Tokyo time in the form validateEntry requires, such as 2030/04/01 09:05, so it
     * can be compared with stored dates as text.
     */
    public String getCurrentDateTime() { //0埋めあり
        final Date now = new GregorianCalendar().getTime();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return df.format(now);
    }

    /**
     * Reads index 1 of the select * row for _id 1. A missing row returns 0, the same as a stored
     * 0, and try-with-resources closes the cursor.
     */
    public int getAppAgreement(Context context) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getReadableDatabase();
        String sql = "select * from kunren_ctrl_table where _id = ?;";
        int kbn;
        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(1)})) {
            if (cursor.getCount() == 0) { // kunren_ctrl_tableが空の場合の安全対策
                kbn = 0;
            } else {
                cursor.moveToFirst(); // 先頭行を使用する
                kbn = cursor.getInt(1);
            }
        }

        return kbn;
    }

    /**
     * Same lookup as getAppAgreement but reads index 2; a missing row reads as version 0.
     */
    public int getAppVersion(Context context) {
        SQLiteDatabase db = ApplicationModel.getInstance().getStorage().getReadableDatabase();
        String sql = "select * from kunren_ctrl_table where _id = ?;";
        int appVer;
        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(1)})) {
            if (cursor.getCount() == 0) {  // kunren_ctrl_tableが空の場合の安全対策
                appVer = 0;
            } else {
                cursor.moveToFirst(); // 先頭行を使用する
                appVer = cursor.getInt(2);
            }
        }

        return appVer;
    }

    /**
     * Deletes past rows first, so the list holds only rows later than the current minute, then
     * builds one map per row under the keys that refreshScreen's adapter uses. The purge formats
     * now in the device's default zone, not in Asia/Tokyo.
     */
    public List<Map<String, String>> getKunrenList(Context context) {
        List<Map<String, String>> CourseList = new ArrayList<Map<String, String>>();

        // 設定日時を過ぎたらリストから削除する
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm");
        String nowStr = sdf.format(date);
        deleteExpired(context, nowStr);

        // データベースから訓練一覧を読み込む
        ArrayList<String> kunren = loadKunrenRows(context);
        // This first map is replaced on each pass and never added, so an empty table returns an
        // empty list.
        Map<String, String> row = new HashMap<String, String>();
        int mSize = kunren.size();
        // "a,b,2030/04/01 09:00,123456" splits into "a,b", the date and the id, because the
        // lookahead accepts a comma only when at most one more comma follows it.
        for (int i = 0; i < mSize; i++) {
            // Each row is "name,date,id" as built by loadKunrenRows, so the field order here must
            // match it. Only the last two commas split it, as a typed name may hold a comma.
            String[] data = kunren.get(i).split(",(?=[^,]*(,[^,]*)?$)", 0);
            row = new HashMap<String, String>();
            row.put("KunrenName", data[0]);
            row.put("KunrenDate", data[1]);
            row.put("KunrenId", data[2]);
            CourseList.add(row);
        }
        return CourseList;
    }

    /**
     * A null context returns an empty string instead of throwing; getKunrenMsgTitle behaves the
     * same way.
     */
    public String getKunrenMsg(Context context) {
        String strMsg = "";
        if (null != context) {
            strMsg = context.getResources().getString(R.string.message_kunren_msg);
        }
        return strMsg;
    }

    public String getKunrenMsgTitle(Context context) {
        String strMsg = "";
        if (null != context) {
            strMsg = context.getResources().getString(R.string.message_kunren_msg_title);
        }
        return strMsg;
    }

    /**
     * Also maps the codes 1, 2, -7, -10 and 99999, which validateEntry never returns. -2 and -5
     * share one message, and any unlisted code, including 0, gives an empty string. A null context
     * throws here.
     */
    public String getCheckErrorMessage(Context context, int checkResult) {
        String strErrMsg = "";

        switch (checkResult) {
            case 1:
                strErrMsg = context.getResources().getString(R.string.message_entry_ok);
                break;
            case 2:
                strErrMsg = context.getResources().getString(R.string.message_kunren_no_name);
                break;
            case -7:
                strErrMsg = context.getResources().getString(R.string.check_error_camera);
                break;
            case -6:
                strErrMsg = context.getResources().getString(R.string.check_error_qr);
                break;
            case -1: //訓練名エラー
                strErrMsg = context.getResources().getString(R.string.check_error_name);
                break;
            case -3: // 訓練IDエラー
                strErrMsg = context.getResources().getString(R.string.check_error_id);
                break;
            case -4: // 同一訓練エラー
                strErrMsg = context.getResources().getString(R.string.check_error_exist);
                break;
            case -10: // 登録件数超過
                strErrMsg = context.getResources().getString(R.string.check_error_max);
                break;
            case -2: // 日時不正
            case -5: // 終了日時過ぎ
                strErrMsg = context.getResources().getString(R.string.check_error_passed);
                break;
            case 99999:
                strErrMsg = context.getResources().getString(R.string.app_name);
                break;
            default:
                strErrMsg = "";
                break;
        }

        return strErrMsg;
    }

    /**
     * Uses the same one-column set as getDisplayWidth, so it returns true exactly when that width
     * equals the length. An empty string returns true.
     */
    public boolean isHalfWidth(String str) {
        for (int i = 0; i < str.length(); i++) {
            char codePoint = str.charAt(i);
            if ((codePoint <= '~') || (codePoint == '\u00A5') || (codePoint == '\u203E') || ((codePoint >= '\uFF61') && (codePoint <= '\uFF9F'))) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins name, date and id with commas, row by row, in the order the query returns them. The
     * split in the callers holds only while dates and ids have no comma, and a null column becomes
     * the text "null" through concatenation.
     */
    public ArrayList<String> loadKunrenRows(Context context) {
        ArrayList<String> kunren = new ArrayList<>();

        ApplicationModel model = ApplicationModel.getInstance();
        SQLiteDatabase db = model.getStorage().getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id, " +
                "kunren_name, kunren_date, kunren_id " +
                "from kunren_table;", null);
        while (cursor.moveToNext()) {
            String rec = cursor.getString(1);
            rec += ",";
            rec += cursor.getString(2);
            rec += ",";
            rec += cursor.getString(3);
            kunren.add(rec);
        }
        cursor.close();

        return kunren;
    }

    /**
     * getKunrenList also purges past rows, so the screen and the button state reflect only future
     * entries.
     */
    public void refreshScreen(MainActivity activity) {
        List<Map<String, String>> CourseList = getKunrenList(activity.getApplicationContext());
        Button btnEntry = activity.findViewById(R.id.btnEntry);
        TextView textError = activity.findViewById(R.id.textError);
        View viewSeparator = activity.findViewById(R.id.viewSeparater);
        // Three rows is the limit: two rows keep the button enabled, three or more grey it out and
        // show the limit text.
        if (CourseList.size() >= 3) {
            btnEntry.setEnabled(false);
            btnEntry.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.button_grayout));
            textError.setVisibility(View.VISIBLE);
        } else {
            btnEntry.setEnabled(true);
            btnEntry.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.base_text));
            textError.setVisibility(View.INVISIBLE);
        }
        ListView ListKunren = activity.findViewById(R.id.listKunren);
        TextView textListTitle = activity.findViewById(R.id.textListTitle);
        ScrollView ScrMsgNoData = activity.findViewById(R.id.layoutMsgNoData);

        // With no rows, the list, its title and the separator are hidden and the no-data view is
        // shown; otherwise the reverse.
        if (CourseList.size() == 0) {
            ListKunren.setVisibility(View.GONE);
            textListTitle.setVisibility(View.GONE);
            ScrMsgNoData.setVisibility(View.VISIBLE);
            viewSeparator.setVisibility(View.GONE);
        } else {
            // A new adapter is built on each refresh over the freshly loaded list.
            CourseListAdapter adapter = new CourseListAdapter(
                    activity,
                    CourseList, R.layout.row_kunren,
                    new String[]{"KunrenName", "KunrenDate", "KunrenId"},
                    new int[]{android.R.id.text1, android.R.id.text2});
            ListKunren.setAdapter(adapter);

            ListKunren.setVisibility(View.VISIBLE);
            textListTitle.setVisibility(View.VISIBLE);
            ScrMsgNoData.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds both alarms for each stored row, using the same extras keys insertKunren reads.
     * scheduleAlarm skips times already past, so those set nothing.
     */
    public void rescheduleAllAlarms(Context context) {
        // データベースを読み込む
        ArrayList<String> kunren = loadKunrenRows(context);
        int mSize = kunren.size();

        for (int i = 0; i < mSize; i++) {

            // 通知で取得する値の割当
            // Only the last two commas split the row, as a typed name may hold a comma.
            String[] strSetData = kunren.get(i).split(",(?=[^,]*(,[^,]*)?$)", 0);
            Bundle extrasNow = new Bundle();
            extrasNow.putString("key.KunrenName", strSetData[0]);
            extrasNow.putString("key.KunrenDate", strSetData[1]);
            extrasNow.putString("key.KunrenID", strSetData[2]);

            // Kind 0 is the alarm 24 hours before the entry time, and kind 1 is the alarm at the
            // time itself.
            scheduleAlarm(context, extrasNow, 0);
            scheduleAlarm(context, extrasNow, 1);
        }
    }


    /**
     * Builds the target time in the device's default zone from the date in extras, then passes it
     * to AlarmScheduler with the date, id and alarmKbn. alarmKbn 0 moves the time 24 hours earlier
     * and sets second 3; any other value keeps the time with second 0.
     */
    public void scheduleAlarm(Context context, Bundle extras, int alarmKbn) {
        AppLog.log(4, "alarmKbn" + alarmKbn);
        String date = extras.getString("key.KunrenDate");
        String id = extras.getString("key.KunrenID");

        // 時分秒までを設定
        String[] ymdhm = date.split(" ", 0);  // [0]:日付　[1]:時刻
        String[] ymd = ymdhm[0].split("/", 0);  // [0]:年　[1]:月　[2]:日
        String[] hm = ymdhm[1].split(":", 0);   // [0]:時　[1]:分

        final Calendar targetCal = Calendar.getInstance();
        final int month_diff = 1;   // Calendarの月は0始まり

        // This set leaves the current milliseconds in place, which is why MILLISECOND is cleared
        // below. Calendar is lenient, so out-of-range fields roll over instead of failing.
        targetCal.set(
                Integer.parseInt(ymd[0]),
                Integer.parseInt(ymd[1]) - month_diff,
                Integer.parseInt(ymd[2]),
                Integer.parseInt(hm[0]),
                Integer.parseInt(hm[1]),
                0); //秒は0に設定する

        AppLog.log(4, "mKunrenYMD[0]:" + Integer.parseInt(ymd[0]));
        AppLog.log(4, "mKunrenYMD[1]:" + Integer.parseInt(ymd[1]));
        AppLog.log(4, "mKunrenYMD[2]:" + Integer.parseInt(ymd[2]));
        AppLog.log(4, "mKunrenHM[0]:" + Integer.parseInt(hm[0]));
        AppLog.log(4, " mKunrenHM[1]:" + Integer.parseInt(hm[1]));


        // 24時間（1日）前の時間を算出
        switch (alarmKbn) {
            case 0: // 24時間前
                // Moves back across month or year bounds as needed: 2030/03/01 09:00 becomes
                // 2030/02/28 09:00:03 after the seconds step.
                targetCal.add(Calendar.HOUR_OF_DAY, -24);
                break;
            default: // 訓練開始時間のため、そのまま
                break;
        }
        switch (alarmKbn) {
            case 0: // 24時間前は3秒とする
                targetCal.set(Calendar.SECOND, 3);
                break;
            default: // それ以外は0秒とする
                targetCal.set(Calendar.SECOND, 0);
                break;
        }
        targetCal.set(Calendar.MILLISECOND, 0);

        AppLog.log(4, "Year:" + targetCal.get(Calendar.YEAR));
        AppLog.log(4, "Month:" + targetCal.get(Calendar.MONTH));
        AppLog.log(4, "Day:" + targetCal.get(Calendar.DATE));
        AppLog.log(4, "Hour:" + targetCal.get(Calendar.HOUR_OF_DAY));
        AppLog.log(4, "Minute:" + targetCal.get(Calendar.MINUTE));
        AppLog.log(4, "Second:" + targetCal.get(Calendar.SECOND));
        AppLog.log(4, "getTimeInMillis:" + targetCal.getTimeInMillis());

        // 算出
        long mMillis = targetCal.getTimeInMillis();

        //システム時刻
        final Calendar systemCal = Calendar.getInstance();

        //現在時刻取得（ミリ秒）
        long mSysTime = System.currentTimeMillis();
        systemCal.setTimeInMillis(mSysTime);
        // Round-trips through Calendar, so this equals mSysTime.
        long mSysMillis = systemCal.getTimeInMillis();

        AppLog.log(4, "Year:" + systemCal.get(Calendar.YEAR));
        AppLog.log(4, "Month:" + systemCal.get(Calendar.MONTH));
        AppLog.log(4, "Day:" + systemCal.get(Calendar.DATE));
        AppLog.log(4, "Hour:" + systemCal.get(Calendar.HOUR_OF_DAY));
        AppLog.log(4, "Minute:" + systemCal.get(Calendar.MINUTE));
        AppLog.log(4, "Second:" + systemCal.get(Calendar.SECOND));

        AppLog.log(4, "getTimeInMillis:" + systemCal.getTimeInMillis());


        // A target at or before now is dropped without a log at warning level; for kind 0 this
        // happens whenever the entry is less than 24 hours away.
        if (mSysMillis < mMillis) {
            // アラームセット
            AppLog.log(4, "setKunrenAlarm mSysMillis < mMillis");
            AlarmScheduler alarmSchedule = new AlarmScheduler(context);
            alarmSchedule.setAlarm(mMillis, date, id, alarmKbn);
        }
    }

    /**
     * Computes a send time from the entry date and sendCount, then passes it to
     * SendAlarmScheduler. Counts 0 to 3 schedule a send, and any other count logs and returns.
     */
    public void scheduleSendRetry(Context context, String kunrenID, String kunrenDate, int sendCount) {
        AppLog.log(2, " SendCount" + sendCount);
        // 時分秒までを設定
        String[] strYMDHM = kunrenDate.split(" ", 0);  // [0]:日付　[1]:時刻
        String[] strYMD = strYMDHM[0].split("/", 0);  // [0]:年　[1]:月　[2]:日
        String[] strHM = strYMDHM[1].split(":", 0);   // [0]:時　[1]:分

        final Calendar targetCal = Calendar.getInstance();
        final int month_diff = 1;   // Calendarの月は0始まり

        targetCal.set(
                Integer.parseInt(strYMD[0]),
                Integer.parseInt(strYMD[1]) - month_diff,
                Integer.parseInt(strYMD[2]),
                Integer.parseInt(strHM[0]),
                Integer.parseInt(strHM[1]),
                0); //秒は0に設定する

        AppLog.log(4, "SendYMD[0]:" + Integer.parseInt(strYMD[0]));
        AppLog.log(4, "SendYMD[1]:" + Integer.parseInt(strYMD[1]));
        AppLog.log(4, "SendYMD[2]:" + Integer.parseInt(strYMD[2]));
        AppLog.log(4, "SendHM[0]:" + Integer.parseInt(strHM[0]));
        AppLog.log(4, "SendHM[1]:" + Integer.parseInt(strHM[1]));

        // Offsets are measured from the entry time, not from the last attempt. For 2030/04/01
        // 09:00: count 1 gives 10:00, 2 gives 12:00, 3 gives 16:00, and 0 gives a random moment in
        // the next 24 hours.
        switch (sendCount) { // 0は訓練日時から24時間以内のランダムな時間
            case 0:
                targetCal.add(Calendar.MILLISECOND, getRandomMillis());
                break;
            case 1:
                targetCal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case 2:
                targetCal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case 3:
                targetCal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            default:
                AppLog.log(7, "setKunrenSend  Can't retry to send server.");
                return;
        }

        AppLog.log(4, "Year:" + targetCal.get(Calendar.YEAR));
        AppLog.log(4, "Month:" + targetCal.get(Calendar.MONTH) + "1");
        AppLog.log(4, "Day:" + targetCal.get(Calendar.DATE));
        AppLog.log(4, "Hour:" + targetCal.get(Calendar.HOUR_OF_DAY));
        AppLog.log(4, "Minute:" + targetCal.get(Calendar.MINUTE));
        AppLog.log(4, "Second:" + targetCal.get(Calendar.SECOND));

        AppLog.log(4, "getTimeInMillis:" + targetCal.getTimeInMillis());

        // 算出
        long mMillis = targetCal.getTimeInMillis();

        SendAlarmScheduler alarmSchedule = new SendAlarmScheduler(context);
        alarmSchedule.scheduleSend(mMillis, kunrenID, sendCount);

    }
}

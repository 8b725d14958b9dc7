/*
 * Schedules and cancels the wake-up alarms that start MyAlarmService for a training entry.
 * setAlarm packs the date, ID and alarm kind into an Intent and registers it under a request code
 * built from the date and kind. cancelAlarm rebuilds the PendingIntents for kinds 0 and 1 of the
 * same date and cancels them. Both methods must build request codes and pick PendingIntent types
 * the same way, or a cancel will not find the alarm it targets.
 */
package com.ixvano.android.bousaikunren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * アラームスケジューラ
 * 訓練アラームのセットと取り消しを備えています。<br><br>
 */

public class AlarmScheduler {

    /** 課題の訓練日付 */
    public static String EXTRA_KUNREN_DATE = "kunrenDate";

    /** 課題のID */
    public static String EXTRA_KUNREN_ID = "kunrenId";

    /** アラーム種別 */
    public static String EXTRA_ALARM_KBN = "alarmKbn";

    private AlarmManager alarmManager;
    /**
     * Holds the PendingIntent from the latest setAlarm or cancelAlarm call; each call overwrites
     * it.
     */
    private PendingIntent pendingIntent;
    private Context context;
    /**
     * Only toDateKey is used here, to derive request codes from the training date.
     */
    private KunrenManager idGenerator = new KunrenManager();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AlarmScheduler(Context context){
        this.context = context;
        this.alarmManager = (AlarmManager)context
                .getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * アラームをセットします。
     * @param triggerTime タイマ発火時間 (単位：ミリ秒)
     * @param kunrenDate 訓練日付
     * @param kunrenId 訓練ID
     * @param alarmKind アラーム種別 (訓練前通知／基本訓練アラーム)
     */
    public void setAlarm(long triggerTime, String kunrenDate,
                         String kunrenId, int alarmKind){

        Intent intent = new Intent(context, MyAlarmService.class);
        intent.putExtra(EXTRA_KUNREN_DATE, kunrenDate);
        intent.putExtra(EXTRA_KUNREN_ID, kunrenId);
        intent.putExtra(EXTRA_ALARM_KBN, alarmKind);

        // The request code is the key's last eight decimal digits times ten, plus the kind, so
        // each date gets one slot per kind. For example, a key of 1234567890123 with kind 1 gives
        // 67890123 * 10 + 1 = 678901231. For a non-negative key the value stays at or below
        // 999999999 plus the kind, which is inside int range.
        int uniqueId = (int)(idGenerator.toDateKey(kunrenDate)%(
                100000000L)*10L + alarmKind);

        // From Android O the service is started as a foreground service, so MyAlarmService must
        // move itself to the foreground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, uniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            pendingIntent = PendingIntent.getService(context, uniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AppLog.log(Log.INFO, "System時間：" +System.currentTimeMillis() +"ms");
        AppLog.log(Log.INFO, "訓練セット時間：" +triggerTime +"ms");
        AppLog.log(Log.INFO, "発火残り時間：" +(triggerTime - System.currentTimeMillis()) +"ms");

        // セット済みのアラームは上書きされます
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The alarm-clock form is shown to the user as the next alarm and still fires while
            // the device is idle.
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTime,
                    pendingIntent);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            alarmManager.setAlarmClock(info, pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
        AppLog.log(Log.INFO, "アラームセット完了");
    }

    /**
     * アラームを取り消します。
     * @param kunrenDate 訓練日付
     */
    public void cancelAlarm(String kunrenDate){

        Intent intent = new Intent(context, MyAlarmService.class);
        intent.putExtra(EXTRA_KUNREN_DATE, kunrenDate);
        intent.putExtra(EXTRA_ALARM_KBN, 0);

        // Recomputes the base code that setAlarm used: kind 0 maps to baseId and kind 1 to baseId
        // + 1.
        long baseId = idGenerator.toDateKey(kunrenDate)%
                100000000L*10L;
        int preUniqueId = (int) baseId;

        // PendingIntents match on target class, request code and type, not on extras, so this
        // branch mirrors setAlarm to look up the same PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, preUniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            pendingIntent = PendingIntent.getService(context, preUniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        alarmManager.cancel(pendingIntent);

        intent.putExtra(EXTRA_ALARM_KBN, 1);

        int alarmUniqueId = (int)(baseId + 1L);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, alarmUniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            pendingIntent = PendingIntent.getService(context, alarmUniqueId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        alarmManager.cancel(pendingIntent);

        AppLog.log(Log.INFO, "アラームキャンセル完了");
    }
}

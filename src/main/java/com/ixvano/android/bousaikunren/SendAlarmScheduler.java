package com.ixvano.android.bousaikunren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * 送信アラームスケジューラ
 * アラームのセットを備えています。
 */

public class SendAlarmScheduler {

    /** RequestCode */
    private static int requestCounter;

    /** KunrenId */
    public static String EXTRA_KUNREN_ID = "KunrenId";

    /** SendCount */
    public static String EXTRA_SEND_COUNT = "SendCount";

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public SendAlarmScheduler(Context context){
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * アラームをセットします。
     *
     * @param triggerTime タイマ発火時間 (単位：ミリ秒)
     * @param receiveKunrenId KunrenId
     * @param sendCount SendCount
     */
    public void scheduleSend(long triggerTime, String receiveKunrenId, int sendCount){

        Intent intent = new Intent(context, SendAlarmNotificationReceiver.class);
        intent.putExtra(EXTRA_KUNREN_ID, receiveKunrenId);
        intent.putExtra(EXTRA_SEND_COUNT, sendCount);
        intent.setAction("SendAlarmAction");

        // Each call takes a new request code, so earlier scheduled sends are kept rather than
        // replaced. The counter is kept in preferences, so a new process goes on from it.
        SharedPreferences preferences = context.getSharedPreferences("send_alarm", Context.MODE_PRIVATE);
        requestCounter = preferences.getInt("requestCounter", requestCounter);
        preferences.edit().putInt("requestCounter", requestCounter + 1).apply();
        pendingIntent = PendingIntent.getBroadcast(context, requestCounter++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AppLog.log(Log.INFO, "System時間：" +System.currentTimeMillis() + "ms");
        AppLog.log(Log.INFO, "訓練セット時間：" +triggerTime + "ms");
        AppLog.log(Log.INFO, "発火残り時間：" +(triggerTime - System.currentTimeMillis()) +"ms");
        // Prints the code just used, because the counter has already been incremented.
        AppLog.log(Log.INFO, "リクエストコード：" +(requestCounter - 1));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later the alarm is exact and may fire in Doze idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
        AppLog.log(Log.INFO, "アラームセット完了");
    }
}

/*
 * Handles two kinds of broadcast. After a normal or locked boot it asks KunrenManager to set the
 * drill alarms again. For an intent whose alarm-kind extra is 2, it stops the alert that is
 * sounding.
 */
package com.ixvano.android.bousaikunren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 訓練通知の削除と端末の起動を受け取るレシーバ
 * 通知の削除(アラーム種別2)ではアラームを止め、起動時には全訓練のアラームを再設定します。
 */
public class MyAlarmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log(Log.VERBOSE, "");

        String action = intent.getAction();
        AppLog.log(Log.INFO, "action:" + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            new KunrenManager().rescheduleAllAlarms(context);
        } else if (intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_KBN, -1) == 2) {
            KunrenManager.stopAlert(0);
        }

        AppLog.log(Log.DEBUG, "");
    }
}

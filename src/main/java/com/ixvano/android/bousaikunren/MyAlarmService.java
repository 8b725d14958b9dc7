/*
 * Runs once for each fired drill alarm and reads the drill date, the drill ID and the alarm kind
 * from the starting intent. It posts the matching notification in the foreground, then stops
 * itself. Kind 0 posts the advance notice under ID 1. Any other kind takes the wake lock and posts
 * the training notification under ID 2. Because each kind reuses one fixed ID, a later alarm of
 * the same kind replaces the earlier notification.
 */
package com.ixvano.android.bousaikunren;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 訓練アラームの発火時にAlarmSchedulerから起動されるサービス
 * 種別0は訓練の事前通知、種別1は訓練通知を出します。
 */
public class MyAlarmService extends Service {

    /** 事前通知の通知ID */
    private static final int PRE_NOTIFICATION_ID = 1;

    /** 訓練通知の通知ID */
    private static final int TRAINING_NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.log(Log.VERBOSE, "");

        KunrenManager manager = new KunrenManager();
        String kunrenDate = intent.getStringExtra(AlarmScheduler.EXTRA_KUNREN_DATE);
        String kunrenId = intent.getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID);
        // A missing kind reads as 0, so such an intent is treated as the advance notice.
        int alarmKbn = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_KBN, 0);
        AppLog.log(Log.INFO, "alarmKbn:" + alarmKbn + " kunrenId:" + kunrenId);

        AppNotificationHelper helper = AppNotificationHelper.getInstance(getApplicationContext());
        String title = manager.getKunrenMsgTitle(this);
        Notification.Builder builder;
        int notificationId;
        if (alarmKbn == 0) {
            builder = helper.buildPreNotification(title, manager.getPreKunrenMessage(this, kunrenDate));
            notificationId = PRE_NOTIFICATION_ID;
        } else {
            // The wake lock is taken before the notification is built. The alarm screen releases
            // it, as AlarmTest checks.
            ApplicationModel.getInstance().acquireWakeLock();
            builder = helper.buildTrainingNotification(kunrenId, title, title, manager.getKunrenMsg(this));
            notificationId = TRAINING_NOTIFICATION_ID;
        }

        // The builders return null below Android 8.0; there the training screen starts directly.
        if (builder != null) {
            startForeground(notificationId, builder.build());
            // The notification stays posted after the service stops.
            stopForeground(false);
        } else if (alarmKbn == 1) {
            Intent alarmIntent = new Intent(this, AlarmNotification.class);
            // NEW_TASK is required to start an activity from a service context. Without it,
            // startActivity throws.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra(AlarmScheduler.EXTRA_KUNREN_ID, kunrenId);
            startActivity(alarmIntent);
        }
        // stopSelf(startId) stops the service only if no later start request has arrived since
        // this one.
        stopSelf(startId);

        AppLog.log(Log.DEBUG, "");
        // NOT_STICKY means the system does not restart the service with a null intent. That
        // matters because the extras above are read without a null check.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

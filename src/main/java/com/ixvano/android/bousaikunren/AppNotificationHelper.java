/*
 * Provides one process-wide helper that owns the notification channels and builds the app's two
 * kinds of notifications. The first getInstance call constructs it, and the constructor sets up
 * the channels at once, so they exist before any builder is used. Each builder returns a
 * Notification.Builder bound to the pre-notice or the training channel. Below Android O the
 * builders return null and create nothing, so callers must check. The NotificationManager is
 * fetched on first use and cached for every later call.
 */
package com.ixvano.android.bousaikunren;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ixvano.android.bousaikunren2.R;

/**
 * アプリ通知クラス
 */

public class AppNotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager = null;
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static AppNotificationHelper instance;

    // Preチャンネル
    private static final String PRE_CHANNEL_ID = "10004";

    // 訓練チャンネル
    private static final String TRAINING_CHANNEL_ID = "10003";

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    private AppNotificationHelper(Context context) {
        super(context);

        createChannels();
    }

    /**
     * アプリ通知クラスのインスタンスを返します。未作成の場合は新規作成します。
     * @param context コンテキスト
     * @return アプリ通知クラスのインスタンス
     */
    public static AppNotificationHelper getInstance(Context context) {

        if (instance == null) {
            // Only the first caller's context is wrapped; later calls return the same object and
            // ignore their argument.
            instance = new AppNotificationHelper(context);
        }
        return instance;
    }

    /**
     * Preチャンネルを返します。
     * @return String Preチャンネル
     */
    public static String getPreChannelId() {

        return PRE_CHANNEL_ID;
    }

    /**
     * 訓練チャンネルを返します。
     * @return String 訓練チャンネル
     */
    public static String getTrainingChannelId() {

        return TRAINING_CHANNEL_ID;
    }

    /**
     * チャンネルを作成します。
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {

        // Channels exist only from Android O, so on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel IDs 10001 and 10002 are removed when present, which leaves 10004 and 10003
            // as the channels this method manages.
            if (getNotificationManager().getNotificationChannel("10001") != null){
                getNotificationManager().deleteNotificationChannel("10001");
            }

            //訓練事前通知
            if (getNotificationManager().getNotificationChannel(PRE_CHANNEL_ID) == null) {
                // A channel is created only when absent, because an app cannot change most
                // settings of an existing channel. Changing importance or vibration here therefore
                // needs a new channel ID.
                NotificationChannel preChannel = new NotificationChannel(
                        PRE_CHANNEL_ID,
                        "訓練の事前通知",
                        NotificationManager.IMPORTANCE_DEFAULT);
                preChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                preChannel.enableLights(false);
                preChannel.setShowBadge(false);
                preChannel.enableVibration(true);
                // The pattern waits 0 ms and then vibrates for 1000 ms; the training channel uses
                // 3000 ms.
                preChannel.setVibrationPattern(new long[]{
                        0,
                        1000
                });
                getNotificationManager().createNotificationChannel(preChannel);
            }

            if (getNotificationManager().getNotificationChannel("10002") != null){
                getNotificationManager().deleteNotificationChannel("10002");
            }

            //訓練チャンネル
            if (getNotificationManager().getNotificationChannel(TRAINING_CHANNEL_ID) == null) {
                // High importance allows heads-up display and lets the full-screen intent of
                // training notifications take effect. The pre-notice channel stays at default
                // importance.
                NotificationChannel trainingChannel = new NotificationChannel(
                        TRAINING_CHANNEL_ID,
                        "訓練の通知",
                        NotificationManager.IMPORTANCE_HIGH);
                trainingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                trainingChannel.enableVibration(true);
                trainingChannel.enableLights(false);
                trainingChannel.setShowBadge(false);
                trainingChannel.setVibrationPattern(new long[]{
                        0,
                        3000
                });
                getNotificationManager().createNotificationChannel(trainingChannel);
            }
        }
    }

    /**
     * Pre通知を作成します。
     * @param title 通知タイトル
     * @param message 通知メッセージ
     * @return Notification.Builder Pre通知Builder
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder buildPreNotification(final String title, final String message) {

        Notification.Builder notifyBuilder = null;

        // Below Android O the builder stays null, because the Notification.Builder constructor
        // that takes a channel ID needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // アクティビティ起動用インテント
            Intent startMainInt = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities
            // above it, instead of stacking a new one.
            startMainInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startMainInt.setAction("DismissDeleteDialog");
            // Request code 0 with FLAG_UPDATE_CURRENT means every pre-notification shares one
            // PendingIntent, whose intent is refreshed on each build.
            PendingIntent startMainAct = PendingIntent.getActivity(getApplicationContext(),
                    0,
                    startMainInt,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Auto-cancel removes the notification when its content intent is tapped.
            notifyBuilder = new Notification.Builder(getApplicationContext(), getPreChannelId())
                    .setContentIntent(startMainAct)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.icd_stat_zishinkunren)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext()
                            .getResources(), R.drawable.icd_app_zishinkunren))
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

        }

        return notifyBuilder;
    }

    /**
     * 訓練通知を作成します。
     * @param message 通知メッセージ
     * @return Notification.Builder 訓練通知Builder
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder buildTrainingNotification(final String kunrenId, final String title,
                                                          final String strTitle,
                                                          final String message) {

        Notification.Builder notifyBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // アクティビティ起動用インテント
            Intent startTrainingInt = new Intent(getApplicationContext(), AlarmNotification.class);
            // NEW_TASK together with CLEAR_TOP opens AlarmNotification in its task and reuses an
            // instance that is already there.
            startTrainingInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startTrainingInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startTrainingInt.putExtra(AlarmScheduler.EXTRA_KUNREN_ID, kunrenId);
            // This shares request code 0 and FLAG_UPDATE_CURRENT, so building a later training
            // notification replaces the training ID seen by an earlier one that is still shown.
            PendingIntent alarmIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    startTrainingInt,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // 通知削除時のブロードキャスト用インテント
            Intent deleteTrainingInt = new Intent(getApplicationContext(),
                    MyAlarmNotificationReceiver.class);
            // Kind 2 marks a dismissal, apart from kinds 0 and 1 that AlarmScheduler uses for
            // scheduled alarms; the receiver gets it when the notification is swiped away.
            deleteTrainingInt.putExtra(AlarmScheduler.EXTRA_ALARM_KBN, 2);
            PendingIntent deleteTrainingPending = PendingIntent
                    .getBroadcast(getApplicationContext(),
                    0,
                    deleteTrainingInt,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // strTitle is the visible title, while title only feeds the ticker. With the
            // high-priority flag set to true, the full-screen intent can launch AlarmNotification
            // directly.
            notifyBuilder = new Notification.Builder(getApplicationContext(),
                    getTrainingChannelId())
                    .setContentTitle(strTitle)
                    .setContentText(message)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.icd_stat_zishinkunren)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext()
                            .getResources(),
                            R.drawable.icd_app_zishinkunren))
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setFullScreenIntent(alarmIntent, true)
                    .setDeleteIntent(deleteTrainingPending);
        }

        return notifyBuilder;
    }

    /**
     * Preチャンネルを返します。
     * @return NotificationChannel Preチャンネル
     **/
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel getPreChannel() {
        // Returns null below Android O, where channels do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getNotificationManager().getNotificationChannel(PRE_CHANNEL_ID);
        } else {
            return null;
        }
    }

    /**
     * Notification ManagerのGetterです。システムが持つManagerを返します。
     * @return notificationManager Notification Manager
     */
    public NotificationManager getNotificationManager() {

        // Fetched through the wrapped context on first use and then cached.
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}

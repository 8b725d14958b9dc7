/*
 * A service that, while it exists, keeps a runtime-registered receiver for the shutdown broadcast
 * and stops the alert when that broadcast arrives. onCreate registers the receiver and onDestroy
 * unregisters it, so shutdown is handled only between those two calls. From 8.0 onward the service
 * first posts a notification on the advance-notice channel and goes foreground.
 */
package com.ixvano.android.bousaikunren;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixvano.android.bousaikunren2.R;

/**
 * 端末のシャットダウンを監視するサービス
 * 動作中はシャットダウンを受け取り、鳴っているアラームを止めます。
 */
public class ShutdownReceiver extends Service {

    /** 常駐通知の通知ID */
    private static final int NOTIFICATION_ID = 3;

    /**
     * This receiver is registered at runtime rather than declared in the manifest, so it hears
     * ACTION_SHUTDOWN only while this service object exists.
     */
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log(Log.INFO, "action:" + intent.getAction());
            KunrenManager.stopAlert(0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(Log.VERBOSE, "");

        // Started with startForegroundService from O, so it goes foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification reuses the advance-notice channel. ID 3 keeps it apart from IDs 1
            // and 2, which MyAlarmService uses.
            Notification notification = new Notification.Builder(this, AppNotificationHelper.getPreChannelId())
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.icd_stat_zishinkunren)
                    .build();
            // startForeground follows at once, because a service started with
            // startForegroundService must go foreground promptly or the system stops it.
            startForeground(NOTIFICATION_ID, notification);
        }
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        AppLog.log(Log.DEBUG, "");
    }

    @Override
    public void onDestroy() {
        AppLog.log(Log.VERBOSE, "");
        // This must pair with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(shutdownReceiver);
        super.onDestroy();
        AppLog.log(Log.DEBUG, "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

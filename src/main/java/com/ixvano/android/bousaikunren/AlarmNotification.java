/*
 * Shows the training alarm screen over the lock screen and drives the alert around it. onCreate
 * lifts the keyguard, schedules a send retry for a real training, wires the finish button, listens
 * to call state when permission allows, starts the alert under API-level and channel rules, purges
 * expired records against the current time and releases the application wake lock. Every path that
 * ends the alarm goes through stopAlarm, which hands a code to KunrenManager.stopAlert: call
 * events pass 2, while the button, keys and onDestroy pass 0.
 */
package com.ixvano.android.bousaikunren;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationManagerCompat;

import com.ixvano.android.bousaikunren2.R;

/**
 * 訓練のアラームを通知する画面を扱うクラス
 */
public class AlarmNotification extends Activity {
    private KunrenManager notifier = new KunrenManager();

    /**
     * Registered in onCreate only when the phone-state permission is granted, and taken off in
     * onDestroy. An incoming or answered call silences the alarm.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            handleCallState(state);
        }
    };

    /**
     * Ringing and off-hook both stop the alert with code 2. Idle and any other state do nothing,
     * so the alert is not started again when the call ends.
     */
    private void handleCallState(int state) {
        switch(state) {
        case TelephonyManager.CALL_STATE_IDLE:
            break;

        case TelephonyManager.CALL_STATE_OFFHOOK:
            stopAlarm(2);
            break;

        case TelephonyManager.CALL_STATE_RINGING:
            stopAlarm(2);
            break;
        default:
            break;
        }
    }

    /**
     * アラーム開始
     */
    private void notifyAlarm() {
        AppLog.log(Log.VERBOSE,"");

        KunrenManager.startAlert(getApplicationContext());

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * アラーム停止
     */
    public void stopAlarm(int param) {
        AppLog.log(Log.VERBOSE,"");

        KunrenManager.stopAlert(param);        // アラーム停止
        
        AppLog.log(Log.DEBUG,"");
    }

    
    /**
     * アクティビティの生成時に呼び出されます。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(Log.VERBOSE,"");

        setContentView(R.layout.activity_alarm);

        Window window = getWindow();

        // ロック画面上に表示
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and above use the activity method, and API 26 and below set the window flag,
            // so the two branches cover every version.
            setShowWhenLocked(true);
        }

        // ロック画面解除
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the keyguard is asked to dismiss itself only while it is locked. A
            // failed dismissal is only logged, and the screen still shows over the lock screen.
            // Older versions rely on the window flag in the else branch.
            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
               if (keyguardManager.isKeyguardLocked()) {
                    KeyguardManager.KeyguardDismissCallback keyguardDismissCallback = new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissError() {
                            super.onDismissError();
                            AppLog.log(Log.VERBOSE,"failed to dismiss keyguard");
                        }
                    };
                    keyguardManager.requestDismissKeyguard(this, keyguardDismissCallback);
                }
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        KunrenManager manager = new KunrenManager();
        // This unpadded timestamp is taken once for the retry. The padded one used for purging
        // expired records is read separately at the end of onCreate.
        String now = manager.getCurrentDateTimeUnpadded();

        // 今回呼ばれた訓練のkunren_idを取得
        Intent intent = getIntent();
        if (intent != null) {
           String kunrenId = intent.getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID);
           AppLog.log(Log.INFO, "kunrenId:" + kunrenId);
            // The test training "kunren_test" and an intent without an ID never schedule a send
            // retry. Only real trainings do, with a final argument of 0.
            if(kunrenId != null && !kunrenId.equals("kunren_test")) {
                manager.scheduleSendRetry(this, kunrenId, now, 0);
            }
        } else {
            AppLog.log(7,"getIntent is null.");
        }

        //「訓練を終了する」 ボタン押下時
        Button buttonFinish = findViewById(R.id.btnFinish);
        // The alert is stopped before leaving so it does not outlive the screen. The finish screen
        // is then opened and finish() leads to onDestroy, which stops the alert again with the
        // same code.
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm(0);              // アラーム停止

                Intent intent = new Intent(AlarmNotification.this, FinishActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The call listener is registered only when READ_PHONE_STATE is granted. Without it,
        // incoming calls do not silence the alarm.
        if (PermissionChecker.checkPhoneStatePermission(getApplicationContext()) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            AppLog.log(7,"permission.READ_PHONE_STATE is denied");
        }

        // API 28 以下では通知が有効な場合、それ以外ではテスト訓練の場合にアラームを鳴らす
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            /* アラーム音再生 */
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            if (notificationManagerCompat.areNotificationsEnabled()) {           // 通知が有効な場合
                // SDK 版 26 以上では、通知のレベルが IMPORTANCE_DEFAULT 未満の時は無視する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
                    String channelId = AppNotificationHelper.getTrainingChannelId();
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    // Example: a training channel the user lowered to IMPORTANCE_LOW ranks below
                    // IMPORTANCE_DEFAULT, so the alert is skipped even though app notifications
                    // are enabled.
                    int importance = channel.getImportance();
                    if (importance < NotificationManager.IMPORTANCE_DEFAULT) {
                        // アラートを実行しない。
                    } else {
                        notifyAlarm();
                    }
                } else {
                    notifyAlarm();
                }
            }
        } else {
            // From API 29 the alert plays only for "kunren_test". A real training, or an intent
            // without an ID, opens this screen with no alert. The extra is read again here instead
            // of reusing the earlier value.
            if (intent != null) {
                String kunrenId = intent.getStringExtra(AlarmScheduler.EXTRA_KUNREN_ID);
                if ((kunrenId != null) && kunrenId.equals("kunren_test")) {
                    notifyAlarm();
                }
            }
        }

        String reference = manager.getCurrentDateTime();
        // Expired records are removed relative to the padded current time each time this screen is
        // created.
        manager.deleteExpired(getBaseContext(), reference);

        // Releases the wake lock held by the ApplicationModel singleton, if one is held, once the
        // screen is set up.
        ApplicationModel.getInstance().releaseWakeLock();

        AppLog.log(Log.DEBUG,"");
   }

    /**
     * アクティビティの破棄時に呼び出されます。
     */
    @Override
    public void onDestroy() {
        // The alert is stopped with code 0 and the call listener is unregistered with LISTEN_NONE.
        // The unregister runs even when onCreate never registered the listener because permission
        // was denied.
        super.onDestroy();
        AppLog.log(Log.VERBOSE,"");

        // アラーム停止
        stopAlarm(0);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        AppLog.log(Log.DEBUG,"");
    }

    /**
     * キーのクリック時。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.log(Log.VERBOSE,"keyCode:" + keyCode);

        // Keys count as consumed by default. Returning true tells the framework the key was
        // handled, and the default onKeyDown is never called.
        boolean handled = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // アラーム停止
            stopAlarm(0);

            // The menu key stops the alert and shows a toast through the KunrenManager field.
            // handled becomes false only if that field is null.
            if(notifier != null) {
                notifier.showMenuToast(this);
            } else {
                handled = false;
            }
            break;

        case KeyEvent.KEYCODE_BACK:
            // アラーム停止
            stopAlarm(0);
            break;

        case KeyEvent.KEYCODE_VOLUME_UP:
        // Volume keys return false so the system still adjusts the volume. They are the only keys
        // that leave the alert running.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // イベントを消費しない
            handled = false;
            break;

        // Any other key, like menu and back, stops the alert with code 0 and is consumed.
        default:
            // アラーム停止
            stopAlarm(0);
            break;
        }

        AppLog.log(Log.DEBUG,"");

        return handled;
    }
}

/*
 * Holds process-wide helpers: a static application context saved in onCreate, a lazily built
 * database helper and a partial wake lock. getInstance creates an instance on its first call and
 * returns the same one afterwards. acquireWakeLock and getStorage both read the static context, so
 * they need onCreate to have run first.
 */
package com.ixvano.android.bousaikunren;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * アプリ内での"画面に関係しない処理をする機能"をサポートするクラス
 */
public class ApplicationModel extends Application {

    /**
     * アプリケーションコンテキスト
     */
    private static Context appContext;

    /**
     * データベースヘルパ
     */
    private KunrenDatabaseHelper storage = null;

    /**
     * ApplicationModel用WakeLock
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * このクラスの唯一のインスタンス
     */
    private static ApplicationModel instance = null;

    /**
     * このクラスの唯一のインスタンスを取得します。
     *
     * @return このクラスの唯一のインスタンス。
     */
    public static ApplicationModel getInstance() {
        if (instance == null) {
            instance = new ApplicationModel();
        }
        return instance;
    }

    /**
     * WakeLockを取得。
     */
    public void acquireWakeLock() {
        AppLog.log(Log.VERBOSE,"");
        // The lock object is created once and then reused. Each acquire carries a 3000 ms timeout,
        // so the lock lapses on its own after three seconds even if releaseWakeLock is never
        // called.
        if (wakeLock == null) {
            AppLog.log(Log.INFO,"Create newWakeLock.");
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "disableLock");
        }
        wakeLock.acquire(3000);
        AppLog.log(Log.DEBUG,"");
    }

    public KunrenDatabaseHelper getStorage() {
        if(storage == null) {
            // From API 24 the database helper is built on device-protected storage, which can be
            // read before the user first unlocks the device after boot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The helper is built only on the first call, and every later call returns the
                // same object.
                storage = new KunrenDatabaseHelper(appContext.createDeviceProtectedStorageContext());
            } else {
                storage = new KunrenDatabaseHelper(appContext);
            }
        }
        return storage;
    }

    /**
     * WakeLockを解放。
     */
    public void releaseWakeLock() {
        AppLog.log(Log.VERBOSE,"");
        if (wakeLock != null) {
            AppLog.log(Log.INFO,"Execute wakeLock release.");
            // If release throws, the exception is logged and the field keeps the old lock, so the
            // next acquireWakeLock reuses it instead of creating a new one.
            try {
                wakeLock.release();
                wakeLock = null;
            }catch(Exception e) {
                AppLog.logThrowable(10, "", e);
            }
        }
        AppLog.log(Log.DEBUG,"");
    }

    /**
     * インスタンス生成時に呼び出されます。
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(Log.VERBOSE,"");

        /**
         * アプリケーションコンテキストを取得。
         */
        appContext = getApplicationContext();

        AppLog.log(Log.DEBUG,"");
    }
}

package com.ixvano.android.bousaikunren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 権限の確認を行うチェッカークラスです。
 */
public class PermissionChecker {

    /**
     * 権限:パーミッション状態を取得します。
     * @param context コンテキスト
     * @param permission パーミッション
     * @return パーミッション状態 許可されている場合は PackageManager.PERMISSION_GRANTED
     */
    private static int checkPermission(Context context, String permission) {

        AppLog.log(Log.VERBOSE, "");

        // Starts as denied, so any exception from the check also reports denied. The result is
        // only ever GRANTED or DENIED.
        int permissionStatus = PackageManager.PERMISSION_DENIED;
        try {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
        }

        AppLog.log(Log.DEBUG, "");

        return permissionStatus;
    }

    /**
     * カメラパーミッション状態を確認します。
     * @param context コンテキスト
     * @return パーミッション状態 許可されている場合は PackageManager.PERMISSION_GRANTED
     */
    public static int checkCameraPermission(Context context) {

        // Returns the same two values as checkPermission.
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Phone Stateのパーミッション状態を確認します。
     * @param context コンテキスト
     * @return パーミッション状態 許可されている場合は PackageManager.PERMISSION_GRANTED
     */
    public static int checkPhoneStatePermission(Context context) {

        return checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }
}

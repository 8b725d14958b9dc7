package com.ixvano.android.bousaikunren;

import java.util.EventListener;

/**
 * Receives button presses from PermissionDeniedDialog. type is the value given to newInstance.
 */
public interface PermissionDialogListener extends EventListener {

    /**
     * 設定画面への遷移を受けた時にコールされます。
     *
     * @param type ダイアログの種別
     */
    public void onSettingsRequested(int type);

    /**
     * ダイアログのネガティブボタンが押されたときに呼び出されます。
     * @param type ダイアログの種別
     */
    public void onDialogCancelled(int type);
}

/*
 * Callback that MessageDialogFragment calls when its OK button is pressed.
 */
package com.ixvano.android.bousaikunren;

import java.util.EventListener;

public interface ConfirmListener extends EventListener {
    public void onConfirm();
}

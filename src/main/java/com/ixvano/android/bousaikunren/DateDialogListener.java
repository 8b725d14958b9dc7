/*
 * Callbacks for KunrenDateDialogFragment's OK and Cancel buttons.
 */
package com.ixvano.android.bousaikunren;

import java.util.EventListener;

public interface DateDialogListener extends EventListener {
    public void onDateConfirmed(String kunrenDate);
    public void onCancel();
}

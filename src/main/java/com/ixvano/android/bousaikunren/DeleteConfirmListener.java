/*
 * Callback that DeleteConfirmDialog invokes when the user confirms deletion with OK.
 */
package com.ixvano.android.bousaikunren;

import java.util.EventListener;

public interface DeleteConfirmListener extends EventListener {
    public void onDeleteConfirmed();
}

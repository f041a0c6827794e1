/*
 * Dismiss listener that clears a shared AppUtils dialog reference only while it still points at
 * the dialog being dismissed, so a newer dialog already stored there is kept.
 */
package app.listeners;

import android.content.DialogInterface;

import app.util2.AppUtils;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final int mode;

    public DismissClearListener(int mode) { this.mode = mode; }

    public final void onDismiss(DialogInterface dlg) {
        // Mode 0 clears only noticeDialog; every other mode clears dialog and dialogOwner as a
        // pair.
        switch(mode) {
        case 0:
            if(AppUtils.noticeDialog == dlg) AppUtils.noticeDialog = null;
            break;
        default:
            // Locks on AppUtils.class so dialog and dialogOwner are checked and cleared
            // together.
            synchronized(AppUtils.class) {
                if(AppUtils.dialog == dlg) {
                    AppUtils.dialog = null;
                    AppUtils.dialogOwner = null;
                }
            }
        }
    }
}

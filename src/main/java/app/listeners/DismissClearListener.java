package app.listeners;

import android.content.DialogInterface;

import app.net.AppUtils;
import app.util2.UiUtils;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final int mode;

    public DismissClearListener(int mode) { this.mode = mode; }

    public final void onDismiss(DialogInterface dlg) {
        switch(mode) {
        case 0:
            // Clears the global only if it still points at this dialog, so a newer dialog's
            // reference survives.
            if(AppUtils.menuDialog == dlg) AppUtils.menuDialog = null;
            break;
        default:
            // Locks on UiUtils.class so currentDialog and currentOwner are checked and cleared
            // together.
            synchronized(UiUtils.class) {
                if(UiUtils.currentDialog == dlg) {
                    UiUtils.currentDialog = null;
                    UiUtils.currentOwner = null;
                }
            }
        }
    }
}

/*
 * Cancel listener that runs the given NoticeTask when the dialog is cancelled, as by back or an
 * outside touch, rather than on every dismiss.
 */
package app.listeners;

import android.content.DialogInterface;

public final class RunOnCancelListener implements DialogInterface.OnCancelListener {
    public final Runnable action;

    public RunOnCancelListener(NoticeTask action) {
        this.action = action;
    }

    public final void onCancel(DialogInterface dlg) {
        action.run();
    }
}

/*
 * Show listener that runs the given UiUpdateTask each time the dialog is shown.
 */
package app.listeners;

import android.content.DialogInterface;

public final class RunOnShowListener implements DialogInterface.OnShowListener {
    public final Runnable action;

    public RunOnShowListener(UiUpdateTask action) {
        this.action = action;
    }

    public final void onShow(DialogInterface dialog) {
        action.run();
    }
}

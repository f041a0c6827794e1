/*
 * Dismiss hook for dialogs tracked in the shared AppUtils.dialog slot. It clears that slot only
 * while the slot still points at this listener's dialog, so a newer dialog stored there in the
 * meantime stays in place. When asked, it also sets the activity back to the orientation captured
 * at construction.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.util2.AppUtils;

/**
 * Dialog dismiss cleanup: clears AppUtils.dialog if it is this dialog and, when asked,
 * restores the activity's requested orientation.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Dialog dialog;
    public final boolean restoreOrientation;
    public final Activity activity;
    public final int orientation;
    public DialogDismissListener(Dialog dialog, boolean restoreOrientation, Activity activity, int orientation) {
        this.dialog = dialog;
        this.restoreOrientation = restoreOrientation;
        this.activity = activity;
        this.orientation = orientation;
    }
    public void onDismiss(DialogInterface di) {
        if (AppUtils.dialog == dialog) AppUtils.dialog = null;
        // Nothing is set on a missing or finishing activity, and errors from
        // setRequestedOrientation are swallowed.
        if (restoreOrientation
                && activity != null && !activity.isFinishing()) {
            try { activity.setRequestedOrientation(orientation); } catch (Throwable ignore) {}
        }
    }
}

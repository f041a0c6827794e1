/*
 * A click handler that dismisses the dialog given to its constructor. onClick switches on mode,
 * and case 0, case 1 and the default branch each call dismiss and nothing else.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

/**
 * Every mode dismisses the dialog, so the mode value does not change behavior.
 */
public final class DismissOnClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DismissOnClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}

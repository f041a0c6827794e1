package app.listeners;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener for a dialog button — dismisses and runs a callback.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public final Task callback;

    public final int kind;

    /** @param dialog dialog dismissed on click
     * @param callback callback after dismiss, may be null */
    public DismissClickListener(Dialog dialog, Task callback, int kind) {
        this.kind=kind;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // All three kinds behave the same way: dismiss first, then run the callback.
        switch (kind) {
            case 0:
                // The callback always runs with the dialog already closed. A null callback only
                // dismisses.
                dialog.dismiss();
                if (callback!= null) callback.run();
                break;
            case 1:
                dialog.dismiss();
                if (callback!= null) callback.run();
                break;
            default:
                dialog.dismiss();
                if (callback!= null) callback.run();
                break;
        }
    }
}

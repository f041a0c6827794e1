package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * On key listener — dismisses the dialog when back is pressed.
 */
public final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    public final Dialog dialog;

    public final Task onDismiss;

    /** @param dialog dialog dismissed on back */
    public DialogBackKeyListener(Dialog dialog) {
        this.dialog = dialog;
        // This constructor never sets a callback, so back only dismisses.
        this.onDismiss = null;
    }

   
    @Override
    public boolean onKey(DialogInterface d, int key, KeyEvent event) {
        // Only act on the DOWN event so back isn't handled twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        // Back dismisses the dialog and runs the callback.
        if (key == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            if (onDismiss != null)
                onDismiss.run();
            // Returning true consumes the back key, so the dialog's own cancel handling does not
            // also run.
            return true;
        }
        return false;
    }

}

/*
 * Key filter for a dialog. onKey looks only at ACTION_DOWN events; when the key code is in the set
 * chosen by mode, it dismisses the stored dialog and returns true so the dialog's own key handling
 * does not run. Every other event returns false and passes through, including the ACTION_UP of a
 * matching key.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** Dismisses the dialog on BACK (mode 0) or on BACK/MENU (other modes) and consumes that key. */
public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final int mode;

    public final Dialog dialog;

    /**
     * A mode of 0 reacts to BACK alone; any other value, such as 1 or 7, reacts to BACK and MENU.
     */
    public BackKeyListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // This dismisses the dialog given to the constructor, not the DialogInterface
                    // passed to onKey.
                    this.dialog.dismiss();
                    return true;
                }
                return false;
            case 1:
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
                    this.dialog.dismiss();
                    return true;
                }
                return false;
            default:
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
                    this.dialog.dismiss();
                    return true;
                }
                return false;
        }
    }
}

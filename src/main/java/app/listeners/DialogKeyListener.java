package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {


    public DialogKeyListener(MainPanel owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN reaches the panel. Other actions return false, so the dialog's
        // default handling runs.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        return this.owner.handleKey(keyCode);
    }

    public final MainPanel owner;
}

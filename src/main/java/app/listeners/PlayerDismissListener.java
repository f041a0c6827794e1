package app.listeners;

import android.content.DialogInterface;

import com.galnotor.live.ui.PlayerActivity;

public final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    public final PlayerActivity activity;
    public PlayerDismissListener(PlayerActivity activity) { this.activity = activity; }
    /**
     * Any dismissal of the attached dialog sets the activity's trackDialog to null.
     */
    public final void onDismiss(DialogInterface dlg) { activity.trackDialog = null; }
}

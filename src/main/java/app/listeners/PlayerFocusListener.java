package app.listeners;

import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

/** Focus callbacks of the player panel; both focus gain and loss trigger a refresh. */
public final class PlayerFocusListener implements View.OnFocusChangeListener {

    public final int mode;
    public final PlayerActivity activity;

    public PlayerFocusListener(PlayerActivity a, int mode) {
        this.mode = mode;
        this.activity = a;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Mode 0 refreshes only the selection. Other modes also refresh the detail, and hasFocus
        // is never read.
        switch (mode) {
            case 0: activity.refreshCategoryRows(); break;
            default: activity.refreshCategoryRows(); activity.refreshChannelRows(); break;
        }
    }

}

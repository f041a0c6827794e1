/*
 * Cleans up after the settings dialog closes. It clears the global dialog references if they still
 * point at this dialog and stops QR polling and the pending scroll task. On a PlayerActivity, it
 * applies settings when flags[0] is set and brings back the EPG bar.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ScrollView;

import app.util2.AppUtils;
import com.hd.zhibo.R;
import com.galnotor.live.ui.PlayerActivity;
import app.config.Channel;

public final class SettingsDismissListener implements DialogInterface.OnDismissListener {

    public final Dialog dialog;
    public final MainPanel owner;
    public final Activity activity;
    public final boolean[] flags;


    public SettingsDismissListener(Dialog dialog, MainPanel owner, Activity activity, boolean[] flags) {
        this.dialog = dialog;
        this.owner = owner;
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The globals are cleared only while they still refer to this dialog, so a dialog opened
        // in the meantime keeps its reference.
        if (AppUtils.currentDialog == this.dialog) {
            AppUtils.currentDialog = null;
            AppUtils.gridPanel = null;
        }

        this.owner.qrStopped = true;
        this.owner.qrPolling = false;

        ScrollView sv  = this.owner.rootView.findViewById(R.id.settings_scroll);
        if (sv != null && this.owner.scrollTask != null) {
            sv.removeCallbacks(this.owner.scrollTask);
        }

        if (this.activity instanceof PlayerActivity) {
            PlayerActivity pla = (PlayerActivity) this.activity;
            // onSettingsApplied runs only when flags[0] is true at dismissal. An untouched dialog
            // leaves playback settings as they were.
            if (this.flags[0]) {
                pla.onSettingsApplied();
            }

            // The EPG bar comes back only when neither the sidebar nor another dialog covers
            // playback.
            if (!pla.isSidebarShown() && !AppUtils.isDialogShowing()) {
                Channel ch = pla.currentChannel;
                if (ch != null) {
                    pla.showEpg(ch);
                }
            }
        }
    }

}

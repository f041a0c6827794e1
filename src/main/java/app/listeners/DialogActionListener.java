/*
 * Click handler chosen by mode: it either closes a dialog and moves on to a settings screen, or
 * opens a web link. Which constructor is used decides what payload holds. The Dialog constructor
 * stores the dialog and takes mode from the caller. The AboutActivity constructor fixes mode at 2
 * and stores the URL string, which the default branch casts back.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.SetupActivity;

import app.util2.AppUtils;

public final class DialogActionListener implements View.OnClickListener {
    public final int mode;
    public final Object payload;
    public final Activity activity;

    /**
     * Callers pass 0 or 1 here. The default branch expects a String payload and an AboutActivity,
     * and only the second constructor supplies both.
     */
    public DialogActionListener(Dialog dialog, Activity activity, int mode) {
        this.mode = mode;
        this.payload = dialog;
        this.activity = activity;
    }

    /** mode 2: opens webUrl in an external app; payload is the URL. */
    public DialogActionListener(AboutActivity activity, String webUrl) {
        this.mode = 2;
        this.activity = activity;
        this.payload = webUrl;
    }

    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // 去填写 → 关对话框 + 跳「设置」区。
                ((Dialog) payload).dismiss();
                AppUtils.openSettings(activity, "settings");
                break;
            case 1:
                // 去设置 → 关对话框 + 打开 SetupActivity。
                ((Dialog) payload).dismiss();
                activity.startActivity(new Intent(activity, SetupActivity.class));
                break;
            default:
                // Open the URL with ACTION_VIEW; failures are ignored.
                try {
                    ((AboutActivity) activity).startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse((String) payload)));
                } catch (Throwable t) { /* best-effort */ }
                break;
        }
    }
}

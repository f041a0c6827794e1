/*
 * Dialog key listener that reacts only to the back key. Other keys return false and are left to
 * the dialog's own handling.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

// 返回键监听：dismissOnBack 为真时关闭 Dialog 并执行 action，否则只消化返回键
public final class DismissOnBackListener implements DialogInterface.OnKeyListener {
    public final boolean dismissOnBack;
    public final Dialog dialog;
    public final Task action;

    public DismissOnBackListener(boolean dismissOnBack, Dialog dialog, Task handler) {
        this.dismissOnBack = dismissOnBack;
        this.dialog = dialog;
        this.action = handler;
    }

    public final boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so one press acts once and the matching up event falls
        // through.
        if(event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if(keyCode != KeyEvent.KEYCODE_BACK) return false;
        if(!dismissOnBack) return true;  // 保持弹层，仅消化事件
        // 关闭弹层并执行动作
        dialog.dismiss();
        if(action != null) action.run();
        return true;
    }
}

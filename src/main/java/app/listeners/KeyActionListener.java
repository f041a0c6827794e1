/*
 * Dialog key listener whose behavior is fixed by kind at construction. Both branches act only on
 * ACTION_DOWN. They return true when they consume the key and false otherwise, leaving the key to
 * the dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.galnotor.live.ui.SplashActivity;

// 按 kind 分支的按键监听：
//   0 = 确定/回车/返回键按下时执行 target（Runnable）
//   其余 = 返回键按下时给 target（SplashActivity）置退出标记并 finishAffinity
public final class KeyActionListener implements DialogInterface.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch(kind) {
        case 0:
            // Kind 0 treats back like confirm: center, enter and back all run target, so backing
            // out does the same as accepting. Target must be a Runnable.
            if(event.getAction() == KeyEvent.ACTION_DOWN
                    && (
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_BACK)) {
                ((Runnable) target).run();
                return true;
            }
            return false;
        default:
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                // Target must be a SplashActivity, or this cast throws.
                SplashActivity splash = (SplashActivity) target;
                // The flag is set before finishAffinity closes this activity and those below it in
                // the same task.
                splash.exitRequested = true;
                splash.finishAffinity();
                return true;
            }
            return false;
        }
    }
}

/*
 * Shows a short toast, calling it directly on the main thread and otherwise posting a UiTask2 to
 * the main-looper handler.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.listeners.UiTask2;

/**
 * 统一的 Toast 入口：主线程直接显示，其它线程 post 到主 Looper。
 */
public abstract class ToastUtil
{
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context ctx, CharSequence msg)
    {
        // Null or empty input shows nothing.
        if (ctx == null || msg == null || msg.length() == 0) return;
        // 主线程直接 Toast；其它线程 post 到主线程
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            try {
                // Failures here are ignored, so a toast never interrupts the caller.
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {}
        } else {
            mainHandler.post(new UiTask2(ctx, msg));
        }
    }
}

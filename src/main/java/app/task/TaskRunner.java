package app.task;

import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.listeners.EpgLoadTask;
import app.util2.AppUtils;

/**
 * Small posted jobs. 1: run the EPG task again on its own thread; 2: show the soft keyboard for an
 * EditText;
 * 6: keep the main looper running after an exception on the main thread, which is logged as a
 * crash.
 */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object arg;

    public TaskRunner(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                new Thread((EpgLoadTask) arg, "ms-epg-retry").start();
                break;
            case 2: {
                EditText edit = (EditText) arg;
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            default: {
                // Runs on the main thread: a crash there is logged and the looper runs on, so the
                // app keeps going instead of freezing.
                final Context context = (Context) arg;
                Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> {
                    Throwable t = error;
                    while (true) {
                        AppUtils.handleUncaught(context, thread, t, "main loop");
                        try {
                            Looper.loop();
                            return;
                        } catch (Throwable next) {
                            t = next;
                        }
                    }
                });
            }
        }
    }
}

package app.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import app.listeners.ImageLoadTask2;
import app.util2.AppUtils;

/**
 * Kind 1: uploads the crash logs (off the UI thread). Kind 2: hands a loaded image to its view
 * on the main thread, if the view still waits for that URL.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final String url;
    public final Object extra;

    public BackgroundTask(Context context, String url, String secret, int kind) {
        this.kind = kind;
        this.owner = context;
        this.url = url;
        this.extra = secret;
    }

    public BackgroundTask(ImageLoadTask2 task, String url, Bitmap bitmap) {
        this.kind = 2;
        this.owner = task;
        this.url = url;
        this.extra = bitmap;
    }

    @Override
    public void run() {
        if (kind == 1) {
            AppUtils.uploadCrashes((Context) owner, url, (String) extra);
            return;
        }
        ImageLoadTask2 task = (ImageLoadTask2) owner;
        if (task.third != null && url.equals(task.third.getTag())) {
            task.third.setImageBitmap((Bitmap) extra);
        }
    }
}

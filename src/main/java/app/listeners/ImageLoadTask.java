package app.listeners;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.util2.QrCodeRenderer;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.user.LanInputService;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable that either renders a QR code and posts the bitmap back to the
 * UI, or dispatches a LAN remote key and signals a latch when done.
 */
public final class ImageLoadTask implements Runnable {
    // QR text to render, or the result slot for the key dispatch.
    public final Serializable source;

    // The image view to fill, or the LAN input service.
    public final Object target;

    // 0 = QR code, 1 = LAN remote key event.
    public final int kind;

    // The activity showing the QR, or the latch to count down.
    public final Object context;

    // QR output size, or the key code to dispatch.
    public final int size;

    /**
     * Renders the QR code off the main thread and shows it in the target
     * view; the view is hidden if rendering yields no bitmap.
     *
     * @param ctx the activity showing the QR
     * @param size the QR output size
     * @param tgt the view to fill
     */
    public ImageLoadTask(AboutActivity ctx, int size, ImageView tgt) {
        kind = 0;
        context = ctx;
        // The QR content is fixed here. ActionClickListener case 1 also opens it as a URL.
        source = "https://t.me/examplechannel";
        this.size = size;
        target = tgt;
    }

    /** @param result slot the dispatch result is written to
     * @param condition service that handles the key
     * @param keyCode key code to dispatch
     * @param latch latch counted down when done */
    public ImageLoadTask(boolean[] result, LanInputService condition,
            int keyCode, CountDownLatch latch) {
        kind = 1; source = result; target = condition; this.size = keyCode; context = latch;
    }

    @Override
    public void run() {
        switch (kind){
            case 0:
                // Rendering runs on this task's thread, and only the posted UiUpdateTask touches
                // the view. A null bitmap hides the view.
                Bitmap b = QrCodeRenderer.render(size, (String) source);
                // Deliver the result back to the UI thread (the QR image view lives there).
                AboutActivity a = (AboutActivity) context;
                // runOnUiThread runs at once when already on the main thread and posts otherwise.
                a.runOnUiThread(new UiUpdateTask(this, b, 0));
                break;
            default:
                try {
                    // Dispatch the key, then store the result in the shared slot.
                    boolean[] slot = (boolean[]) source;
                    boolean handled = ((LanInputService) target).handleKeyCode(size);
                    // slot[0] is written before countDown, so a thread returning from await() sees
                    // it. If handleKeyCode throws, slot[0] keeps its previous value.
                    slot[0] = handled;
                } finally {
                    // Release the waiting thread even if the dispatch threw.
                    ((CountDownLatch) context).countDown();
                }
                break;
        }
    }
}

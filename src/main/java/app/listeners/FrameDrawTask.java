package app.listeners;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnotor.live.ui.PlayerActivity;

/**
 * Runnable that hands a bitmap to the player activity for drawing on the
 * main thread.
 */
public final class FrameDrawTask implements Runnable {
    // Activity rendering the frame, with the bitmap, its rect, and two dimensions.
    public final PlayerActivity activity;

    public final Bitmap frame;

    public final Rect bounds;

    public final int width;

    public final int height;

    /**
     * Draws a bitmap through the player activity on the UI thread.
     *
     * @param a the player activity
     * @param b the frame bitmap
     * @param r rect passed along with the bitmap
     * @param w width
     * @param h height
     */
    public FrameDrawTask(PlayerActivity a, Bitmap b, Rect r, int w, int h) {
        // The bitmap is held by reference, so recycling it before run turns the draw into a no-op.
        this.activity = a;
        this.frame = b;
        this.bounds = r;
        this.width = w;
        this.height = h;
    }

    @Override
    public void run() {
        // Skip drawing if the target view has already gone away.
        if (activity.subtitleBitmapOverlay == null) {
            return;
        }
        // Skip drawing a bitmap that was already recycled.
        if (frame.isRecycled()) {
            return;
        }
        activity.showSubtitleBitmap(frame, bounds, width, height);
    }
}

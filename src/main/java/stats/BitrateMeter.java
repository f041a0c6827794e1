package stats;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

/**
 * The stream's bitrate, measured on the bytes that the player's data sources move: bits per second
 * over the last window of at least two seconds.
 */
public final class BitrateMeter implements TransferListener {
    private static BitrateMeter instance;

    public long bitrateBps;
    private long windowBytes;
    private long windowStartMs;

    public static synchronized BitrateMeter getInstance(Context context) {
        if (instance == null) instance = new BitrateMeter();
        return instance;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        long now = SystemClock.elapsedRealtime();
        if (windowStartMs == 0L) windowStartMs = now;
        windowBytes += bytes;
        if (now - windowStartMs >= 2000L) {
            bitrateBps = windowBytes * 8000L / (now - windowStartMs);
            windowBytes = 0L;
            windowStartMs = now;
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }
}

package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnotor.live.App;

/**
 * Broadcast receiver registered in code. Kind 3: a connectivity change runs App.startupTask off
 * the main thread.
 */
public final class AppReceiver extends BroadcastReceiver {
    public final int kind;
    public final App app;

    public AppReceiver(int kind, App app) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 3 && !isInitialStickyBroadcast()) {
            new Thread(app.startupTask, "net-change").start();
        }
    }
}

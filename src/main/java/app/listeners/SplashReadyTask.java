package app.listeners;

import com.galnotor.live.ui.SplashActivity;

/** Continuation on the UI thread after the splash load finished or gave up. */
public final class SplashReadyTask implements Runnable {

    public final int kind;
    public final ChannelLoadTask parent;

    public SplashReadyTask(ChannelLoadTask parent, int kind) {
        this.kind = kind;
        this.parent = parent;
    }

    @Override
    public void run() {
        // Success (kind 0) and the fallback after failed attempts (kind 1) continue the same way.
        switch (kind) {
            case 0: SplashActivity.applyServerConfig(parent.activity); break;
            default: SplashActivity.applyServerConfig(parent.activity); break;
        }
    }

}

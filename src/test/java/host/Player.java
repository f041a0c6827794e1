package host;

import android.content.Context;
import android.content.Intent;

import catalog.CatalogServer;

import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The way in to the player as the app goes: splash, catalog from the stand-in, hand-off. */
public final class Player {
    public final CatalogServer server;
    public final ActivityController<PlayerActivity> controller;
    public final PlayerActivity activity;

    public Player(App app) throws Exception {
        this(app, Host.catalog(app));
    }

    public Player(App app, CatalogServer server) throws Exception {
        Host.registerDecoders();
        this.server = server;
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash gets up to 15 seconds of wall-clock time while the main looper steps; a
        // splash that never finishes fails the test.
        if (!Steps.until(15000, splash::isFinishing)) throw new AssertionError("splash did not hand off");
        Intent next = Steps.nextStarted(splash);
        controller = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        activity = controller.get();
    }

    /** Waits for the first frame of the playing channel. */
    public boolean playing(long ms) {
        return Steps.until(ms, () -> activity.playbackStarted);
    }

    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }
}

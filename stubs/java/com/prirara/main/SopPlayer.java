// Stand-in for the SopCast P2P engine (native, not served by any registry). Like the engine,
// setURL() answers through PlayerControl with the local URL that the stream is to be served on; no
// peers and no engine are here, so nothing serves that URL: the player's error there moves the
// screen on to the channel's next line.
package com.prirara.main;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;

public final class SopPlayer {
    private static SopPlayer instance;
    private final PlayerControl control;
    private String url;

    private SopPlayer(PlayerControl control) {
        this.control = control;
    }

    public static synchronized SopPlayer get(PlayerControl control) {
        if (instance == null || instance.control != control) instance = new SopPlayer(control);
        return instance;
    }

    public void setURL(String url) {
        this.url = url;
        String local;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            local = "http://127.0.0.1:" + s.getLocalPort() + "/sop";
        } catch (java.io.IOException e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (url.equals(this.url)) control.onSopUrlChanged(local);
        });
    }

    public void stop() {
        url = null;
    }

    /** Stops the engine; it is then closed, so the screen may exit. */
    public static synchronized boolean close() {
        if (instance != null) instance.stop();
        instance = null;
        return true;
    }
}

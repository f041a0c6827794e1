// Stand-in for Nagasoft's VJMS P2P player SDK, a native engine that cannot run here. Like the engine,
// start() answers through UrlChanged with the local URL that the stream is to be served on; no peers
// and no engine are here, so nothing serves that URL: the player's error there moves the screen on
// to the channel's next line.
package com.nagasoft.player;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;

public class VJPlayer {
    private final UrlChanged callback;
    private String url;

    public VJPlayer(UrlChanged callback) {
        this.callback = callback;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public boolean start() {
        String local;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            local = "http://127.0.0.1:" + s.getLocalPort() + "/vjms";
        } catch (java.io.IOException e) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (url != null) callback.onUrlChanged(local);
        });
        return true;
    }

    public void stop() {
        url = null;
    }

    public void _release() {
        stop();
    }
}

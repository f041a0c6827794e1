// Stand-in for Nagasoft's VJMS P2P player SDK, a native engine that cannot run here: start()
// reports failure and no local URL ever comes, so the screen's time-out moves to the next source.
package com.nagasoft.player;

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
        return false;
    }

    public void stop() {
        url = null;
    }

    public void _release() {
        stop();
    }
}

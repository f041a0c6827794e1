// Stand-in for the callback of Nagasoft's VJMS P2P player SDK (native, not served by any registry).
package com.nagasoft.player;

public interface UrlChanged {
    /** Gives the local URL that the P2P engine serves the stream on. */
    void onUrlChanged(String url);
}

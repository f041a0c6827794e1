package com.prirara.main;

/**
 * The video view as the P2P engines call back: the local URL to play.
 */
public interface PlayerControl {
    void onSopUrlChanged(String url);
}

package com.prirara.main;

/**
 * Told by the video view when it is ready to play, so the screen loads its channels.
 */
public interface PlayerStateListener {
    void loading();
}

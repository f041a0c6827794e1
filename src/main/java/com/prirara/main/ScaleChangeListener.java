package com.prirara.main;

/**
 * Told when the picture's scale mode changes on the video view.
 */
public interface ScaleChangeListener {
    void changeScale(int mode);
}

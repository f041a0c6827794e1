/*
 * Immutable description of one player track; a null language or info becomes empty, and any other
 * value is trimmed.
 */
package com.galnotor.live.player;

public final class PlayerTrack {

    public final int type;
    public final int index;
    public final String language;
    public final String info;

    public PlayerTrack(int index, int type, String language, String info) {
        this.index = index;
        this.type = type;
        this.language = language == null ? "" : language.trim();
        this.info = info == null ? "" : info.trim();
    }
}

// Stand-in for the SopCast P2P engine (native, not served by any registry): sop:// lines cannot
// play here, so no local URL comes back and the screen's time-out moves to the next source.
package com.prirara.main;

public final class SopPlayer {
    private static SopPlayer instance;
    private final PlayerControl control;

    private SopPlayer(PlayerControl control) {
        this.control = control;
    }

    public static synchronized SopPlayer get(PlayerControl control) {
        if (instance == null || instance.control != control) instance = new SopPlayer(control);
        return instance;
    }

    public void setURL(String url) {
    }

    public void stop() {
    }

    /** Nothing runs, so the engine is always closed. */
    public static boolean close() {
        instance = null;
        return true;
    }
}

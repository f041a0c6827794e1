/*
 * Classifies a media URL as catchup, timeshift, VOD, short video or none, from substrings of the
 * URL and from the server duration.
 */
package com.galnotor.live.player;

import android.text.TextUtils;

/**
 * Kind of a pushed media URL.
 */
public final class PushMediaKind {
    public static final int NONE = 0;
    public static final int CATCHUP = 1;
    public static final int SHIFT = 2;
    public static final int VOD = 3;
    public static final int VIDEO = 4;

    /** duration &gt; 0 и не длиннее — короткий ролик (VIDEO), отдельно от полного VOD. */
    static final long VIDEO_MAX_MS = 10L * 60L * 1000L;

    private PushMediaKind() {}

    /**
     * Same as the four-argument form with portalVod false.
     */
    public static int classify(String url, boolean requestMulticastUdp, long serverDurationMs) {
        return classify(url, requestMulticastUdp, serverDurationMs, false);
    }

    public static int classify(
            String url, boolean requestMulticastUdp, long serverDurationMs, boolean portalVod) {
        // URL markers take priority over every other input, so a catchup or timeshift URL keeps
        // that kind even as portal VOD.
        if (looksCatchup(url)) return CATCHUP;
        if (looksTimeshift(url)) return SHIFT;

        // Portal VOD is never NONE. For example, 300 000 ms gives VIDEO, while 0 or 900 000 ms
        // gives VOD.
        if (portalVod) {
            if (serverDurationMs > 0 && serverDurationMs <= VIDEO_MAX_MS) return VIDEO;
            return VOD;
        }

        // Live URLs and multicast UDP requests are NONE whatever the duration.
        if (Media3Sources.isLiveUrl(url) || requestMulticastUdp) return NONE;

        // Короткий serverDurationMs — клип, не live.
        if (serverDurationMs <= 0) return NONE;
        // The duration is positive here: up to 600 000 ms inclusive gives VIDEO, and anything
        // longer gives VOD.
        if (serverDurationMs > 0 && serverDurationMs <= VIDEO_MAX_MS) return VIDEO;
        return VOD;
    }

    public static boolean looksCatchup(String url) {
        if (TextUtils.isEmpty(url)) return false;
        // Matching ignores case because the URL is lowered first.
        String s = url.toLowerCase();
        return s.contains("catchup") || s.contains("tvback") || s.contains("huikan")
                || s.contains("mode=catchup");
    }

    public static boolean looksTimeshift(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String s = url.toLowerCase();
        return s.contains("timeshift") || s.contains("time-shift") || s.contains("time_shift")
                || s.contains("mode=timeshift");
    }

}

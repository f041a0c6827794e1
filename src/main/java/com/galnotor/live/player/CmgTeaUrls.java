package com.galnotor.live.player;

/**
 * A line may end in the fragment "#ysp-tea" to say that its stream is TEA-encrypted; the player
 * gets the URL without it and the data source gets the flag.
 */
public final class CmgTeaUrls {
    public static final String MARKER = "#ysp-tea";

    public static boolean hasYspTea(String url) {
        return url != null && url.endsWith(MARKER);
    }

    public static String stripYspTea(String url) {
        return hasYspTea(url) ? url.substring(0, url.length() - MARKER.length()) : url;
    }
}

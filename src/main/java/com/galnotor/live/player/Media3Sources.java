package com.galnotor.live.player;

import app.net.AppUtils;
import app.plugin.PluginManager;
import app.util2.PlayLog;

import android.net.Uri;
import android.text.TextUtils;

import c.b0_2;
import c.c0_2;
import c.d0_2;
import c.e0_2;
import c.g0_2;
import c.j0_2;
import c.m0_2;
import c.z_2;

import j.r_2;

import java.util.Collections;
import java.util.List;

import q.i0_2;
import q.w_2;

import u0.f0_2;
import u0.h0_2;
import u0.z0_2;

import w.m_2;
import w.s_2;

/** Builds ExoPlayer MediaSources for the supported live/VOD transports. */
public final class Media3Sources {

    private static s_2 extractors() {
        // Extractor set with flag b switched on before it is finalised.
        m_2 ext = new m_2();
        synchronized (ext) { ext.b = 1; }
        ext.b();
        return ext;
    }

    /** MediaItem for the uri; live items get a 500 ms target offset and up to 1.02x playback speed. */
    private static j0_2 item(Uri uri, boolean live) {
        z_2 mediaSourceFactory = new z_2();
        f0_2 liveConfiguration = h0_2.c;
        z0_2 emptyKeys = z0_2.f;
        List playlistStreamKeys = Collections.emptyList();
        z0_2 customCacheKey = z0_2.f;
        c0_2 loadErrorHandlingPolicyBuilder = new c0_2();
        g0_2 requestMetadata = g0_2.d;
        // Non-live items keep the default builder, with no target offset and no speed change.
        if (live) {
            c0_2 liveBuilder = new c0_2();
            liveBuilder.a = 500L;
            liveBuilder.e = 1.02F;
            d0_2 liveConfig = new d0_2(liveBuilder);
            loadErrorHandlingPolicyBuilder = new c0_2(liveConfig);
        }
        j0_2 mediaItem = new j0_2(
                "",
                new b0_2(mediaSourceFactory),
                uri != null ? new e0_2(uri, playlistStreamKeys, customCacheKey, -9223372036854775807L) : null,
                new d0_2(loadErrorHandlingPolicyBuilder),
                m0_2.H,
                requestMetadata);
        return mediaItem;
    }

    /**
     * Route a URL through the loaded plugin (if any). Loopback URLs are left alone. All errors are
     * swallowed so a plugin failure falls back to the raw URL.
     */
    private static String pluginResolve(String url) {
        // Null and empty pass through unchanged; create then turns null into "".
        if (TextUtils.isEmpty(url)) return url;
        if (PluginManager.plugin == null) return url;            // fast path: no plugin
        String lower = url.toLowerCase();
        // Local loopback URLs are never rewritten.
        if (lower.startsWith("http://127.0.0.1") || lower.startsWith("http://localhost")) return url;
        try {
            String out = PluginManager.resolve(0, "", url, null, null, 0L);
            if (!TextUtils.isEmpty(out) && !out.equals(url)) PlayLog.info("Media3Sources plugin rewrote url");
            // An empty plugin result keeps the original URL, and so does any exception.
            return TextUtils.isEmpty(out) ? url : out;
        } catch (Throwable t) {
            return url;
        }
    }

    public static w_2 create(String url) {
        return create(url, 0L);
    }

    public static w_2 create(String url, long startPositionMs) {
        // Plugin rewrite first, then URL cleanup.
        url = normalize(pluginResolve(url));
        // The marker is checked before stripping. The player only sees the stripped URL, and the
        // marker travels on as yspTeaFlags.
        boolean ysp = CmgTeaUrls.hasYspTea(url);
        String dataSourceUrl = CmgTeaUrls.stripYspTea(url);
        Uri uri = Uri.parse(dataSourceUrl);
        // 2 with the marker and 0 without. It is passed together with startPositionMs to
        // FfLiveDataSource.Factory.
        int yspTeaFlags = ysp ? 2 : 0;
        // Live detection uses the stripped URL.
        boolean live = isLiveUrl(dataSourceUrl);
        PlayLog.info("Media3Sources dump " + uri + (live ? " live" : "") + (startPositionMs > 0 ? " start=" + startPositionMs : "") + (ysp ? " ysp-tea" : ""));
        FfLiveDataSource.Factory dataSourceFactory = new FfLiveDataSource.Factory(yspTeaFlags, startPositionMs);
        s_2 extractorsFactory = extractors();
        r_2 loadabilityFactory = new r_2(11, extractorsFactory);
        z_2 mediaSourceFactory = new z_2();
        j0_2 mediaItem = item(uri, live);
        // The item must carry its uri-bound configuration.
        mediaItem.b.getClass();
        mediaItem.b.getClass();
        mediaItem.b.getClass();
        i0_2 mediaSource = new i0_2(mediaItem, dataSourceFactory, loadabilityFactory, mediaSourceFactory, 1048576);
        return mediaSource;
    }

    public static boolean isLiveUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase();
        // Only these schemes count as live. http and https URLs, HLS playlists included, return
        // false and get no live offset or speed.
        if (lower.startsWith("udp:")  || lower.startsWith("rtp:")
         || lower.startsWith("rtsp:") || lower.startsWith("rtmp:") || lower.startsWith("rtmps:")) return true;
        return false;
    }

    /** True for URLs whose path ends in a common video file extension; the query is ignored. */
    public static boolean looksVodFile(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase();
        int q = lower.indexOf('?');
        if (q >= 0) lower = lower.substring(0, q);          // ignore query
        return lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".avi")
                || lower.endsWith(".mov") || lower.endsWith(".m4v") || lower.endsWith(".webm") || lower.endsWith(".flv");
    }

    /** Null-safe URL cleanup; null becomes an empty string. */
    private static String normalize(String url) {
        if (url == null) return "";
        return AppUtils.cleanUrl(url);
    }

    private Media3Sources() {}
}

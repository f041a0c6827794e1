package com.galnotor.live.player;

import app.util2.AppUtils;
import app.plugin.PluginManager;
import com.galnotor.live.plugin.PluginApi;
import app.util2.PlayLog;

import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;

/** Builds ExoPlayer MediaSources for the supported live/VOD transports. */
public final class Media3Sources {

    private static ExtractorsFactory extractors() {
        // TS extractor flag 1 (FLAG_ALLOW_NON_IDR_KEYFRAMES) switched on.
        return new DefaultExtractorsFactory().setTsExtractorFlags(1);
    }

    /** MediaItem for the uri; live items get a 500 ms target offset and up to 1.02x playback speed. */
    private static MediaItem item(Uri uri, boolean live) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        // Non-live items keep the default live configuration, with no target offset and no speed change.
        if (live) {
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(500L).setMaxPlaybackSpeed(1.02F).build());
        }
        return builder.build();
    }

    /**
     * Route a URL through the loaded plugin (if any). Loopback URLs are left alone. All errors are
     * swallowed so a plugin failure falls back to the raw URL.
     */
    private static String pluginResolve(String url) {
        // Null and empty pass through unchanged; create then turns null into "".
        if (TextUtils.isEmpty(url)) return url;
        if (PluginManager.api == null) return url;            // fast path: no plugin
        String lower = url.toLowerCase();
        // Local loopback URLs are never rewritten.
        if (lower.startsWith("http://127.0.0.1") || lower.startsWith("http://localhost")) return url;
        try {
            String out = PluginManager.resolve(PluginApi.ACTION_LIVE, "", url, null, null, 0L);
            if (!TextUtils.isEmpty(out) && !out.equals(url)) PlayLog.info("Media3Sources plugin rewrote url");
            // An empty plugin result keeps the original URL, and so does any exception.
            return TextUtils.isEmpty(out) ? url : out;
        } catch (Throwable t) {
            return url;
        }
    }

    public static MediaSource create(String url) {
        return create(url, 0L);
    }

    public static MediaSource create(String url, long startPositionMs) {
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
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractors())
                .setContinueLoadingCheckIntervalBytes(1048576)
                .createMediaSource(item(uri, live));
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

package app.listeners;

import app.plugin.PluginManager;
import com.galnotor.live.plugin.PluginApi;
import com.galnotor.live.ui.PlayerActivity;

/**
 * Runnable that resolves a channel's timeshift URL off the main thread and
 * posts the result back to the UI, restarting playback on success or
 * showing a toast when timeshifting is unavailable.
 */
public final class StreamUrlResolver implements Runnable {
    public final PlayerActivity activity;
    public final String url;
    public final String channelId;
    public final String epgId;
    public final long positionMs;

    public StreamUrlResolver(PlayerActivity activity, String url, String channelId,
            String epgId, long positionMs) {
        this.activity = activity;
        this.url = url;
        this.channelId = channelId;
        this.epgId = epgId;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        // Isolate plugin failures: fall back to the original URL.
        String finalUrl = url;
        try {
            // A null or empty answer, or any throwable from the plugin, leaves finalUrl equal to
            // url.
            String resolved = PluginManager.resolve(
                    PluginApi.ACTION_TIMESHIFT, channelId, url, epgId, "",
                    positionMs);
            if (resolved != null && resolved.length() > 0) {
                finalUrl = resolved;
            }
        } catch (Throwable ignored) {
        }
        // UiUpdateTask kind 1 compares this against url. Equal means timeshift is unsupported, so
        // any failure above ends in the toast rather than a restart. Post the final result back
        // to the UI.
        activity.handler.post(new UiUpdateTask(this, finalUrl, 1));
    }
}

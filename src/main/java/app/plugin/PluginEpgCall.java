/*
 * A Callable that asks the given PluginApi for one channel's guide, passing the stored base URL
 * and key plus the start of the current day in epoch milliseconds.
 */
package app.plugin;

import com.galnotor.live.plugin.PluginApi;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Asks the plugin for one channel's guide of today.
 */
public final class PluginEpgCall implements Callable {
    public final PluginApi api;
    public final String epgBaseUrl;
    public final String uniqueKey;

    public PluginEpgCall(PluginApi api, String epgBaseUrl, String uniqueKey) {
        this.api = api;
        this.epgBaseUrl = epgBaseUrl;
        this.uniqueKey = uniqueKey;
    }

    @Override
    public Object call() {
        // Calendar.getInstance uses the default time zone, so zeroing the time fields gives local
        // midnight: 14:30 today becomes 00:00 today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return api.epg(epgBaseUrl, uniqueKey, day.getTimeInMillis());
    }
}

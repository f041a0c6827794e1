package app.listeners;

import android.os.Handler;
import android.os.Looper;

import app.config.Channel;
import app.util2.AppUtils;
import app.net.DeferredRunnable;
import app.plugin.PluginEpgCall;
import app.plugin.PluginManager;
import app.task.TaskRunner;
import app.util.EpgStore;
import app.util.ProgramEntry;
import app.util.ProgramInfo;
import app.util.SortComparator;

import com.galnotor.live.plugin.PluginApi;
import com.galnotor.live.ui.PlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that either starts a pending channel or loads a channel's EPG
 * data off the main thread.
 */
public final class EpgLoadTask implements Runnable {
    // The channel this task works on.
    public final PlayerActivity activity;

    public final Channel channel;

    // Which action to run for this channel.
    public final int mode;

    /** @param activity player activity
     * @param channel channel to play or whose EPG is fetched
     * @param mode 0 = play the channel, otherwise load its EPG */
    public EpgLoadTask(PlayerActivity activity, Channel channel, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // This is an identity check, so a play request for a channel the user has since
                // left is dropped.
                if (activity.currentChannel != channel)
                    return;
                activity.currentUrl = null;
                activity.liveEngine.playChannel(channel, false);
                break;
            default:
                String epgId = channel.epgId;
                ProgramInfo info = EpgStore.getNowPlaying(epgId);
                if (info == null) {
                    pluginFetch:
                    if (PluginManager.api != null) {
                        // Ask the plugin at most once per day for each EPG id.
                        long today = System.currentTimeMillis() / 86400000L;
                        // The check and the put share one lock, so concurrent tasks for the same
                        // epgId cannot both pass. The day is recorded before the fetch, so a
                        // failed or timed-out fetch still uses up that day's attempt.
                        synchronized (EpgStore.dbLock) {
                            HashMap fetchDays = EpgStore.fallbackCache;
                            Long lastDay = (Long) fetchDays.get(epgId);
                            if (lastDay != null && lastDay.longValue() == today) {
                                break pluginFetch;
                            }
                            fetchDays.put(epgId, today);
                        }
                        // The field is read once into a local, so the null check and the call see
                        // the same instance.
                        PluginApi api = PluginManager.api;
                        String json;
                        // A null or empty epgId still records the day above, since HashMap accepts
                        // a null key, but skips the call.
                        if (api != null && epgId != null && !epgId.isEmpty()) {
                            try {
                                // The wait is capped at 4 s. A timeout in get does not cancel the
                                // submitted task, so the plugin call may keep running on the
                                // executor.
                                json = (String) PluginManager.executor().submit(new PluginEpgCall(api, epgId, epgId))
                                        .get(4000L, TimeUnit.MILLISECONDS);
                                if (json == null || json.isEmpty()) {
                                    json = null;
                                }
                            } catch (Throwable e) {
                                AppUtils.logError("plugin epg fail/timeout", e);
                                json = null;
                            }
                        } else {
                            json = null;
                        }
                        List programs = null;
                        if (json != null && !json.isEmpty()) {
                            try {
                                // The expected shape is
                                // {"programs":[{"title","start","end"},...]}. Missing fields
                                // default to "" or 0 and are filtered out below.
                                JSONArray array = new JSONObject(json).optJSONArray("programs");
                                if (array != null && array.length() != 0) {
                                    ArrayList entries = new ArrayList(array.length());
                                    for (int n = 0; n < array.length(); n++) {
                                        JSONObject item = array.optJSONObject(n);
                                        if (item != null) {
                                            String title = item.optString("title", "");
                                            long start = item.optLong("start", 0L);
                                            long end = item.optLong("end", 0L);
                                            // Keep only titled entries with a valid time range.
                                            if (!title.isEmpty() && start > 0L && end > start) {
                                                entries.add(new ProgramEntry(start, end, title));
                                            }
                                        }
                                    }
                                    if (!entries.isEmpty()) {
                                        Collections.sort(entries, new SortComparator(0));
                                        programs = entries;
                                    }
                                }
                            } catch (Throwable e) {
                                AppUtils.logError("EpgStore: plugin epg parse fail epg_id=" + epgId, e);
                            }
                        }
                        if (programs != null && !programs.isEmpty()) {
                            synchronized (EpgStore.dbLock) {
                                // Both maps change under the same lock, so a reader holding
                                // EpgStore.dbLock never sees the new list next to the old cache
                                // entry.
                                EpgStore.programsByEpg.put(epgId, programs);
                                EpgStore.cache.remove(epgId);
                            }
                            AppUtils.logInfo("EpgStore: plugin EPG " + programs.size() + " programs epg_id=" + epgId);
                        }
                    }
                    // This is read again even when the plugin was skipped, so info can still be
                    // null here.
                    info = EpgStore.getNowPlaying(epgId);
                }
                if (info == null) {
                    // No EPG yet: while the database is not open, retry once it opens.
                    if (!EpgStore.isDatabaseOpen()) {
                        // The retry wraps this same task. With the database open there is nothing
                        // more to wait for, so no retry is posted.
                        TaskRunner retry = new TaskRunner(1, this);
                        new Handler(Looper.getMainLooper()).post(new DeferredRunnable(1, retry));
                    }
                } else {
                    // UiUpdateTask kind 3 checks that this channel is still current before
                    // applying info.
                    activity.handler.post(new UiUpdateTask(this, info, 3));
                }
                break;
        }
    }
}

package com.galnotor.live.player;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.ChannelCatalog;

/**
 * The channel to open at start: the last one played, found again by id, then by number, then by
 * its old index (prefs ms_cfg). Resolving also moves the catalog onto it.
 */
public final class ChannelResumeStore {

    public static int resolveIndex(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        long id = prefs.getLong("resume_id", 0L);
        long number = prefs.getLong("resume_number", -1L);
        int index = prefs.getInt("resume_index", 0);
        if ((id != 0L && ChannelCatalog.findChannel(id)) || (number >= 0L && ChannelCatalog.containsChannel(number))) {
            return ChannelCatalog.currentPosition();
        }
        return ChannelCatalog.hasIndex(index) ? index : 0;
    }

    public static void save(Context ctx, long id, long number, int index) {
        if (id == -90001L) return;
        ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putLong("resume_id", id).putLong("resume_number", number).putInt("resume_index", index).apply();
    }
}

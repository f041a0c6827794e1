package com.galnotor.live.player;

import android.content.Context;

/**
 * The last line that played well, per channel (prefs ms_line); -1 when none is kept.
 */
public final class ChannelLineStore {

    public static int getLine(Context ctx, long channelId) {
        return ctx.getSharedPreferences("ms_line", Context.MODE_PRIVATE).getInt(String.valueOf(channelId), -1);
    }

    public static void setLine(Context ctx, long channelId, int line) {
        ctx.getSharedPreferences("ms_line", Context.MODE_PRIVATE).edit().putInt(String.valueOf(channelId), line).apply();
    }
}

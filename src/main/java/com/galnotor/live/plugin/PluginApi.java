/*
 * Declares the contract a plugin implements: a one-time init with a Context, an ABI version query,
 * and hooks that return strings for stream resolution, EPG lookup and probing.
 */
package com.galnotor.live.plugin;

import android.content.Context;

/**
 * 插件需实现的统一接口。
 */
public interface PluginApi {

    int ACTION_LIVE = 0;
    int ACTION_CATCHUP = 1;
    int ACTION_VOD = 2;
    int ACTION_TIMESHIFT = 3;

    /** 初始化。 */
    void init(Context context);

    int abiVersion();

    /** 播放源解析。 */
    String resolve(int action, String rawUrl, String streamName, String pkgName,
                   String deviceId, long startTime, long endTime);

    /** EPG。 */
    String epg(String epgBaseUrl, String uniqueKey, long dayMs);

    /** 探测。 */
    String probe(String url);
}

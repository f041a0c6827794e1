package com.prirara.main;

/**
 * One channel of the screen's lists: its lines (url), timeshift lines (tsurl) and, for videos,
 * its streams by quality (vod). The arrays are never null.
 */
public final class ChannelItem {
    public int vid;
    public int num;
    public int qxd;
    public int isVideo;
    public int ishw;
    public int isurl;
    public int sySource;
    public int lastSource;
    public boolean isSy;
    public String name = "";
    public String epgid = "";
    public String itemid = "";
    public String area = "";
    public String[] url = new String[0];
    public String[] tsurl = new String[0];
    public String[] vod = new String[0];

    /** The line at that index, or null. */
    public String getSourceUrl(int source, int qxd) {
        return source >= 0 && source < url.length ? url[source] : null;
    }

    public String getTsUrl(int source) {
        return source >= 0 && source < tsurl.length ? tsurl[source] : null;
    }

    /** 1 标清, 2 高清, 3 超清. */
    public String getQxd() {
        return qxd == 3 ? "超清" : qxd == 2 ? "高清" : "标清";
    }
}

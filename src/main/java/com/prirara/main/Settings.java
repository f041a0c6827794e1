package com.prirara.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.httpd.UserHttpd;
import app.net.FetchResult;
import app.net.HttpClient;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The live screen's settings and data: ints in the SharedPreferences "config"; the channel lists
 * as text files in the app's storage (lists/hd.txt, hw.txt, video.txt, gw.txt, my.txt, lines
 * "name,url#url"); and the tvdata database (tvdata.db), created empty when absent.
 */
public final class Settings {
    private static Settings instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Map<String, String> lists = new HashMap<>();

    private Settings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** The one instance; a null context gives the one made before. */
    public static synchronized Settings get(Context context) {
        if (instance == null || (context != null && instance.context != context.getApplicationContext())) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * Opens the tvdata database for the screen, fills its category table from 1 (all channels of
     * the database, then each text list, then the user's list, each when it has entries) and runs
     * done on the main thread.
     */
    public void init(final Runnable done) {
        new Thread(() -> {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "tvdata.db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS tvdata (num INTEGER, vid INTEGER, qxd INTEGER, isurl INTEGER,"
                    + " itemid TEXT, area TEXT, title TEXT, epgid TEXT, tsurl TEXT, url TEXT)");
            new Handler(Looper.getMainLooper()).post(() -> {
                LiveActivity screen = LiveActivity.ctx;
                screen.database = db;
                screen.channelTypeList.clear();
                screen.channelTypeCount = 0;
                String[][] types = {{"0", "全部频道", null}, {"-5", "高清", "hd"}, {"-2", "港澳台", "hw"},
                        {"-3", "点播", "video"}, {"-6", "网络", "gw"}};
                for (String[] t : types) {
                    if (t[2] == null ? android.database.DatabaseUtils.queryNumEntries(db, "tvdata") > 0
                            : list(t[2], "").contains("://")) {
                        screen.channelTypeCount++;
                        screen.channelTypeList.put(screen.channelTypeCount, new String[] {t[0], t[1]});
                    }
                }
                screen.showUserList();
                done.run();
            });
        }, "live-settings").start();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    /** Leaves nothing pending: the settings are written as they change. */
    public boolean exit() {
        return true;
    }

    /** The box's LAN address, where phones send sources. */
    public String getIP() {
        String addr = UserHttpd.lanAddress();
        return addr != null ? addr : "127.0.0.1";
    }

    public int webPort() {
        return UserHttpd.port();
    }

    /** The start picture set in "config" (start_image_url, start_image_md5), if any. */
    public Bundle start_image() {
        Bundle bd = new Bundle();
        if (prefs.contains("start_image_url")) {
            bd.putString("url", prefs.getString("start_image_url", ""));
            bd.putString("md5", prefs.getString("start_image_md5", ""));
        }
        return bd.isEmpty() ? null : bd;
    }

    public String md5(File file) {
        return AppUtils.md5OfFile(file);
    }

    public String md5(String text) {
        return AppUtils.md5String(text);
    }

    /** Saves the URL's body to dest; true when it came whole. */
    public boolean downFile(String url, File dest, boolean append) {
        FetchResult result = HttpClient.fetch(url);
        if (result.code != 200 || result.body == null) return false;
        try (FileOutputStream out = new FileOutputStream(dest, append)) {
            out.write(result.body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The line last chosen for a channel. */
    public int getsourceID(int type, int vid) {
        return prefs.getInt("source_" + type + "_" + vid, 0);
    }

    public void chUpdate(int type, int vid, int source) {
        prefs.edit().putInt("source_" + type + "_" + vid, source).apply();
    }

    private synchronized String list(String name, String keyword) {
        String text = lists.get(name);
        if (text == null) {
            try {
                text = new String(Files.readAllBytes(new File(new File(context.getFilesDir(), "lists"), name + ".txt").toPath()),
                        StandardCharsets.UTF_8).replace("\r\n", "\n").replace("\n", "\r\n");
            } catch (Exception e) {
                text = "";
            }
            lists.put(name, text);
        }
        if (keyword == null || keyword.isEmpty()) return text;
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r\n")) {
            if (line.contains(keyword)) sb.append(sb.length() > 0 ? "\r\n" : "").append(line);
        }
        return sb.toString();
    }

    public String hdList(String keyword) {
        return list("hd", keyword);
    }

    public String hwList(String keyword) {
        return list("hw", keyword);
    }

    public String videoList(String keyword) {
        return list("video", keyword);
    }

    public String gwList(String keyword) {
        return list("gw", keyword);
    }

    public String myList(String area) {
        return list("my", area);
    }

    /** The list files are read again on the next request. */
    public synchronized void truncate() {
        lists.clear();
    }

    /** A timeshift line played from startMs: the line with starttime (epoch seconds) added. */
    public String syUrl(String tsUrl, long startMs) {
        return tsUrl + (tsUrl.contains("?") ? "&" : "?") + "starttime=" + startMs / 1000L;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** 10: the time of day; 13: the date and time. */
    public String getDate(int format, long ms) {
        return new SimpleDateFormat(format == 10 ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    public String getDate(int format) {
        return getDate(format, currentTimeMillis());
    }

    public String secToTime(int sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    public String base64_decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}

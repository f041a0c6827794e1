/*
 * Imports TV channel lists from storage volumes, single local files and HTTP(S) URLs and merges
 * them into UserStore. Each path runs the same pipeline: raw bytes from readFile or HttpClient,
 * AppUtils.decodeText, parse, UserStore.mergeChannels, then postUpdate to notify the main thread.
 * parse picks either the plain TXT parser or the M3U parser, and each one carries the current
 * category forward from line to line. scanLocalPlaylists keeps one MD5 per file path in the
 * "ms_cfg" preferences so that unchanged files are skipped on later scans.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotor.live.App;

import app.net.ActivationRunnable;
import app.util2.AppUtils;
import app.model.ChannelData;
import app.net.FetchResult;
import app.net.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/** Channel-list import from local files and URLs. */
public abstract class TvList {

    /**
     * Shared across threads, so volatile makes a newly assigned listener visible to readers
     * without locking.
     */
    public static volatile ChannelListener listener;

    /**
     * Bound to the main looper, so runnables posted by postUpdate run on the UI thread whatever
     * thread the import ran on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // --- local file ---

    // Returns lanweb/tv.txt in the app files dir, creating the folder if needed.
    public static File getCacheFile() {
        // Keeps the cache under the app's private files dir; mkdirs is only attempted when the
        // folder is missing, and its result is not checked.
        File folder = new File(App.instance.getFilesDir(), "lanweb");
        if (!folder.isDirectory()) folder.mkdirs();
        return new File(folder, "tv.txt");
    }

    // --- import ---

    // Import cjzb/tv.txt from every storage root, skipping files whose MD5 is unchanged.
    public static void scanLocalPlaylists(App app) {
        if (app == null) return;
        ArrayList<File> scan = new ArrayList<File>();
        // The map's keys deduplicate roots that several sources report, such as the primary
        // external dir and /storage entries, while keeping discovery order.
        LinkedHashMap<String, Boolean> roots = new LinkedHashMap<String, Boolean>();
        try { File r = Environment.getExternalStorageDirectory(); if (r != null) roots.put(r.getAbsolutePath(), Boolean.TRUE); } catch (Throwable e) {}
        try { File[] exts = app.getExternalFilesDirs(null); if (exts != null) for (int i = 0; i < exts.length; i++) if (exts[i] != null) roots.put(exts[i].getAbsolutePath(), Boolean.TRUE); } catch (Throwable e) {}
        // Each mount dir is listed one level deep, so removable volumes such as USB drives become
        // roots too; "self" and "emulated" are skipped because the primary storage is already
        // added above.
        String[] mountDirs = new String[] { "/storage", "/mnt", "/mnt/media_rw", "/mnt/usb" };
        for (int m = 0; m < mountDirs.length; m++) {
            try {
                File md = new File(mountDirs[m]); File[] subs = md.listFiles(); if (subs == null) continue;
                for (int i = 0; i < subs.length; i++) { File sub = subs[i]; if (sub != null && sub.isDirectory()) { String name = sub.getName(); if (!"self".equals(name) && !"emulated".equals(name)) roots.put(sub.getAbsolutePath(), Boolean.TRUE); } }
            } catch (Throwable e) {}
        }
        // Candidates are deduplicated again by absolute path, so each cjzb/tv.txt is read at most
        // once per scan.
        LinkedHashMap<String, Boolean> seen = new LinkedHashMap<String, Boolean>();
        Iterator<String> it = roots.keySet().iterator();
        while (it.hasNext()) {
            File candidate = new File(it.next(), "cjzb/tv.txt");
            if (seen.put(candidate.getAbsolutePath(), Boolean.TRUE) == null) scan.add(candidate);
        }

        boolean bNewData = false;
        for (int i = 0; i < scan.size(); i++) {
            File f = scan.get(i);
            if (f == null) continue;
            try {
                // Files shorter than 4 bytes are skipped; readFile also returns null for files
                // over 8 MB.
                if (!f.isFile() || !f.canRead() || f.length() < 4) continue;
                byte[] rawData = readFile(f);
                if (rawData == null || rawData.length == 0) continue;

            String bMd5 = AppUtils.md5Hex(rawData);
            String path = f.getAbsolutePath();
            // The key is "cjzb_md5:" plus the absolute path, so the same file on different volumes
            // is tracked separately; an empty stored value never equals a real hash.
            String old = TextUtils.isEmpty(path) ? "" : app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("cjzb_md5:" + path, "");
            if (!TextUtils.isEmpty(bMd5) && bMd5.equals(old)) continue;

            // A file with no parsed channels is skipped without storing its hash, so it is parsed
            // again on every scan until it yields channels.
            ChannelData chunk = parse(AppUtils.decodeText(rawData));
                if (((List) chunk.channelList).isEmpty()) { AppUtils.logWarn("TvList: cjzb no channels " + path); continue; }
                int merged = UserStore.mergeChannels((List) chunk.categoryList, (List) chunk.channelList);

                // The hash is saved only after a successful merge, so a merge that throws leaves
                // the file to be retried next time.
                if (!TextUtils.isEmpty(bMd5) && !TextUtils.isEmpty(path))
                    app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("cjzb_md5:" + path, (bMd5 != null ? bMd5 : "")).apply();

                bNewData = true;
                AppUtils.logInfo("TvList: cjzb auto-import " + path + " merged=" + merged);
            } catch (Throwable e) { AppUtils.logError("TvList: cjzb scan failed", e); }
        }
        // At most one update is posted, however many files were merged.
        if (bNewData) postUpdate();
    }

    // Import one local file and merge its channels.
    public static boolean importFile(File file, boolean notify) {
        // Returns false for a missing file, an unreadable, empty or oversized file, or a body that
        // yields no channels.
        if (file == null || !file.isFile()) return false;
        byte[] raw = readFile(file);
        if (raw == null || raw.length == 0) return false;
        ChannelData data = parse(AppUtils.decodeText(raw));
        if (((List) data.channelList).isEmpty()) { AppUtils.logWarn("TvList: no channels in " + file.getName()); return false; }
        UserStore.mergeChannels((List) data.categoryList, (List) data.channelList);
        AppUtils.logInfo("TvList: imported cats=" + ((List) data.categoryList).size() + " ch=" + ((List) data.channelList).size());
        // Callers that batch several imports can pass notify=false and post a single update
        // themselves.
        if (notify) postUpdate();
        return true;
    }

    /**
     * Returns -1 for a blank, non-HTTP(S) or failed fetch, 0 when the body exceeds 8 MB or holds
     * no channels, and 1 after a merge that posts an update.
     */
    public static int importUrl(String desc) {
        if (TextUtils.isEmpty(desc)) return -1;
        String url = desc.trim();
        // Drop anything after the first space: "http://...m3u  my list".
        int sp = url.indexOf(' ');
        if (sp > 0) url = url.substring(0, sp).trim();
        String lower = url.toLowerCase();
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return -1;
        byte[] data;
        try {
            FetchResult rr = HttpClient.fetch(url);
            if (!rr.isSuccess() || rr.body == null || rr.body.length == 0) {
                AppUtils.logWarn("TvList: importUrl fetch failed " + url);
                return -1;
            }
            data = rr.body;
        } catch (Throwable ex) {
            AppUtils.logError("TvList: importUrl exception", ex);
            return -1;
        }
        // 8 * 1024 * 1024 = 8388608 bytes, the same ceiling readFile applies to local files.
        if (data.length > 8 * 1024 * 1024) { AppUtils.logWarn("TvList: importUrl too large " + data.length); return 0; }
        ChannelData data2 = parse(AppUtils.decodeText(data));
        if (((List) data2.channelList).isEmpty()) { AppUtils.logWarn("TvList: importUrl no channel list " + url); return 0; }
        UserStore.mergeChannels((List) data2.categoryList, (List) data2.channelList);
        AppUtils.logInfo("TvList: importUrl merged cats=" + ((List) data2.categoryList).size() + " ch=" + ((List) data2.channelList).size() + " " + url);
        postUpdate();
        return 1;
    }

    /** Whether a channel with this id is still in the user's lists or the server catalog. */
    public static boolean contains(long channelId) {
        // The in-memory user store is checked first, so the database is only queried for ids the
        // user has not imported.
        if (UserStore.getChannel(channelId) != null) return true;
        synchronized (ChannelCatalog.lock) {
            if (!ChannelCatalog.isOpen()) return false;
            // Runs under ChannelCatalog.lock, so the catalog cannot be closed between the isOpen
            // check and the query; moveToFirst is true only when a matching row exists.
            android.database.Cursor c = ChannelCatalog.db.rawQuery("SELECT 1 FROM channels WHERE id=?", new String[] {String.valueOf(channelId)});
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }
    }

    // Post a channel-list update to the main thread.
    public static void postUpdate() {
        mainHandler.post(new ActivationRunnable(3));
    }

    // --- parser ---

    // Parse a channel list body: #EXTM3U playlists, or plain TXT ("Category,#genre#" headers and
    // "Title,URL" or "URL,Title" lines). HLS media playlists are rejected.
    public static ChannelData parse(String text) {
        final ChannelData out = new ChannelData(9);
        if (TextUtils.isEmpty(text)) return out;
        // Format detection looks only at the first 4096 characters, while the HLS tag check below
        // scans the whole text.
        String head = text.substring(0, Math.min(text.length(), 4096));
        if (!head.contains("#EXTM3U") && !head.contains("#EXTINF")) return parsePlainTxt(text, out);
        // Any of these tags marks a single stream's media or master playlist rather than a channel
        // list, so an empty result is returned instead of treating segment URLs as channels.
        if (text.contains("#EXT-X-STREAM-INF") || text.contains("#EXT-X-TARGETDURATION")
                || text.contains("#EXT-X-MEDIA-SEQUENCE") || text.contains("#EXT-X-PLAYLIST-TYPE")
                || text.contains("#EXT-X-ENDLIST") || text.contains("#EXT-X-MAP")) {
            AppUtils.logWarn("TvList: rejected HLS stream playlist (not a channel list)");
            return out;
        }
        return parseExtM3u(text, out);
    }

    /**
     * Results are built in a fresh ChannelData and copied into the caller's instance at the end.
     */
    private static ChannelData parsePlainTxt(String text, ChannelData data) {
        ChannelData out = new ChannelData();
        String[] lines = text.split("\r\n|\n|\r");
        String category = "";
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            if (raw == null) raw = "";
            // Strips a leading byte-order mark (U+FEFF), which would otherwise stick to the first
            // category or channel name.
            if (!raw.isEmpty() && raw.charAt(0) == 0xFEFF) raw = raw.substring(1);
            String line = raw.replace("\"", "").trim();
            if (TextUtils.isEmpty(line)) continue;
            if (line.contains("#genre#")) {
                // "News,#genre#" becomes category "News"; a header that is left empty falls back
                // to a fixed default name.
                category = line.replace("#genre#", "").replace(",", "").trim();
                if (TextUtils.isEmpty(category)) category = "自定义";
                continue;
            }
            // Comment lines are dropped, but a "#"-prefixed line containing "://" falls through
            // and can still be read as a channel.
            if (line.startsWith("#") && !line.contains("://")) continue;
            // A bare line with no URL is taken as a category header, so plain "News" works like
            // "News,#genre#".
            if (!line.contains("://")) { category = line; continue; }
            if (!line.contains(",")) continue;
            // The limit of 3 keeps any commas after the second field inside the third part, which
            // is passed in the slot the M3U parser fills from tvg-id.
            String[] parts = line.split(",", 3);
            if (parts.length < 2) continue;
            String name;
            String url;
            if (parts[1].contains("://")) {
                name = parts[0].trim();
                url = parts[1].trim();
            } else if (parts[0].contains("://")) {
                url = parts[0].trim();
                name = parts[1].trim();
            } else {
                continue;
            }
            out.addChannel(category, name, url, parts.length > 2 ? parts[2].trim() : "");
            // Parsing stops once 999 categories exist, which bounds the result for very large
            // inputs.
            if (((LinkedHashMap)out.categoryList).size() >= 999) break;
        }
        out.copyInto(data);
        return data;
    }

    private static ChannelData parseExtM3u(String text, ChannelData data) {
        ChannelData out = new ChannelData();
        String[] lines = text.split("\r\n|\n|\r");
        String category = "";
        String name = "";
        String logo = "";
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            if (raw == null) raw = "";
            if (!raw.isEmpty() && raw.charAt(0) == 0xFEFF) raw = raw.substring(1);
            String line = raw.trim();
            if (TextUtils.isEmpty(line) || line.startsWith("#EXTM3U")) continue;
            // #EXTGRP sets the category for every following entry until another group line or a
            // non-empty group-title replaces it.
            if (line.startsWith("#EXTGRP:")) category = line.substring(8).trim();
            else if (line.startsWith("#EXTINF:")) {
                String meta = line.substring(8).trim();
                String group = attrValue(meta, "group-title");
                if (!TextUtils.isEmpty(group)) category = group;
                String id = attrValue(meta, "tvg-id");
                if (TextUtils.isEmpty(id)) id = attrValue(meta, "tvg-name");
                // tvg-id is preferred and tvg-name is the fallback; either is trimmed and passed
                // as the channel's fourth argument.
                logo = id != null ? id.trim() : "";
                int comma = meta.lastIndexOf(',');
                // The name is taken after the last comma, so attributes containing commas before
                // it do not break it; without a comma the name is empty.
                name = comma >= 0 ? meta.substring(comma + 1).trim() : "";
            } else if (!line.startsWith("#") && line.contains("://")) {
                // A URL line closes the current #EXTINF entry, and name and logo are then cleared
                // so a bare URL later gets neither value; the category persists.
                out.addChannel(category, name, line.trim(), logo);
                if (((LinkedHashMap)out.categoryList).size() >= 999) break;
                name = "";
                logo = "";
            }
        }
        out.copyInto(data);
        return data;
    }

    /**
     * For meta `tvg-id="a1" group-title='News',X` and name "group-title", the double-quoted key is
     * not found, the single-quoted key matches, and "News" is returned; a missing or unterminated
     * value gives "".
     */
    public static String attrValue(String text, String name) {
        if (text == null) return "";
        String key = name.concat("=\"");
        int start = text.indexOf(key);
        if (start < 0) {
            key = name.concat("='");
            start = text.indexOf(key);
            if (start < 0) return "";
        }
        int from = start + key.length();
        // The closing quote must match the opening one, so a double-quoted value may contain
        // apostrophes.
        String end = key.endsWith("\"") ? "\"" : "'";
        int stop = text.indexOf(end.charAt(0), from);
        return stop < 0 ? "" : text.substring(from, stop).trim();
    }

    // --- file IO ---

    // Read a channel source. Returns null on any error, if empty or if bigger than 8 MB.
    public static byte[] readFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            long size = file.length();
            // A length of 0 also covers missing files and directories, for which File.length
            // reports 0.
            if (size <= 0 || size > 8 * 1024 * 1024) return null;
            byte[] buf = new byte[(int) size];
            int off = 0;
            // read may return fewer bytes than asked, so it loops until the buffer fills or the
            // stream ends early.
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            // If the file shrank while being read, only the bytes actually read are returned in a
            // trimmed copy.
            if (off == buf.length) return buf;
            byte[] resized = new byte[off];
            System.arraycopy(buf, 0, resized, 0, off);
            return resized;
        } catch (Throwable ex) {
            AppUtils.logError("TvList: read failed", ex);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }
}

/*
 * Puts the channel SQLite database in place and opens it, by one of two routes: loadChannels
 * downloads a gzip'd database file, and importJson builds one from a JSON object. Both routes
 * write a side file first and then rename it over channels.db, so a half-written file never sits
 * at the final path. loadChannels only leaves a usable file on disk; openCatalog must be called
 * afterwards to read it, while importJson calls openCatalog itself. Across all of these, a file is
 * taken as usable only when it is at least 512 bytes long. The "channels_ver" preference in
 * "ms_cfg" records which version is cached.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnotor.live.App;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.config.Channel;
import app.config.ChannelCategory;
import app.net.FetchResult;
import app.net.HttpClient;

/**
 * Keeps the channel database at cache/channels/channels.db and hands the opened connection to
 * ChannelCatalog. Every method that touches that file or connection holds lock.
 */
public abstract class ChannelStore {
    /**
     * Plain object monitor; loadChannels, importJson and openCatalog synchronize on it, so a
     * download, an import and an open never run over the same file at once.
     */
    public static final Object lock = new Object();

    /**
     * Returns true when a usable database file exists afterwards, whether it is freshly
     * downloaded, already cached or an older offline copy; it does not open the catalog. A version
     * of 0 or less always triggers a download and is never stored.
     */
    public static boolean loadChannels(App app, String remoteUrl, long version) {
        if (app == null || remoteUrl.isEmpty()) {
            return false;
        }
        synchronized (lock) {
            File storeFile = new File(new File(app.getCacheDir(), "channels"), "channels.db");
            // reuse the cached database when its version matches and the file looks usable
            if (version > 0L && version == app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("channels_ver", 0L) && storeFile.isFile() && storeFile.length() >= 512L) {
                AppUtils.logInfo("ChannelStore: cache hit ver=" + version);
                return true;
            }
            File storeDir = new File(app.getCacheDir(), "channels");
            if (!storeDir.exists() && !storeDir.mkdirs()) {
                AppUtils.logWarn("ChannelStore: cannot create cache dir");
                return useOfflineCache(storeFile);
            }
            File tmpFile = new File(storeDir, "channels.db.tmp");
            AppUtils.logInfo("ChannelStore: download " + remoteUrl + " ver=" + version);
            FetchResult fr = HttpClient.fetch(remoteUrl);
            // A failed request or an empty body keeps whatever database is already on disk.
            if (!fr.isSuccess() || fr.body == null || fr.body.length == 0) {
                AppUtils.logWarn("ChannelStore: download failed status=" + fr.code + " url=" + remoteUrl);
                return useOfflineCache(storeFile);
            }
            try {
                // The body is the gzip'd database file; it is unpacked into the side file.
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(fr.body));
                     OutputStream out = new FileOutputStream(tmpFile)) {
                    byte[] buf = new byte[16384];
                    // The loop stops when read returns -1 at the end of the gzip stream; a corrupt
                    // stream throws instead and lands in the catch below.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                // What renameTo does when the target exists depends on the platform, so the old
                // file is deleted first; a failed delete is only logged, and the rename then
                // decides the outcome.
                if (storeFile.exists() && !storeFile.delete()) {
                    AppUtils.logWarn("ChannelStore: cannot replace old db");
                }
                if (!tmpFile.renameTo(storeFile)) {
                    AppUtils.logWarn("ChannelStore: rename tmp failed");
                    // If the delete above succeeded, no file is left at storeFile, so this
                    // fallback returns false.
                    return useOfflineCache(storeFile);
                }
                // The version is recorded only once the new file is at its final path, so a failed
                // download or rename never marks a version as cached.
                if (version > 0L) {
                    app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("channels_ver", version).apply();
                }
                AppUtils.logInfo("ChannelStore: saved " + storeFile.length() + " bytes ver=" + version);
                return true;
            } catch (Throwable t) {
                AppUtils.logError("ChannelStore: unpack failed", t);
                return useOfflineCache(storeFile);
            }
        }
    }

    /**
     * Writes categories and channels into a new database at channels.db.import, swaps it in, then
     * returns whatever openCatalog returns. A null data throws inside the try, so the method
     * returns false.
     */
    public static boolean importJson(App app, JSONObject data) {
        if (app == null) {
            return false;
        }
        synchronized (lock) {
            File storeDir = new File(app.getCacheDir(), "channels");
            if (!storeDir.exists() && !storeDir.mkdirs()) {
                AppUtils.logWarn("ChannelStore: importJson cannot create dir");
                return false;
            }
            File storeFile = new File(new File(app.getCacheDir(), "channels"), "channels.db");
            File importFile = new File(storeDir, "channels.db.import");
            // A stale import file still holding the tables would make CREATE TABLE throw; if it
            // cannot be deleted, the import fails that way and returns false.
            if (importFile.exists() && !importFile.delete()) {
                AppUtils.logWarn("ChannelStore: cannot clear import tmp");
            }
            SQLiteDatabase db = null;
            try {
                // The catalog's connection is closed before the file is rebuilt, and it stays
                // closed on any failure until a later openCatalog succeeds.
                ChannelCatalog.closeDatabase();
                db = SQLiteDatabase.openOrCreateDatabase(importFile, null);
                db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, logo TEXT, sort INTEGER)");
                db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, pinyin TEXT, channel_code INTEGER, logo TEXT, level INTEGER, category_bits INTEGER, epg_id TEXT, region_id INTEGER, urls TEXT, sort INTEGER)");
                // One transaction covers every insert, so the rows are written together instead of
                // one commit per row.
                db.beginTransaction();
                JSONArray cats = data.optJSONArray("categories");
                if (cats != null) {
                    for (int i = 0; i < cats.length(); i++) {
                        JSONObject co = cats.optJSONObject(i);
                        if (co != null) {
                            ChannelCategory cat = ChannelCategory.fromJson(co);
                            ContentValues cv = new ContentValues();
                            cv.put("id", cat.categoryId);
                            cv.put("name", cat.categoryName);
                            cv.put("en_name", cat.englishName);
                            cv.put("logo", cat.logoUrl);
                            cv.put("sort", cat.sortOrder);
                            // insert returns -1 instead of throwing when a row conflicts, so of
                            // two categories with the same id, only the first is kept.
                            db.insert("categories", null, cv);
                        }
                    }
                }
                JSONArray channels = data.optJSONArray("channels");
                if (channels != null) {
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject chObj = channels.optJSONObject(i);
                        if (chObj != null) {
                            Channel c = Channel.fromJson(chObj);
                            ContentValues cv = new ContentValues();
                            cv.put("id", c.channelId);
                            cv.put("name", c.name);
                            cv.put("en_name", c.englishName);
                            cv.put("pinyin", c.pinyin);
                            cv.put("channel_code", c.channelCode);
                            cv.put("logo", c.logoUrl);
                            cv.put("level", c.level);
                            cv.put("category_bits", c.categoryBits);
                            cv.put("epg_id", c.epgId);
                            cv.put("region_id", c.regionId);
                            cv.put("urls", AppUtils.joinUrls(c.urls));
                            // sort is the position in the JSON array, skipped non-object entries
                            // included, so gaps can appear: if element 1 is null, the sort values
                            // run 0, 2, 3.
                            cv.put("sort", i);
                            db.insert("channels", null, cv);
                        }
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                // The database is closed before the rename, so the renamed file is complete; db is
                // then set to null, so the catch does not close it a second time.
                db.close();
                db = null;
                if (storeFile.exists() && !storeFile.delete()) {
                    AppUtils.logWarn("ChannelStore: cannot replace db for import");
                }
                if (!importFile.renameTo(storeFile)) {
                    AppUtils.logWarn("ChannelStore: import rename failed");
                    return false;
                }
                AppUtils.logInfo("ChannelStore: importJson saved " + storeFile.length() + " bytes");
                return openCatalog(app);
            } catch (Throwable t) {
                AppUtils.logError("ChannelStore: importJson failed", t);
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable ignored) {
                    }
                }
                return false;
            }
        }
    }

    /**
     * Opens channels.db read-only and reads its categories into app.catalogCategories, clearing
     * app.callbacks as well. It then hands the connection to ChannelCatalog, resets it and selects
     * category 0. The result is ChannelCatalog.isOpen() at the end.
     */
    public static boolean openCatalog(App app) {
        if (app == null) {
            return false;
        }
        synchronized (lock) {
            File storeFile = new File(new File(app.getCacheDir(), "channels"), "channels.db");
            if (!storeFile.isFile() || storeFile.length() < 512L) {
                return false;
            }
            SQLiteDatabase db = null;
            try {
                ChannelCatalog.closeDatabase();
                db = SQLiteDatabase.openDatabase(storeFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Categories are read before the app lists are cleared, so a failing query leaves
                // those lists as they were.
                ArrayList<ChannelCategory> cats = readCategories(db);
                app.catalogCategories.clear();
                app.callbacks.clear();
                app.catalogCategories.addAll(cats);
                ChannelCatalog.setDatabase(db);
                // the connection now belongs to ChannelCatalog
                db = null;
                ChannelCatalog.reset();
                ChannelCatalog.selectCategory(0L);
                boolean ok = ChannelCatalog.isOpen();
                AppUtils.logInfo("ChannelStore: openCatalog open=" + ok + " ready=" + ChannelCatalog.isReady() + " cats=" + cats.size() + " ch=" + ChannelCatalog.count());
                return ok;
            } catch (Throwable t) {
                AppUtils.logError("ChannelStore: openCatalog failed", t);
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable ignored) {
                    }
                }
                // Also closes whatever ChannelCatalog holds, so a failure leaves no catalog database
                // open.
                ChannelCatalog.closeDatabase();
                return false;
            }
        }
    }

    /**
     * Only checks that a file of at least 512 bytes exists; it neither opens the file nor checks
     * its version. The callers already hold lock.
     */
    public static boolean useOfflineCache(File storeFile) {
        if (storeFile.isFile() && storeFile.length() >= 512L) {
            AppUtils.logWarn("ChannelStore: using offline cache " + storeFile.length() + " bytes");
            return true;
        }
        return false;
    }

    /**
     * The caller keeps ownership of db; only the cursor is closed here, in finally, even when a
     * getter throws. Rows come back ordered by sort, then id: (sort 2, id 5), (1, 9) and (1, 3)
     * come out as ids 3, 9, 5.
     */
    public static ArrayList<ChannelCategory> readCategories(SQLiteDatabase db) {
        ArrayList<ChannelCategory> cats = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id,name,en_name,logo,sort FROM categories ORDER BY sort,id", null);
            while (c.moveToNext()) {
                ChannelCategory cat = new ChannelCategory();
                cat.categoryId = c.getLong(0);
                cat.categoryName = c.getString(1);
                cat.englishName = c.getString(2);
                cat.logoUrl = c.getString(3);
                cat.sortOrder = c.getInt(4);
                cats.add(cat);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cats;
    }
}

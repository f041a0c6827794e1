/*
 * Runnable that brings the EPG database up to a version and opens it through EpgStore, all under
 * EpgStore.dbLock. It takes the first path that applies: the same version is already open, so
 * nothing is done; the same version is on disk, so that file is reopened; otherwise the current
 * connection is closed and a fresh file is downloaded and renamed into place. The "epg_ver"
 * preference records the cached version. Pending EpgStore callbacks run only when the database
 * ended up ready.
 */
package app.cache;

import android.content.Context;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;

import com.galnotor.live.App;

import java.io.File;
import java.io.IOException;

import app.util2.AppUtils;
import app.net.FetchResult;
import app.net.HttpClient;
import app.util.EpgStore;

/**
 * Brings the EPG database at cache/epg/epg.db up to the given version and opens it in EpgStore,
 * all under EpgStore.dbLock.
 */
public final class EpgLoader implements Runnable {
    public final App app;
    public final String url;
    public final long version;

    public EpgLoader(App app, String url, long version) {
        this.app = app;
        this.url = url;
        this.version = version;
    }

    @Override
    public final void run() {
        // A null or empty url does nothing at all, and no callbacks run.
        if (url != null && !url.isEmpty()) {
            boolean ready;
            synchronized (EpgStore.dbLock) {
                File dbFile = new File(new File(app.getCacheDir(), "epg"), "epg.db");
                boolean alreadyOpen = false;
                // An open connection counts only when the version is above 0 and matches the
                // stored one; a version of 0 always goes to the download path.
                if (version > 0L && version == app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("epg_ver", 0L)) {
                    SQLiteDatabase current = EpgStore.database;
                    alreadyOpen = current != null && current.isOpen();
                }
                if (alreadyOpen) {
                    ready = true;
                } else if (version > 0L && version == app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("epg_ver", 0L) && dbFile.isFile()
                        && dbFile.length() >= 512L) {
                    ready = EpgStore.openDatabase(dbFile);
                } else {
                    // drop the current connection before the file is replaced
                    SQLiteClosable previous = EpgStore.database;
                    if (previous != null) {
                        try {
                            previous.close();
                        } catch (Throwable ignored) {
                        }
                        EpgStore.database = null;
                    }
                    File epgDir = new File(app.getCacheDir(), "epg");
                    if (!epgDir.exists() && !epgDir.mkdirs()) {
                        AppUtils.logWarn("EpgStore: cannot create cache dir");
                        ready = EpgStore.openIfValid(dbFile);
                    } else {
                        File tmpFile = new File(epgDir, "epg.db.tmp");
                        AppUtils.logInfo("EpgStore: download ".concat(url));
                        FetchResult fr = HttpClient.fetch(url);
                        if (fr.isSuccess() && fr.body != null && fr.body.length != 0) {
                            try {
                                // The body is written to the side file unchanged, with no gzip
                                // step, unlike the channel database.
                                AppUtils.writeBytes(tmpFile, fr.body);
                                if (dbFile.exists() && !dbFile.delete()) {
                                    AppUtils.logWarn("EpgStore: cannot replace old db");
                                }
                                // If the delete above succeeded but the rename failed, no file
                                // remains at dbFile for openIfValid to open.
                                if (!tmpFile.renameTo(dbFile)) {
                                    // The old file, if it is still there, is opened instead.
                                    AppUtils.logWarn("EpgStore: rename tmp failed");
                                    tmpFile.delete();
                                    ready = EpgStore.openIfValid(dbFile);
                                } else {
                                    // The version is stored only after the new file is at its
                                    // final path.
                                    if (version > 0L) {
                                        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("epg_ver", version).apply();
                                    }
                                    ready = EpgStore.openDatabase(dbFile);
                                }
                            } catch (IOException e) {
                                AppUtils.logError("EpgStore: unpack failed", e);
                                // After a write failure, whatever file is already at dbFile is
                                // tried instead.
                                ready = EpgStore.openIfValid(dbFile);
                            }
                        } else {
                            AppUtils.logWarn("EpgStore: download failed status=" + fr.code + " url=" + url);
                            ready = EpgStore.openIfValid(dbFile);
                        }
                    }
                }
            }
            // Runs after the lock is released, so listeners that take EpgStore.dbLock do not block
            // here.
            if (ready) {
                EpgStore.runPendingCallbacks();
            }
        }
    }
}

/*
 * Finds the programme now airing on an EPG channel, first in a read-only SQLite database and then
 * in in-memory per-channel lists. Each answer is cached until the wall-clock minute changes.
 * getNowPlaying holds dbLock while it checks the cache and calls the two queries, and openDatabase
 * swaps the shared database under the same lock and clears the cache. A channel with no data is
 * cached as a shared empty sentinel, so it is not queried again within that minute. A separate
 * listLock guards a queue of Runnables that runPendingCallbacks hands to the main thread.
 */
package app.util;

import app.util2.AppUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class EpgStore {

    /**
     * Guards database, lastMinute and cache; getNowPlaying, openDatabase and isDatabaseOpen all
     * hold it.
     */
    public static final Object dbLock = new Object();
    public static SQLiteDatabase database;
    public static long lastMinute = 0;

    /**
     * Maps an epg id to its ProgramInfo for the current minute only; emptyInfo entries mark
     * channels where neither source found a programme.
     */
    public static final HashMap cache = new HashMap();
    public static final ProgramInfo emptyInfo = new ProgramInfo("", "", 0);

    /**
     * Per-epg-id lists of ProgramEntry read by queryFromList, which stops at the first entry
     * starting after now, so results depend on the lists being ordered by startTime.
     */
    public static final HashMap programsByEpg = new HashMap();
    public static final HashMap fallbackCache = new HashMap();

    public static final Object listLock = new Object();
    public static final ArrayList pendingCallbacks = new ArrayList();

    // 当前节目信息（按分钟缓存）
    public static ProgramInfo getNowPlaying(String epgId) {
        ProgramInfo info;
        if (epgId == null || epgId.isEmpty()) return null;

        // Minute bucket: every timestamp from 120,000 ms to 179,999 ms gives 2, so all lookups
        // within one wall-clock minute share the cache.
        long currentMinute = System.currentTimeMillis() / 60000;
        synchronized (dbLock) {
            if (currentMinute != lastMinute) {
                cache.clear();
                lastMinute = currentMinute;
            }
            info = (ProgramInfo) cache.get(epgId);
            if (info == null) {
                // now is in epoch seconds; both queries compare it directly against programme
                // start and end times.
                long now = System.currentTimeMillis() / 1000;
                info = queryCurrentProgram(epgId, now);
                if (info == null) {
                    info = queryFromList(epgId, now);
                }
                if (info == null) info = emptyInfo;
                cache.put(epgId, info);
            }
            // The sentinel is turned back into null, so callers never receive emptyInfo itself.
            if (info == emptyInfo) return null;
            return info;
        }
    }

    // ———————————————————————— 主线程回调分发 ————————————————————————
    public static void runPendingCallbacks() {
        ArrayList callbacks;

        // Copy and clear under the lock, then post outside it; tasks queued while posting wait for
        // the next call instead of being posted twice.
        synchronized (listLock) {
            if (pendingCallbacks.isEmpty()) return;
            callbacks = new ArrayList(pendingCallbacks);
            pendingCallbacks.clear();
        }

        // Tasks are posted, not run, so even when this is called on the main thread they execute
        // later in queue order.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Iterator iter = callbacks.iterator();
        while (iter.hasNext()) {
            Runnable task = (Runnable) iter.next();
            mainHandler.post(task);
        }
    }
    
    // 只读打开 EPG 数据库
    public static boolean openDatabase(File file) {
        // A failed open also closes and drops any database opened earlier, leaving it null; a
        // successful one closes the earlier one and clears the per-minute cache.
        synchronized (dbLock) {
            try {
                SQLiteDatabase opened = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                if (database != null) {
                    try { database.close(); } catch (Throwable ignored) {}
                }
                database = opened;
                // Cached answers came from the previous file, so they are discarded.
                cache.clear();
                AppUtils.logInfo("EpgStore: open ok " + file.length() + " bytes");
                return true;
            } catch (Throwable t) {
                AppUtils.logError("EpgStore: open failed", t);
                if (database != null) {
                    try { database.close(); } catch (Throwable ignored) {}
                    database = null;
                }
                return false;
            }
        }
    }

    // 数据库是否已打开
    public static boolean isDatabaseOpen() {
        synchronized (dbLock) {
            return database != null && database.isOpen();
        }
    }
    
    // 查询当前节目
    public static ProgramInfo queryCurrentProgram(String epgId, long now) {
        // Takes no lock itself; getNowPlaying calls it with dbLock held.
        if (database == null || !database.isOpen()) return null;

        Cursor cursor = null;
        try {
            // 1) 查询当前时间所在节目
            cursor = database.rawQuery(
                    "SELECT title, start, \"end\" " +
                    "FROM epg_programs " +
                    "WHERE epg_id = ? AND start <= ? AND \"end\" > ? " +
                    "ORDER BY start DESC " +
                    "LIMIT 1",
                    new String[]{epgId, String.valueOf(now), String.valueOf(now)});

            if (!cursor.moveToFirst()) return null;

            String title = cursor.getString(0);
            long start = cursor.getLong(1);
            long end = cursor.getLong(2);
            // Closed and nulled before the cursor variable is reused, so the finally block only
            // closes whichever cursor is still open.
            cursor.close();
            cursor = null;

            // A programme without a title counts as no match, so getNowPlaying goes on to try the
            // in-memory list.
            if (title == null || title.isEmpty()) return null;

            // 2) 查询下一个节目
            String nextTitle = "";
            cursor = database.rawQuery(
                    "SELECT title " +
                    "FROM epg_programs " +
                    "WHERE epg_id = ? AND start >= ? " +
                    "ORDER BY start ASC " +
                    "LIMIT 1",
                    new String[]{epgId, String.valueOf(now)});

            if (cursor.moveToFirst()) {
                String next = cursor.getString(0);
                if (next != null) nextTitle = next;
            }

            // 3) 计算进度（超过 100 时按 100 计）
            int progress = 0;
            if (end > start) {
                // Example: start 1000, end 4600, now 2800 gives 1800 × 100 / 3600 = 50; a negative
                // result leaves 0 and anything above 100 becomes 100.
                int p = (int) ((now - start) * 100 / (end - start));
                if (p >= 0) progress = p > 100 ? 100 : p;
            }

            return new ProgramInfo(title, nextTitle, progress);

        } catch (Throwable t) {
            AppUtils.logError("EpgStore: query failed epg_id=" + epgId, t);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // 查询节目列表
    public static ProgramInfo queryFromList(String epgId, long now) {
        List list = (List) programsByEpg.get(epgId);
        // A channel with no list, or an empty one, yields null, and getNowPlaying then caches the
        // empty sentinel.
        if (list == null || list.isEmpty()) return null;

        int progress = 0;

        // 遍历节目列表，找到当前正在播放的节目
        ProgramEntry current = null;
        String nextTitle = "";        

        for (int i = 0; i < list.size(); i++) {
            ProgramEntry entry = (ProgramEntry) list.get(i);
            long start = entry.startTime; 
            long end = entry.endTime;
            
            // An entry is current when now lies in [start, end); the entry right after it supplies
            // nextTitle.
            if (start <= now && end > now) {
                current = entry;
                // 找到下一个节目标题
                if (i + 1 < list.size()) {
                    ProgramEntry next = (ProgramEntry) list.get(i + 1);
                    if (next.title != null) nextTitle = next.title;
                }
                break;
            }

            // 当前时间在节目开始之前：把该节目作为下一个节目
            if (start > now) {
                nextTitle = entry.title;
                break;
            }
        }

        // With nothing airing but a later programme found, the result has an empty title, that
        // programme as nextTitle, and progress 0.
        if (current == null) {
            // 没有当前播放的节目，且存在下一个节目时，显示下一个节目
            if (!nextTitle.isEmpty()) { 
                return new ProgramInfo("", nextTitle, 0);
            }
            return null;
        }

        // 进度计算（超过 100 时按 100 计）
        long start = current.startTime;
        long end = current.endTime;
        if (end > start) {
            int p = (int) ((now - start) * 100 / (end - start));
            if (p >= 0) progress = p > 100 ? 100 : p;
        }

        return new ProgramInfo(current.title, nextTitle, progress);
    }
    
    public static boolean openIfValid(File file) {
        // Files shorter than 512 bytes are rejected without an open attempt, leaving any open
        // database untouched.
        if (!file.isFile() || file.length() < 512) return false;
        return openDatabase(file);
    }    
}

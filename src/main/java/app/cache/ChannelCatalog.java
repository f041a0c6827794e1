package app.cache;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.Channel;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The channels to zap through: the server catalog (channels.db, handed over by ChannelStore) and
 * the user's own channels (UserStore), filtered by the selected category. The selection is kept as
 * a cursor over rows of the catalog's channels table, with a position in it. Category ids: 0 all,
 * -1 favourites, -100..-199 a user category, above 0 a bit of category_bits.
 */
public final class ChannelCatalog {
    public static final Object lock = new Object();
    public static final String[] COLUMNS = {"id", "name", "en_name", "pinyin", "channel_code", "logo", "level",
            "category_bits", "epg_id", "region_id", "urls", "sort"};

    public static SQLiteDatabase db;
    public static Cursor cursor;
    public static final List channels = new ArrayList();
    public static int position;
    public static long categoryId;

    public static void setDatabase(SQLiteDatabase database) {
        synchronized (lock) {
            db = database;
        }
    }

    public static void closeDatabase() {
        synchronized (lock) {
            reset();
            if (db != null) db.close();
            db = null;
        }
    }

    /** Drops the current selection. */
    public static void reset() {
        synchronized (lock) {
            if (cursor != null) cursor.close();
            cursor = null;
            channels.clear();
            position = 0;
        }
    }

    public static boolean isOpen() {
        SQLiteDatabase d = db;
        return d != null && d.isOpen();
    }

    /** True once there is something to play, from the server or the user's lists. */
    public static boolean isReady() {
        return totalCount() > 0;
    }

    /** All channels, whatever the category. */
    public static int totalCount() {
        synchronized (lock) {
            int n = UserStore.getChannelCount();
            if (isOpen()) {
                Cursor c = db.rawQuery("SELECT COUNT(*) FROM channels", null);
                try {
                    if (c.moveToFirst()) n += c.getInt(0);
                } finally {
                    c.close();
                }
            }
            return n;
        }
    }

    /** Rows in the current selection. */
    public static int count() {
        synchronized (lock) {
            return channels.size();
        }
    }

    public static long currentCategoryId() {
        return categoryId;
    }

    public static void selectCategory(long id) {
        synchronized (lock) {
            reset();
            categoryId = id;
            ArrayList rows = new ArrayList();
            if (isOpen() && id >= -1L) {
                Cursor c = db.rawQuery("SELECT " + String.join(",", COLUMNS) + " FROM channels ORDER BY sort,id", null);
                try {
                    while (c.moveToNext()) {
                        Channel ch = readChannel(c);
                        if (id == -1L ? UserStore.isFavorite(ch.channelId) : ch.matchesCategory(id)) rows.add(ch);
                    }
                } finally {
                    c.close();
                }
            }
            if (id <= 0L) {
                ArrayList user;
                synchronized (UserStore.lock) {
                    UserStore.ensureLoaded();
                    user = new ArrayList(UserStore.channels);
                }
                for (Object o : user) {
                    Channel ch = (Channel) o;
                    if (id == 0L || (id == -1L ? UserStore.isFavorite(ch.channelId) : ch.matchesCategory(id))) rows.add(ch);
                }
            }
            MatrixCursor matrix = new MatrixCursor(COLUMNS, rows.size());
            for (Object o : rows) {
                Channel ch = (Channel) o;
                matrix.addRow(new Object[] {ch.channelId, ch.name, ch.englishName, ch.pinyin, ch.channelCode, ch.logoUrl,
                        ch.level, ch.categoryBits, ch.epgId, ch.regionId, AppUtils.joinUrls(ch.urls), channels.size()});
                channels.add(ch);
            }
            cursor = matrix;
            hasIndex(0);
        }
    }

    /** A channel from a row of the channels table. */
    public static Channel readChannel(Cursor c) {
        Channel ch = new Channel();
        ch.channelId = c.getLong(c.getColumnIndexOrThrow("id"));
        ch.name = nonNull(c.getString(c.getColumnIndexOrThrow("name")));
        ch.englishName = nonNull(c.getString(c.getColumnIndexOrThrow("en_name")));
        ch.pinyin = nonNull(c.getString(c.getColumnIndexOrThrow("pinyin")));
        ch.channelCode = c.getLong(c.getColumnIndexOrThrow("channel_code"));
        ch.logoUrl = nonNull(c.getString(c.getColumnIndexOrThrow("logo")));
        ch.level = c.getInt(c.getColumnIndexOrThrow("level"));
        ch.categoryBits = c.getLong(c.getColumnIndexOrThrow("category_bits"));
        ch.epgId = nonNull(c.getString(c.getColumnIndexOrThrow("epg_id")));
        ch.regionId = c.getLong(c.getColumnIndexOrThrow("region_id"));
        ch.urls.addAll(AppUtils.parseUrls(c.getString(c.getColumnIndexOrThrow("urls"))));
        return ch;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static Channel channelAt(int index) {
        synchronized (lock) {
            return index >= 0 && index < channels.size() ? (Channel) channels.get(index) : null;
        }
    }

    /** The row under the cursor; callers hold lock. */
    public static Channel current() {
        return channelAt(position);
    }

    public static int currentPosition() {
        return position;
    }

    /** Moves to the index and tells whether it is in the selection. */
    public static boolean hasIndex(int index) {
        synchronized (lock) {
            if (cursor == null || index < 0 || index >= channels.size()) return false;
            position = index;
            cursor.moveToPosition(index);
            return true;
        }
    }

    public static void setPosition(int index) {
        hasIndex(index);
    }

    /** One row back, from the first to the last. */
    public static boolean movePrevious() {
        synchronized (lock) {
            int n = channels.size();
            return n > 0 && hasIndex(position <= 0 ? n - 1 : position - 1);
        }
    }

    /** Moves to the channel with that id. */
    public static boolean findChannel(long id) {
        synchronized (lock) {
            for (int i = 0; i < channels.size(); i++) {
                if (((Channel) channels.get(i)).channelId == id) return hasIndex(i);
            }
            return false;
        }
    }

    /** Moves to the channel with that number. */
    public static boolean containsChannel(long number) {
        synchronized (lock) {
            for (int i = 0; i < channels.size(); i++) {
                if (((Channel) channels.get(i)).channelCode == number) return hasIndex(i);
            }
            return false;
        }
    }

    /** Adds the number of every catalog channel. */
    public static void loadChannelIds(Set ids) {
        synchronized (lock) {
            if (!isOpen()) return;
            Cursor c = db.rawQuery("SELECT channel_code FROM channels", null);
            try {
                while (c.moveToNext()) ids.add(c.getLong(0));
            } finally {
                c.close();
            }
        }
    }
}

package app.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.config.Channel;
import app.config.ChannelCategory;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class UserStore {
    public static final Object lock = new Object();
    public static final LinkedHashMap favorites = new LinkedHashMap();
    public static final ArrayList categories = new ArrayList();
    public static final ArrayList channels = new ArrayList();
    public static final LinkedHashMap channelsById = new LinkedHashMap();
    public static SQLiteDatabase db;
    public static boolean favsLoaded;

    public static final ArrayList getCategories() {
        ArrayList arrayList;
        synchronized (lock) {
            arrayList = new ArrayList(categories);
        }
        return arrayList;
    }

    public static final ArrayList getCategoryChannels(long categoryId) {
        ArrayList result;
        synchronized (lock) {
            result = new ArrayList();
            for (int i = 0; i < channels.size(); i++) {
                Channel ch = (Channel) channels.get(i);
                if (ch != null && ch.categoryBits == categoryId) {
                    result.add(ch);
                }
            }
        }
        return result;
    }

    public static final Channel getChannel(long channelId) {
        Channel channel;
        synchronized (lock) {
            channel = (Channel) channelsById.get(channelId);
        }
        return channel;
    }

    public static final int getChannelCount() {
        int size;
        synchronized (lock) {
            size = channels.size();
        }
        return size;
    }

    public static final boolean reorderCategories(long[] order) {
        if (order.length == 0) {
            return false;
        }
        synchronized (lock) {
            LinkedHashMap byId = new LinkedHashMap();
            for (int i = 0; i < categories.size(); i++) {
                ChannelCategory c = (ChannelCategory) categories.get(i);
                if (c != null) {
                    byId.put(Long.valueOf(c.categoryId), c);
                }
            }
            ArrayList sorted = new ArrayList();
            HashSet seen = new HashSet();
            for (int i = 0; i < order.length; i++) {
                ChannelCategory c2 = (ChannelCategory) byId.get(Long.valueOf(order[i]));
                if (c2 != null && seen.add(Long.valueOf(c2.categoryId))) {
                    sorted.add(c2);
                }
            }
            for (int i = 0; i < categories.size(); i++) {
                ChannelCategory c3 = (ChannelCategory) categories.get(i);
                if (c3 != null && seen.add(Long.valueOf(c3.categoryId))) {
                    sorted.add(c3);
                }
            }
            for (int i = 0; i < sorted.size(); i++) {
                ((ChannelCategory) sorted.get(i)).sortOrder = i;
            }
            categories.clear();
            categories.addAll(sorted);
            rebuildChannels(groupChannelsByCategory());
            return persist();
        }
    }

    public static final boolean reorderChannels(long categoryId, long[] order) {
        synchronized (lock) {
            if (!hasCategory(categoryId)) {
                return false;
            }
            LinkedHashMap grouped = groupChannelsByCategory();
            ArrayList list = (ArrayList) grouped.get(Long.valueOf(categoryId));
            if (list == null) {
                return false;
            }
            LinkedHashMap byId = new LinkedHashMap();
            for (int i = 0; i < list.size(); i++) {
                Channel c = (Channel) list.get(i);
                if (c != null) {
                    byId.put(Long.valueOf(c.channelId), c);
                }
            }
            ArrayList sorted = new ArrayList();
            HashSet seen = new HashSet();
            for (int i = 0; i < order.length; i++) {
                Channel c2 = (Channel) byId.get(Long.valueOf(order[i]));
                if (c2 != null && seen.add(Long.valueOf(c2.channelId))) {
                    sorted.add(c2);
                }
            }
            for (int i = 0; i < list.size(); i++) {
                Channel c3 = (Channel) list.get(i);
                if (c3 != null && seen.add(Long.valueOf(c3.channelId))) {
                    sorted.add(c3);
                }
            }
            grouped.put(Long.valueOf(categoryId), sorted);
            rebuildChannels(grouped);
            return persist();
        }
    }

    public static final boolean renameCategory(String name, long categoryId) {
        String short16;
        if (!isCategoryId(categoryId) || (short16 = truncate(24, name)).length() == 0) {
            return false;
        }
        synchronized (lock) {
            ChannelCategory target = null;
            for (int i = 0; i < categories.size(); i++) {
                ChannelCategory c = (ChannelCategory) categories.get(i);
                if (c != null && c.categoryId == categoryId) {
                    target = c;
                }
            }
            if (target == null) {
                return false;
            }
            target.categoryName = short16;
            target.englishName = short16;
            return persist();
        }
    }

    public static final boolean updateChannel(long channelId, long categoryBits, String name, String urlText, String epgId) {
        if (!isCustomChannelId(channelId)) {
            return false;
        }
        String shortName = truncate(48, name);
        ArrayList urls = AppUtils.parseUrls(urlText);
        if (shortName.length() == 0 || urls.isEmpty()) {
            return false;
        }
        synchronized (lock) {
            if (!hasCategory(categoryBits)) {
                return false;
            }
            Channel target = (Channel) channelsById.get(Long.valueOf(channelId));
            if (target == null) {
                return false;
            }
            target.name = shortName;
            target.englishName = shortName;
            target.categoryBits = categoryBits;
            target.epgId = truncate(64, epgId);
            target.urls.clear();
            target.urls.addAll(urls);
            return persist();
        }
    }

    public static final int mergeChannels(List imported, List channelList) {
        if (channelList == null || channelList.isEmpty()) {
            return 0;
        }
        synchronized (lock) {
            LinkedHashMap importedCategories = new LinkedHashMap();
            if (imported != null) {
                for (int i = 0; i < imported.size(); i++) {
                    ChannelCategory c = (ChannelCategory) imported.get(i);
                    if (c != null && !TextUtils.isEmpty(c.categoryName)) {
                        importedCategories.put(Long.valueOf(c.categoryId), c.categoryName);
                    }
                }
            }
            LinkedHashMap existingCategories = new LinkedHashMap();
            for (int i = 0; i < categories.size(); i++) {
                ChannelCategory c2 = (ChannelCategory) categories.get(i);
                if (c2 != null && !TextUtils.isEmpty(c2.categoryName)) {
                    existingCategories.put(c2.categoryName, Long.valueOf(c2.categoryId));
                }
            }
            LinkedHashMap existingChannels = new LinkedHashMap();
            for (int i = 0; i < channels.size(); i++) {
                Channel ch = (Channel) channels.get(i);
                if (ch != null && !TextUtils.isEmpty(ch.name)) {
                    existingChannels.put(ch.categoryBits + "\u0000" + ch.name, ch);
                }
            }
            int added = 0;
            for (int i = 0; i < channelList.size(); i++) {
                Channel src = (Channel) channelList.get(i);
                if (src != null && !TextUtils.isEmpty(src.name) && !src.urls.isEmpty()) {
                    String categoryName = (String) importedCategories.get(Long.valueOf(src.categoryBits));
                    if (TextUtils.isEmpty(categoryName)) {
                        categoryName = "\u81ea\u5b9a\u4e49";
                    }
                    Long targetCategory = (Long) existingCategories.get(categoryName);
                    if (targetCategory == null) {
                        if (categories.size() >= 99) {
                            continue;
                        }
                        long newCategoryId = nextCategoryId();
                        if (newCategoryId == 0) {
                            continue;
                        }
                        ChannelCategory ch2 = new ChannelCategory();
                        ch2.categoryId = newCategoryId;
                        ch2.categoryName = truncate(24, categoryName);
                        ch2.englishName = ch2.categoryName;
                        ch2.sortOrder = categories.size();
                        categories.add(ch2);
                        targetCategory = Long.valueOf(newCategoryId);
                        existingCategories.put(categoryName, targetCategory);
                    }
                    String key = targetCategory.longValue() + "\u0000" + truncate(48, src.name);
                    Channel targetChannel = (Channel) existingChannels.get(key);
                    if (targetChannel == null) {
                        if (channels.size() >= 999) {
                            break;
                        }
                        long targetId = nextChannelId();
                        if (targetId == 0) {
                            break;
                        }
                        Channel ch3 = new Channel();
                        ch3.channelId = targetId;
                        ch3.name = truncate(48, src.name);
                        ch3.englishName = ch3.name;
                        ch3.categoryBits = targetCategory;
                        ch3.epgId = truncate(64, src.epgId);
                        ch3.level = 0;
                        ch3.channelCode = nextSortNumber();
                        for (int j = 0; j < src.urls.size(); j++) {
                            String url = (String) src.urls.get(j);
                            if (!TextUtils.isEmpty(url)) {
                                if (ch3.urls.size() >= 8) {
                                    break;
                                }
                                if (!AppUtils.containsUrl(url, ch3.urls)) {
                                    ch3.urls.add(url);
                                }
                            }
                        }
                        if (ch3.urls.isEmpty()) {
                            continue;
                        }
                        channels.add(ch3);
                        channelsById.put(Long.valueOf(targetId), ch3);
                        existingChannels.put(key, ch3);
                    } else {
                        for (int j = 0; j < src.urls.size(); j++) {
                            String url2 = (String) src.urls.get(j);
                            if (!TextUtils.isEmpty(url2)) {
                                if (targetChannel.urls.size() >= 8) {
                                    break;
                                }
                                if (!AppUtils.containsUrl(url2, targetChannel.urls)) {
                                    targetChannel.urls.add(url2);
                                }
                            }
                        }
                    }
                    added++;
                }
            }
            return persist() ? added : 0;
        }
    }

    public static final int moveChannels(long targetCategoryId, long[] channelIds) {
        if (channelIds.length == 0) {
            return 0;
        }
        synchronized (lock) {
            if (!hasCategory(targetCategoryId)) {
                return -1;
            }
            HashSet selected = new HashSet();
            for (int i = 0; i < channelIds.length; i++) {
                if (isCustomChannelId(channelIds[i])) {
                    selected.add(Long.valueOf(channelIds[i]));
                }
            }
            if (selected.isEmpty()) {
                return 0;
            }
            ArrayList movedChannels = new ArrayList();
            int moved = 0;
            for (int i = 0; i < channels.size(); i++) {
                Channel ch = (Channel) channels.get(i);
                if (ch != null && selected.contains(Long.valueOf(ch.channelId))) {
                    if (ch.categoryBits != targetCategoryId) {
                        ch.categoryBits = targetCategoryId;
                        moved++;
                    }
                    movedChannels.add(ch);
                }
            }
            LinkedHashMap grouped = groupChannelsByCategory();
            ArrayList list = (ArrayList) grouped.get(Long.valueOf(targetCategoryId));
            if (list == null) {
                return -1;
            }
            HashSet movedIds = new HashSet();
            for (int i = 0; i < movedChannels.size(); i++) {
                movedIds.add(Long.valueOf(((Channel) movedChannels.get(i)).channelId));
            }
            ArrayList sorted = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                Channel ch2 = (Channel) list.get(i);
                if (ch2 != null && !movedIds.contains(Long.valueOf(ch2.channelId))) {
                    sorted.add(ch2);
                }
            }
            sorted.addAll(movedChannels);
            grouped.put(Long.valueOf(targetCategoryId), sorted);
            rebuildChannels(grouped);
            return persist() ? moved : -1;
        }
    }

    public static final long[] getFavoriteIds() {
        long[] ids;
        synchronized (lock) {
            ensureLoaded();
            ids = new long[favorites.size()];
            int i = 0;
            Iterator it = favorites.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                ids[i] = ((Long) e.getKey()).longValue();
                i++;
            }
        }
        return ids;
    }

    public static final boolean isFavorite(long channelId) {
        boolean favorite = false;
        if (channelId <= 0) {
            return false;
        }
        synchronized (lock) {
            ensureLoaded();
            if (favorites.containsKey(Long.valueOf(channelId))) {
                favorite = true;
            }
        }
        return favorite;
    }

    public static final void ensureLoaded() {
        if (!favsLoaded && db != null) {
            loadFavorites();
        }
    }

    public static final void fixSortOrder() {
        synchronized (lock) {
            ensureLoaded();
            if (hasSortConflicts()) {
                writeTvList(new ArrayList<>(categories), new ArrayList<>(channels));
                AppUtils.logInfo("UserStore: remapped custom 台号 from 501");
            }
        }
    }

    public static final boolean hasSortConflicts() {
        HashSet external = new HashSet();
        ChannelCatalog.loadChannelIds(external);
        HashSet used = new HashSet();
        boolean changed = false;
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = (Channel) channels.get(i);
            if (ch != null) {
                long code = ch.channelCode;
                if (code < 501 || external.contains(Long.valueOf(code)) || used.contains(Long.valueOf(code))) {
                    long code2 = 501;
                    while (external.contains(Long.valueOf(code2)) || used.contains(Long.valueOf(code2))) {
                        code2++;
                    }
                    ch.channelCode = code2;
                    code = code2;
                    changed = true;
                }
                used.add(Long.valueOf(code));
            }
        }
        return changed;
    }

    public static final long nextSortNumber() {
        HashSet used = new HashSet();
        ChannelCatalog.loadChannelIds(used);
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = (Channel) channels.get(i);
            if (ch != null && ch.channelCode > 0) {
                used.add(Long.valueOf(ch.channelCode));
            }
        }
        long candidate = 501;
        while (used.contains(Long.valueOf(candidate))) {
            candidate++;
        }
        return candidate;
    }

    // Custom category ids run from -100 down to -199; returns 0 when all are taken.
    public static final long nextCategoryId() {
        boolean[] used = new boolean[100];
        for (int i = 0; i < categories.size(); i++) {
            ChannelCategory c = (ChannelCategory) categories.get(i);
            if (c != null) {
                long slot = (-100) - c.categoryId;
                if (slot >= 0 && slot < 100) {
                    used[(int) slot] = true;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (!used[i]) {
                return (-100) - i;
            }
        }
        return 0;
    }

    // Custom channel ids run from 900001 to 900999; returns 0 when all are taken.
    public static final long nextChannelId() {
        for (int i = 1; i <= 999; i++) {
            long id = 900000 + i;
            if (!channelsById.containsKey(Long.valueOf(id))) {
                return id;
            }
        }
        return 0;
    }

    public static final boolean isCategoryId(long categoryId) {
        return categoryId <= -100 && categoryId > -200;
    }

    public static final boolean isCustomChannelId(long channelId) {
        return channelId > 900000 && channelId <= 900999;
    }

    public static final boolean hasCategory(long categoryId) {
        if (!isCategoryId(categoryId)) {
            return false;
        }
        for (int i = 0; i < categories.size(); i++) {
            ChannelCategory c = (ChannelCategory) categories.get(i);
            if (c != null && c.categoryId == categoryId) {
                return true;
            }
        }
        return false;
    }

    public static final String truncate(int maxLength, String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    public static final boolean persist() {
        boolean ok = writeTvList(new ArrayList<>(categories), new ArrayList<>(channels));
        loadTvList();
        return ok;
    }

    public static final LinkedHashMap groupChannelsByCategory() {
        LinkedHashMap grouped = new LinkedHashMap();
        for (int i = 0; i < categories.size(); i++) {
            ChannelCategory c = (ChannelCategory) categories.get(i);
            if (c != null) {
                grouped.put(Long.valueOf(c.categoryId), new ArrayList());
            }
        }
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = (Channel) channels.get(i);
            if (ch != null) {
                ArrayList list = (ArrayList) grouped.get(Long.valueOf(ch.categoryBits));
                if (list != null) {
                    list.add(ch);
                }
            }
        }
        return grouped;
    }

    public static final void rebuildChannels(LinkedHashMap grouped) {
        channels.clear();
        for (int i = 0; i < categories.size(); i++) {
            ChannelCategory c = (ChannelCategory) categories.get(i);
            if (c != null) {
                ArrayList list = (ArrayList) grouped.get(Long.valueOf(c.categoryId));
                if (list != null) {
                    channels.addAll(list);
                }
            }
        }
    }

    public static final void loadFavorites() {
        Cursor c = null;
        favorites.clear();
        favsLoaded = true;
        if (db == null) {
            return;
        }
        try {
            c = db.rawQuery("SELECT channel_id,sort FROM favlist ORDER BY sort,channel_id", null);
            while (c != null && c.moveToNext()) {
                long channelId = c.getLong(0);
                if (channelId > 0) {
                    favorites.put(Long.valueOf(channelId), Integer.valueOf(c.getInt(1)));
                }
            }
        } catch (Throwable th) {
            AppUtils.logError("UserStore: load favs failed", th);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable th2) {
                }
            }
        }
    }

    public static final void loadTvList() {
        Cursor c = null;
        categories.clear();
        channels.clear();
        channelsById.clear();
        if (db == null) {
            return;
        }
        try {
            c = db.rawQuery("SELECT id,name,sort FROM tvcat ORDER BY sort,id", null);
            while (c != null && c.moveToNext()) {
                ChannelCategory cat = new ChannelCategory();
                cat.categoryId = c.getLong(0);
                cat.categoryName = c.getString(1);
                cat.englishName = cat.categoryName;
                cat.sortOrder = c.getInt(2);
                categories.add(cat);
            }
        } catch (Throwable th) {
            AppUtils.logError("UserStore: load tvcat failed", th);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable th2) {
                }
            }
        }
        try {
            c = db.rawQuery("SELECT id,cat_id,name,epg_id,urls,sort FROM tvch ORDER BY ord,sort,id", null);
        } catch (Throwable th3) {
            // Older tables may lack the "ord" column
            try {
                c = db.rawQuery("SELECT id,cat_id,name,epg_id,urls,sort FROM tvch ORDER BY sort,id", null);
            } catch (Throwable th4) {
                AppUtils.logError("UserStore: load tvch failed", th4);
                return;
            }
        }
        try {
            while (c != null && c.moveToNext()) {
                Channel ch = new Channel();
                ch.channelId = c.getLong(0);
                ch.categoryBits = c.getLong(1);
                ch.name = c.getString(2);
                ch.englishName = ch.name;
                ch.epgId = c.getString(3);
                String urls = c.getString(4);
                ch.channelCode = c.getInt(5);
                if (urls != null && urls.length() > 0) {
                    ch.urls.addAll(AppUtils.parseUrls(urls));
                }
                if (!ch.urls.isEmpty()) {
                    channels.add(ch);
                    channelsById.put(Long.valueOf(ch.channelId), ch);
                }
            }
        } catch (Throwable th5) {
            AppUtils.logError("UserStore: load tvch failed", th5);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable th6) {
                }
            }
        }
    }

    public static final boolean writeTvList(ArrayList categoryList, ArrayList channelList) {
        if (db == null) {
            return false;
        }
        try {
            db.beginTransaction();
            db.delete("tvcat", null, null);
            db.delete("tvch", null, null);
            for (int i = 0; i < categoryList.size(); i++) {
                ChannelCategory c = (ChannelCategory) categoryList.get(i);
                if (c != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", Long.valueOf(c.categoryId));
                    String categoryName = c.categoryName;
                    if (categoryName == null) {
                        categoryName = "";
                    }
                    cv.put("name", categoryName);
                    cv.put("sort", Integer.valueOf(c.sortOrder));
                    db.insertOrThrow("tvcat", null, cv);
                }
            }
            for (int i = 0; i < channelList.size(); i++) {
                Channel ch = (Channel) channelList.get(i);
                if (ch != null) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("id", Long.valueOf(ch.channelId));
                    cv2.put("cat_id", Long.valueOf(ch.categoryBits));
                    String channelName = ch.name;
                    if (channelName == null) {
                        channelName = "";
                    }
                    cv2.put("name", channelName);
                    String epgId = ch.epgId;
                    if (epgId == null) {
                        epgId = "";
                    }
                    cv2.put("epg_id", epgId);
                    cv2.put("urls", AppUtils.joinUrls(ch.urls));
                    cv2.put("sort", Integer.valueOf((int) ch.channelCode));
                    cv2.put("ord", Integer.valueOf(i));
                    db.insertOrThrow("tvch", null, cv2);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (Throwable th) {
            AppUtils.logError("UserStore: write tvlist failed", th);
            try {
                db.endTransaction();
            } catch (Throwable th2) {
            }
            return false;
        }
    }
}

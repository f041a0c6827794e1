package app.model;

import app.config.Channel;
import app.config.ChannelCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A parsed channel list. The builder (no argument) collects categories by name in a map; the
 * result (with a capacity) holds plain lists: ChannelCategory in categoryList and Channel in
 * channelList, each channel's categoryBits naming its category's id.
 */
public final class ChannelData {
    public Object categoryList;
    public Object channelList;

    public ChannelData() {
        categoryList = new LinkedHashMap();
        channelList = new ArrayList();
    }

    public ChannelData(int capacity) {
        categoryList = new ArrayList(capacity);
        channelList = new ArrayList(capacity);
    }

    /** One line of a list: its category (by name), channel name, stream URL and EPG id. */
    public void addChannel(String category, String name, String url, String epgId) {
        LinkedHashMap categories = (LinkedHashMap) categoryList;
        ChannelCategory cat = (ChannelCategory) categories.get(category);
        if (cat == null) {
            cat = new ChannelCategory();
            cat.categoryId = categories.size() + 1;
            cat.categoryName = category;
            categories.put(category, cat);
        }
        Channel ch = new Channel();
        ch.name = name;
        ch.categoryBits = cat.categoryId;
        ch.epgId = epgId == null ? "" : epgId;
        ch.urls.add(url);
        ((ArrayList) channelList).add(ch);
    }

    public void copyInto(ChannelData result) {
        ((ArrayList) result.categoryList).addAll(((LinkedHashMap) categoryList).values());
        ((ArrayList) result.channelList).addAll((ArrayList) channelList);
    }
}

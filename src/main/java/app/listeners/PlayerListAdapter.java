/*
 * ListView adapter that reads from one of two sources by mode: mode 0 lists activity.categories,
 * any other mode lists ChannelCatalog. A row is inflated only when no convertView is given and is
 * otherwise reused. Filling the row is left to the activity's bindCategoryRow or bindChannelRow.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.cache.ChannelCatalog;
import app.config.Channel;

import com.hd.zhibo.R;
import com.galnotor.live.ui.PlayerActivity;

// 通用列表 Adapter：mode 0 为分类列表，其余为频道列表
public final class PlayerListAdapter extends BaseAdapter {
    public int mode;
    public final PlayerActivity activity;
    public PlayerListAdapter(PlayerActivity activity) {
        this(activity, 0);
    }
    public PlayerListAdapter(PlayerActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }
    /**
     * The tag argument is not used; this overload only selects channel mode 1.
     */
    public PlayerListAdapter(PlayerActivity activity, Object tag) {
        this(activity, 1);
    }
    public final int getCount() { return mode == 0 ? activity.categories.size() : ChannelCatalog.count(); }
    public final Object getItem(int position) {
        return mode == 0 ? activity.categories.get(position) : ChannelCatalog.channelAt(position);
    }
    public final long getItemId(int position) {
        if(mode == 0) return position;
        Channel ch = ChannelCatalog.channelAt(position);
        // Channel rows use channelId as the item id. Rows with a null channel or an id of 0 or
        // below all report Long.MIN_VALUE.
        return (ch != null && ch.channelId > 0L) ? ch.channelId : Long.MIN_VALUE;
    }
    /**
     * Only mode 1 reports stable ids; modes 2 and up also list channels but return BaseAdapter's
     * default, which is false.
     */
    public final boolean hasStableIds() { return mode == 1 || super.hasStableIds(); }
    public final View getView(int position, View convertView, ViewGroup parent) {
        if(mode == 0) {
            View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_category, parent, false);
            activity.bindCategoryRow(position, row);
            return row;
        }
        View row = convertView != null ? convertView
            : LayoutInflater.from(activity).inflate(R.layout.item_channel, parent, false);
        Channel ch = ChannelCatalog.channelAt(position);
        // A null channel skips binding, and the row is returned as it was inflated or recycled.
        if(ch != null) activity.bindChannelRow(row, position, ch);
        return row;
    }
}

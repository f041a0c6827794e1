/*
 * A long press toggles the favourite state of the pressed channel, and the result of
 * toggleFavorite tells the list whether the event was consumed.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.galnotor.live.ui.PlayerActivity;

/** Long-press on a channel list entry. */
public final class PlayerItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final PlayerActivity activity;
    public PlayerItemLongClickListener(PlayerActivity a) { this.activity = a; }
    @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        // A non-positive row id falls back to looking up the channel by position.
        long rid = id > 0 ? id : PlayerActivity.channelIdAt(p, pos);
        return activity.toggleFavorite(rid);
    }
}

/*
 * Handles taps in the player lists: mode 0 selects the tapped group and moves focus to the channel
 * list, and any other mode plays the tapped channel.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.galnotor.live.ui.PlayerActivity;

/** Player list click callbacks: mode 0 selects a group, the other mode opens the clicked channel. */
public final class PlayerItemClickListener implements AdapterView.OnItemClickListener {

    public final int mode;
    public final PlayerActivity activity;

    public PlayerItemClickListener(PlayerActivity a, int mode) {
        this.mode = mode;
        this.activity = a;
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        switch (mode) {
            case 0: activity.selectCategory(pos); if (activity.channelList != null) activity.channelList.requestFocus(); break;
            // The adapter row id is used when it is positive; an id of 0 or -1 falls back to
            // looking up the channel by position.
            default: long rid = id > 0 ? id : PlayerActivity.channelIdAt(p, pos); activity.playChannelById(rid); break;
        }
    }
}

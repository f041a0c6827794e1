/*
 * Spinner callbacks that refresh the player panel. Mode 0 refreshes the category rows and selects
 * the chosen category; any other mode refreshes the channel rows.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.galnotor.live.ui.PlayerActivity;

/** Spinner selection callbacks of the player; {@code mode} picks which part of the panel is refreshed. */
public final class PlayerSelectListener implements AdapterView.OnItemSelectedListener {

    public final int mode;
    public final PlayerActivity activity;

    public PlayerSelectListener(PlayerActivity a, int mode) {
        this.mode = mode;
        this.activity = a;
    }

    @Override
    public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        switch (mode) {
            // Rows are refreshed before selectCategory runs with the spinner position.
            case 0: activity.refreshCategoryRows(); activity.selectCategory(pos); break;
            default: activity.refreshChannelRows(); break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> p) {
        switch (mode) {
            case 0: activity.refreshCategoryRows(); break;
            default: activity.refreshChannelRows(); break;
        }
    }
}

package app.listeners;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Click listener for an option cell/button — closes its dialog or marks it
 * selected in its group, and invokes the callback.
 */
public final class OptionClickListener implements View.OnClickListener {
    /**
     * Holds a Dialog for kind 0 or a LinearLayout for kind 1. Both are KeyEvent.Callback, which
     * lets one field carry either.
     */
    public final KeyEvent.Callback target;

    public final int kind;

    // Callback told the chosen index; may be null.
    public final IntCallback callback;

    /** @param target dialog dismissed on click
     * @param callback callback invoked on option click
     * @param index index of the selected option */
    public OptionClickListener(Dialog target, IntCallback callback, int index) {
        kind = 0;
        this.target = target;
        this.callback = callback;
        this.index = index;
    }

    // The index to report, or the child index to mark as selected.
    public final int index;

    /** @param group track group being selected
     * @param index index of the selected track
     * @param listener selection callback, may be null */
    public OptionClickListener(LinearLayout group, int index, TrackSelectListener listener) {
        // The TrackSelectListener is stored as the IntCallback, so it receives the index after the
        // row is marked.
        kind = 1;
        this.target = group;
        this.index = index;
        this.callback = listener;
    }

 
    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                // Close dialog then run the callback with the chosen index.
                ((Dialog) target).dismiss();
                if (callback != null) callback.accept(index);
                break;
            default:
                // Clear selection across the group then mark the chosen one.
                LinearLayout l = (LinearLayout) target;
                // A null group skips the highlight, but the callback still runs.
                if (l != null) {
                    for (int i = 0; i < l.getChildCount(); i++) {
                        // Every child is set, so exactly one row ends up selected, or none when
                        // the index is out of range.
                        l.getChildAt(i).setSelected(i == index);
                    }
                }
                if (callback != null) callback.accept(index);
                break;
        }
    }
}

/*
 * Each time a view gains or loses focus, it re-queries its drawable state, so a state-list
 * background or image switches between its focused and unfocused look. The hasFocus argument
 * itself is not read.
 */
package app.listeners;

import android.view.View;

/** Refreshes the view's drawable state when its focus changes. */
public final class DrawableFocusListener implements View.OnFocusChangeListener {
    public final int mode;

    public DrawableFocusListener(int mode) {
        this.mode = mode;
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                v.refreshDrawableState();
                break;
            case 1:
                v.refreshDrawableState();
                break;
            case 2:
                v.refreshDrawableState();
                break;
            default:
                v.refreshDrawableState();
                break;
        }
    }
}

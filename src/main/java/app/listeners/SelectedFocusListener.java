package app.listeners;

import android.view.View;

/** Mirrors focus into the selected state of a view and refreshes its drawable state. */
public final class SelectedFocusListener implements View.OnFocusChangeListener {
    public final View view;

    public SelectedFocusListener(View view) {
        this.view = view;
    }

    public final void onFocusChange(View v, boolean has) {
        // Sets the stored view, not v, so focus on one view can drive another view's selected
        // state.
        view.setSelected(has);
        // refreshDrawableState() forces the StateListDrawable to re-pick its branch.
        view.refreshDrawableState();
    }
}

package app.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List hover listener — moves the list selection to the item under the
 * hovering pointer so D-pad navigation can resume from the hovered position.
 */
public final class ListHoverFocusListener implements View.OnHoverListener {
 
    /**
     * The listener always returns false, so the list keeps its own hover handling. It only moves
     * the selection.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        // Ignore views that aren't lists.
        if (!(view instanceof ListView)) return false;
        // Only react to hover enter and move.
        int a = event.getActionMasked();
        if (a != MotionEvent.ACTION_HOVER_MOVE && a != MotionEvent.ACTION_HOVER_ENTER) return false;
        ListView lv = (ListView) view;
        // pointToPosition gives -1 when no row is under the pointer, and the p >= 0 test excludes
        // that.
        int p = lv.pointToPosition((int) event.getX(), (int) event.getY());
        // Changing selection snaps the keyboard cursor to the hovered row so further arrow keys continue from there.
        if (p >= 0 && p != lv.getSelectedItemPosition()) {
            // Requesting focus even if the list currently lacks it so the selection indicator becomes visible.
            if (!lv.hasFocus()) lv.requestFocus();
            lv.setSelection(p);
        }  return false;
    }
}

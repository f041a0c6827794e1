/*
 * Routes an editor action either to SetupActivity.submitServer or to a supplied Runnable,
 * depending on the action code given at construction. The target must have the type that code
 * expects, or the cast throws.
 */
package app.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.galnotor.live.ui.SetupActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int action;

    public final Object target;

    public EditorActionListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.action) {
            case 0:
                // Code 0 submits only on the IME Done action or an Enter key event. A null event
                // with any other action id returns false, so the field's default handling runs.
                if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                SetupActivity.submitServer((SetupActivity)this.target);
                return true;
            default:
                ((Runnable)this.target).run();
                return true;
        }
    }
}

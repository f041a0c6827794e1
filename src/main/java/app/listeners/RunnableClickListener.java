/*
 * Click listener that runs the given Runnable on each click, whichever view it is attached to.
 */
package app.listeners;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    public final void onClick(View v) {
        action.run();
    }
}

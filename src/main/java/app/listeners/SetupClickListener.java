/*
 * Handles clicks on the setup screen. Code 0 submits the entered server, and any other code opens
 * the About screen.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;

    public final int action;

    public SetupClickListener(SetupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                // Uses the same submit path as code 0 of EditorActionListener, so a button click
                // and the keyboard Done action behave alike.
                SetupActivity.submitServer(activity);
                return;
            default:
                Intent intent  = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
        }
    }
}

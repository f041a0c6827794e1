package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SplashActivity;

/**
 * On click listener — runs one of several actions depending on its kind.
 */
public final class ActionClickListener implements View.OnClickListener {
    // Which action to run and the activity/task to run it against.
    public final int action;

    public final Object target;

    /** @param action action code
     * @param target activity/task the action runs against */
    public ActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Each case casts target to a fixed type, so a mismatched target throws
        // ClassCastException, except in case 1 where the throwable is swallowed.
        switch (action) {
            case 0:
                ((AboutActivity) target).finish();
                break;
            case 1:
                // Open the Telegram channel URL in a browser intent.
                try {
                    // Here target is the UiUpdateTask built for the QR image. Its owner
                    // ImageLoadTask carries the AboutActivity and the source string.
                    AboutActivity a = ((AboutActivity) ((ImageLoadTask) ((UiUpdateTask) target).owner).context);
                    a.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse((String) ((ImageLoadTask) ((UiUpdateTask) target).owner).source)));
                } catch (Throwable ignored) {
                }
                break;
            case 2:
                ((PlayerActivity) target).dismissSplashNow();
                break;
            // Any code other than 0 to 2 expects a SplashActivity target. Clicks before
            // splashReady are dropped, not queued.
            default:
                // Continue only once the splash is ready.
                SplashActivity s = (SplashActivity) target;
                if (s.splashReady) {
                    s.goToPlayer();
                }
                break;
        }
    }
}

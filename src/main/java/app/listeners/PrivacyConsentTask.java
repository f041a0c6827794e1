/*
 * Applies the user's answer to the privacy prompt: kind 0 saves consent version 2 in "ms_cfg" and
 * starts the loading wait, and any other kind marks the splash finished and closes its task's
 * activities.
 */
package app.listeners;

import app.util2.AppUtils;

import com.galnotor.live.ui.SplashActivity;

/** Privacy consent callbacks: kind 0 accepts, the other kind declines and exits. */
public final class PrivacyConsentTask implements Task {
    public final int kind;
    public final SplashActivity activity;

    public PrivacyConsentTask(SplashActivity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.getSharedPreferences("ms_cfg", android.content.Context.MODE_PRIVATE)
                    .edit().putLong("privacy_ver", 2L).apply();
                AppUtils.logInfo("privacy consent accepted ver=2");
                activity.startLoadingWait();
                break;
            default:
                // finished is set first so that the splash loops polling it stop.
                activity.finished = true;
                activity.finishAffinity();
                break;
        }
    }
}

package app.ui;

import android.app.Activity;

import app.listeners.Task;
import app.util2.UpdateTask;
import app.util2.UpgradeInfo;

/**
 * "Update now": downloads and checks the APK on its own thread, then hands it to the installer.
 */
public final class UpdateNowTask implements Task {
    public final Activity activity;
    public final UpgradeInfo info;

    public UpdateNowTask(Activity activity, UpgradeInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void run() {
        new Thread(new UpdateTask(activity, info, 3), "ms-upgrade").start();
    }
}

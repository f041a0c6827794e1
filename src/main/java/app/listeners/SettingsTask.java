package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;


import app.util2.AppUtils;

import java.io.File;

/**
 * Confirm action: code 0 opens a settings screen for this package; any other code deletes the file
 * from AppUtils.crashLogFile.
 */
public final class SettingsTask implements Task {

    public final Activity activity;

    public final int action;

    public SettingsTask(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                try {
                    Intent intent;
                    // All-files access screen on API 30+, app details screen otherwise
                    if (Build.VERSION.SDK_INT >= 30) {
                        intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + (this.activity.getPackageName())));
                    }else{
                        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + (this.activity.getPackageName())));
                    }
                    // A device without the all-files screen gets the app details screen; a failure
                    // there too is swallowed.
                    this.activity.startActivity(intent);
                } catch (Throwable th) {
                    try {
                        this.activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + (this.activity.getPackageName()))));
                    } catch (Throwable th2) { }
                }
                break;
            default:
                // The file is deleted only if one is returned and exists. A failed delete is
                // ignored.
                final File log = AppUtils.crashLogFile(activity);
                if (log != null && log.exists()) {
                    log.delete();
                    break;
                }
                break;
        }
    }
}

package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import app.util2.AppUtils;
import app.util2.UpdateTask;
import app.util2.UpdateManager;
import app.util2.UpgradeInfo;
import app.config.AppConfig;

import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;

import java.util.Locale;

/**
 * Runnable that either marks a notice as seen and closes it, or checks
 * whether an app upgrade is available.
 */
public final class NoticeTask implements Runnable {
    public final Activity context;

    // Notice version to store, or the version to compare upgrades against.
    public final long noticeVersion;

    public final int kind;

    /** @param playerActivity player activity
     * @param v version of the notice marked as seen */
    public NoticeTask(PlayerActivity playerActivity, long v) {
        kind = 0;
        this.context = playerActivity;
        this.noticeVersion = v;
    }

    /** Upgrade check against version 308. */
    public NoticeTask(Activity a) {
        kind = 1;
        context = a;
        // noticeVersion doubles as the baseline that hasNewerVersion compares against.
        noticeVersion = 308L;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The version is saved before the dialog closes, so the notice counts as seen even
                // if dismiss throws.
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                    .putLong("notice_ver", noticeVersion)
                    .apply();
                Dialog d = AppUtils.noticeDialog;
                // The static reference is cleared first, so a second run finds null and closes
                // nothing.
                AppUtils.noticeDialog = null;
                if (d != null) {
                    try {
                        if (d.isShowing()) d.dismiss();
                    } catch (Throwable ignored) { }
                }
    
                break;
            default:
                // Build upgrade info from the loaded app config, if it names a version and a URL.
                UpgradeInfo info = null;
                App instance = App.instance;
                if (instance != null) {
                    AppConfig config = instance.config;
                    if (config != null) {
                        String rawUrl = config.apkUrl;
                        String url;
                        if (rawUrl == null) {
                            url = "";
                        } else {
                            url = rawUrl.trim();
                        }
                        // The literal strings "null" and "undefined", in any case, are treated as
                        // no URL.
                        if (url.length() == 0 || "null".equalsIgnoreCase(url) || "undefined".equalsIgnoreCase(url)) {
                            url = "";
                        }
                        // Config info is built only with a positive versionCode and a non-empty
                        // URL. Otherwise info stays null.
                        if (config.upgradeVersionCode > 0L && url.length() != 0) {
                            info = new UpgradeInfo();
                            info.versionCode = config.upgradeVersionCode;
                            info.versionName = config.upgradeVersionName;
                            info.note = config.upgradeNote;
                            info.apkUrl = url;
                            String checksum = config.apkMd5;
                            // Lower-casing with Locale.US keeps the result independent of the
                            // device locale. A null checksum becomes empty.
                            info.apkMd5 = checksum != null ? checksum.trim().toLowerCase(Locale.US) : "";
                        }
                    }
                }
                // The remote fetch runs only when the config offers nothing newer than noticeVersion.
                if (!UpdateManager.hasNewerVersion(info, noticeVersion)) {
                    info = UpdateManager.fetchUpgradeInfo();
                }
                // Record today as the last upgrade check.
                Context app = context.getApplicationContext();
                if (app != null) {
                    app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                            .putString("upgrade_check_day", AppUtils.today()).apply();
                }
                if (UpdateManager.hasNewerVersion(info, noticeVersion)
                        && UpdateManager.lastCheckTime != info.versionCode) {
                   
                    UpdateManager.lastCheckTime = info.versionCode;
                    UpdateManager.mainHandler.post(new UpdateTask(this, info, 1));
                }
                break;
        }
    }
}

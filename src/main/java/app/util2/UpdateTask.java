/*
 * Runs one of several update steps chosen by action: 0 shows a toast, 1 shows the upgrade dialog,
 * 2 opens the package installer on a prepared APK, and any other value prepares the APK. What
 * first and second hold changes with action. The prepare step may retry with fallback upgrade
 * info. It then either posts a ResultDispatcher or posts a new action-2 UpdateTask to
 * UpdateManager.mainHandler, passing itself so the install step can reach the Activity it stored
 * in first.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.listeners.NoticeTask;
import app.listeners.ResultDispatcher;

import app.util2.AppUtils;

import app.ui.UpdateNowTask;

import java.io.File;

public final class UpdateTask
    implements Runnable
{
    /**
     * 0, 1 and 2 select fixed steps in run, and every other value runs the prepare step.
     */
    public final int action;
    /**
     * Types depend on action: 0 holds Context and String, 1 holds UpgradeInfo and NoticeTask, 2
     * holds the APK File and the preparing UpdateTask, and any other action holds Activity and
     * UpgradeInfo.
     */
    public final Object first, second;
    
    public UpdateTask(Context context, Object path, int action)
    {
        this.action = action;
        this.first = context;
        this.second = path;
    }
    
    @Override
    public final void run()
    {
        switch (action)
        {
            case 0:
                ToastUtil.showToast((Context) first, (String) second);
                break;
            case 1:
                NoticeTask task = (NoticeTask) second;
                Activity activity = task.context;
                // A finishing Activity gets no dialog.
                if (!activity.isFinishing())
                {
                    UpgradeInfo info = (UpgradeInfo) first;
                    Handler mainHandler = UpdateManager.mainHandler;
                    // For example, versionName "2.1" with note "Fixes" gives "2.1", a blank line,
                    // then "Fixes"; an empty versionName leaves only the note.
                    String msg = TextUtils.isEmpty(info.versionName) ? info.note :
                        info.versionName + (TextUtils.isEmpty(info.note) ? "" : "\n\n" + info.note);
                    AppUtils.createDialog(activity,
                        AppUtils.localize("upgrade.title", "Update available", "发现新版本"),
                        msg,
                        AppUtils.localize("upgrade.now", "Update now", "立即更新"),
                        new UpdateNowTask(activity, info),
                        AppUtils.localize("upgrade.later", "Later", "稍后"),
                        null,
                        true);
                }
                break;
            case 2:
                UpdateTask t2 = (UpdateTask) second;
                // The Activity comes from the UpdateTask that prepared the APK, which arrives here
                // as second.
                activity = (Activity) t2.first;
                if (!activity.isFinishing())
                {
                    File apk = (File) first;

                    UpdateManager.makeReadable(apk);

                    if (Build.VERSION.SDK_INT >= 24)
                    {
                        try {
                            // 重置为空 VmPolicy（不含 file:// Uri 暴露检测）
                            android.os.StrictMode.VmPolicy.Builder vmb =
                                new android.os.StrictMode.VmPolicy.Builder();
                            android.os.StrictMode.setVmPolicy(vmb.build());
                        } catch (Throwable sdkGuard) { /* ignore */ }
                    }

                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(intent);
                    } catch (Throwable installFailed) {
                        ToastUtil.showToast(activity, AppUtils.localize(
                            "upgrade.failed", "Update download failed", "更新下载失败"));
                    }
                }
                break;
            default:
                boolean declined = false;
                // This one-element array is an out-parameter, so prepareApkFile can report why it
                // returned null.
                int[] lastFailCode = {0};
                activity = (Activity) first;
                UpgradeInfo info = (UpgradeInfo) second;
                File apk = UpdateManager.prepareApkFile(activity, info, lastFailCode);
                // 取不到 APK 且不是备用来源时，改用备用升级信息再试一次（版本需高于 308）
                if (apk == null && !info.fromBackup)
                {
                    UpgradeInfo fallback = UpdateManager.fetchUpgradeInfo();
                    if (UpdateManager.hasNewerVersion(fallback, 308L))
                    {
                        // Reset so that the code reflects only the fallback attempt.
                        lastFailCode[0] = 0;
                        apk = UpdateManager.prepareApkFile(activity, fallback, lastFailCode);
                    }
                }
                if (apk == null)
                {
                    // A code of 1 is reported as declined; any other code, including 0, is not.
                    declined = (lastFailCode[0] == 1);
                    UpdateManager.mainHandler.post(new ResultDispatcher(2, activity, declined));
                }
                else
                {
                    // This uses the second constructor, which puts this in second and apk in
                    // first, matching what case 2 reads.
                    UpdateManager.mainHandler.post(new UpdateTask(this, apk, 2));
                }
                break;
        }
    }
    /**
     * The argument order differs from the first constructor: data goes to second and first goes to
     * first.
     */
    public UpdateTask(Runnable data, Object first, int action)
    {
        this.action = action;
        this.second = data;
        this.first = first;
    }
}

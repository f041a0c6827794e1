/*
 * Runs the import of a confirmed file and reports the outcome as a toast on the MainPanel reached
 * through the dialog holder's target. As a DialogHandle, refresh and onSignedIn both route to
 * markDone, which sets the first entry of the flags array.
 */
package app.listeners;

import android.app.Dialog;

import app.cache.TvList;
import app.dialogs.DialogHolder;
import app.util2.AppUtils;

import java.io.File;
import java.io.Serializable;

public final class ImportResultTask extends Object implements Task, DialogHandle {

    public final Object dialog;
    public final Serializable flags;

    public ImportResultTask(Object dialog, Serializable flags) {
        this.dialog = dialog;
        this.flags = flags;

    }

    @Override
    public void markDone() {
        ((boolean[])this.flags)[0] = true;

    }

    @Override
    public void run() {
        // Any exception from importFile leaves ok false, so a failed import shows the same "No
        // channels recognized" toast as a file with no channels.
        boolean ok = false;
        try {
            ok = TvList.importFile((File) this.flags, true);
        } catch (Throwable th) {
        }
        // 显示结果
        MainPanel mainPanel;

        // The holder's settings must be a SettingsClickListener, or this cast throws.
        mainPanel = ((SettingsClickListener) ((DialogHolder) this.dialog).target).host;

        if (ok) {
            // 导入成功
            mainPanel.showToast(AppUtils.localize("localimport.ok", "Imported", "已导入自定义频道"));
        } else {
            // 导入列表为空
            mainPanel.showToast(AppUtils.localize("localimport.none", "No channels recognized", "未识别到频道（检查文件格式）"));
        }
    }

    @Override
    public void close() {
        ((Dialog)dialog).dismiss();
    }

    @Override
    public void refresh() {
        markDone();
    }

    @Override
    public void onSignedIn() {
        markDone();
    }
}

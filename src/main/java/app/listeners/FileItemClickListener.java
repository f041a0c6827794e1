/*
 * Handles a click on a row of a file list. A directory reopens the file picker at that folder. A
 * plain file first asks for confirmation, then imports through ImportResultTask. Indices outside
 * the list are ignored.
 */
package app.listeners;

import android.app.Activity;

import app.dialogs.DialogHolder;
import app.util2.AppUtils;

import java.io.File;
import java.util.ArrayList;

public final class FileItemClickListener implements IntCallback {

    public final ArrayList files;
    public final Activity activity;
    public final DialogHolder dah;


    public FileItemClickListener(ArrayList af, Activity activity, DialogHolder dh) {
        this.files = af;
        this.activity = activity;
        this.dah = dh;
    }

    @Override
    public void accept(int index) {
        // A negative index, or one at or past files.size(), does nothing. Each element of files
        // must be a File, or the cast below throws.
        if (index >= 0) {
            ArrayList af  = files;
            if (index < af.size()) {
                File file = (File) af.get(index);
                if (file.isDirectory()) {
                    // The same DialogHolder is passed down, so browsing into subfolders keeps the
                    // holder whose target ImportResultTask later reads to find the panel for its
                    // toast.
                    AppUtils.showFilePicker(activity, file, this.dah);
                }else{
                    // 显示确认导入的对话框
                    AppUtils.createDialog(
                            activity,
                            // 标题
                            AppUtils.localize("localimport.confirmTitle", "Import this list?", "导入此列表？"),
                            // 内容
                            file.getName(),
                            // 是 OK 按钮
                            AppUtils.localize("localimport.import", "Import", "导入"),
                            // 确定时的回调
                            new ImportResultTask(this.dah, file),
                            // 是 Cancel 按钮
                            AppUtils.localize("common.cancel", "Cancel", "取消"),
                            null, true);
                }
            }
        }
    }

}

/*
 * Single click handler for the side panel. Each instance holds the panel and an action code, and
 * onClick dispatches on that code to one of these: language switches, builtin-channel and playback
 * toggles kept in the ms_cfg preferences, aspect and source changes, audio or subtitle pickers,
 * account sign-in and sign-out, channel-list import from a file or a URL, tab switches, or the
 * accessibility settings. Toggles write the new value first and then call the panel's matching
 * update method. Actions that change channels or labels also call host.host.refresh(). Any code
 * outside 0 to 22 falls to the default branch, which switches to zh-CN.
 */
package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.zhibo.R;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SetupActivity;

import app.dialogs.DialogHolder;
import app.util2.AppUtils;
import media.PermissionUtils;
import app.task.TaskRunner;
import app.util2.ToastUtil;

import java.io.File;
import java.util.List;

/** Clicks on MainPanel rows and buttons, selected by action. */
public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch. Values 0 to 22 are distinct actions; any other value, negative
     * ones included, selects zh-CN.
     */
    public final int action;
    /**
     * Every branch reads the panel's hostActivity, views or update methods; host.host is the
     * container that gets refreshed or closed.
     */
    public final MainPanel host;

    public SettingsClickListener(MainPanel host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // 切换 UI 语言为英文，重新加载界面文字。
                if (!"en".equals(AppUtils.language)) {
                    Activity a = host.hostActivity;
                    AppUtils.saveLanguage(a, "en");
                    // The locale is applied before refreshLabels, so the reloaded strings use it.
                    // AppUtils.language is set from what getSavedLanguage reads back, not from the
                    // literal.
                    AppUtils.applyLanguage(a, AppUtils.language = AppUtils.getSavedLanguage(a));
                    AppUtils.logInfo("i18n reload lang=" + AppUtils.language);
                    host.refreshLabels();
                    host.host.refresh();
                }
                break;
            case 1:
                // 显示内置频道（当前为隐藏时生效）：清掉 hide_builtin，刷新列表。
                if (AppUtils.isBuiltinHidden(host.hostActivity)) {
                    // The AppUtils.builtinHidden field and the hide_builtin preference are both
                    // set, so the in-memory copy and the stored value stay equal.
                    AppUtils.builtinHidden = false;
                    // apply() writes the preference asynchronously; the row update and refresh
                    // below do not wait for the disk write.
                    host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                            .putBoolean("hide_builtin", false).apply();
                    host.updateBuiltinSelection();
                    host.host.refresh();
                }
                break;
            case 2:
                // 隐藏内置频道（当前为显示时生效）：置 hide_builtin，刷新列表。
                if (!AppUtils.isBuiltinHidden(host.hostActivity)) {
                    AppUtils.builtinHidden = true;
                    host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                            .putBoolean("hide_builtin", true).apply();
                    host.updateBuiltinSelection();
                    host.host.refresh();
                }
                break;
            case 3: {
                // 切换换台方向并持久化；面板保持打开。
                boolean nowInv = !AppUtils.isZapInverted(host.hostActivity);
                host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                        .putBoolean("zap_invert", nowInv)
                        .apply();
                host.updateZapState();
                break;
            }
            case 4: {
                // 开机自启动开关：翻转 app_start 标记，立即显示新状态。
                boolean nowStart = !host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .getBoolean("app_start", false);
                host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                        .putBoolean("app_start", nowStart)
                        .apply();
                host.updateBootState();
                break;
            }
            case 5: {
                // Cycle the deinterlace mode (0..3, wrapping) and persist it.
                int next = AppUtils.getDeintMode(host.hostActivity) + 1;
                if (next > 3) next = 0;
                if (next < 0 || next > 4) next = 0;
                host.hostActivity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                        .putInt("deint_mode", next)
                        .apply();
                host.updateDeintState();
                host.host.refresh();
                break;
            }
            case 6:
                // 更多设置：打开 SetupActivity。
                host.hostActivity.startActivity(new Intent(host.hostActivity, SetupActivity.class));
                break;
            case 7:
                // 比例 16:9
                MainPanel.applyAspect(host, "16:9");
                break;
            case 8:
                // 比例 4:3
                MainPanel.applyAspect(host, "4:3");
                break;
            case 9:
                // 比例 Original
                MainPanel.applyAspect(host, "orig");
                break;
            case 10:
                // Close this side panel.
                host.host.close();
                break;
            case 11:
                // Next source.
                host.cycleSource(1);
                break;
            case 12:
                // Previous source.
                host.cycleSource(0);
                break;
            case 13: {
                // Audio-track selection: close the side panel, then either show a single-choice
                // dialog of the player's audio tracks or a toast when there is nothing to pick.
                PlayerActivity pa = (PlayerActivity) host.hostActivity;
                host.host.close();
                MsPlayer mp = pa.player;
                // With no player there is neither a dialog nor a toast.
                if (mp == null) break;
                if (!mp.trackSwitchSupported()) {
                    ToastUtil.showToast(pa, AppUtils.localize("track.unsupported", "Track switching not supported on this device", "当前设备不支持切换音轨/字幕"));
                    break;
                }
                List<PlayerTrack> tracks = pa.player.audioTracks();
                // A single track counts as nothing to switch to, so only the toast appears.
                if (tracks.size() > 1) {
                    CharSequence[] labels = new CharSequence[tracks.size()];
                    int current = pa.player.selectedAudioIndex();
                    int currentPos = -1;
                    // Builds 1-based labels and finds the list position whose track index equals
                    // selectedAudioIndex. For example, track indexes 2 and 5 with a selected index
                    // of 5 give currentPos 1. With no match, currentPos stays -1 and is passed on
                    // as -1.
                    for (int i = 0; i < tracks.size(); i++) {
                        PlayerTrack t = tracks.get(i);
                        labels[i] = PlayerActivity.trackLabel(t, i + 1, false);
                        if (tracks.get(i).index == current) currentPos = i;
                    }
                    String title = AppUtils.localize("track.audioTitle", "Audio track", "音轨选择");
                    // The picker gets the same tracks list the labels were built from, in the same
                    // order.
                    TrackSelectListener picker = new TrackSelectListener(pa, tracks, 0);
                    // A track dialog that is still open is dismissed first, so repeated clicks do
                    // not stack dialogs; the new dialog then replaces it in pa.trackDialog.
                    if (pa.trackDialog != null && pa.trackDialog.isShowing()) {
                        try { pa.trackDialog.dismiss(); } catch (Throwable ignored) {}
                    }
                    pa.trackDialog = AppUtils.showChoiceDialog(pa, title, labels, currentPos, picker);
                } else {
                    ToastUtil.showToast(pa, AppUtils.localize("track.audioNone", "No alternate audio track", "没有其它音轨"));
                }
                break;
            }
            case 14: {
                // Subtitle: close the side panel, then show the subtitle picker.
                PlayerActivity pa = (PlayerActivity) host.hostActivity;
                host.host.close();
                pa.showSubtitleDialog();
                break;
            }
            case 15: {
                // 保存并登录：email 与密码都不能为空，否则提示；登录在后台线程进行。
                EditText emailInput = host.emailInput;
                EditText pwdInput = host.passwordInput;
                // If the account inputs have not been built, the click does nothing.
                if (emailInput == null || pwdInput == null) break;
                // The email is trimmed but the password is used as typed, so a password made only
                // of spaces passes the empty check.
                String email = emailInput.getText().toString().trim();
                String password = pwdInput.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    host.showToast(AppUtils.localize("account.pwdRequired", "Enter email and password", "Enter email and password"));
                    break;
                }
                // The QR status line is hidden and the account status line shows a dim signing-in
                // text before the worker thread starts.
                if (host.qrStatus != null) host.qrStatus.setVisibility(View.GONE);
                host.accountStatus.setVisibility(View.VISIBLE);
                host.accountStatus.setTextColor(AppUtils.getColor(host.hostActivity, R.color.text_dim));
                host.accountStatus.setText(AppUtils.localize("account.pwdSaving", "Signing in…", "Signing in…"));
                // UiTask in mode 4 gets the email and password and runs on a new thread named
                // ms-login instead of the UI thread.
                new Thread(new UiTask(host, email, password, 4), "ms-login").start();
                break;
            }
            case 16: {
                // 退出登录：停止扫码轮询，清除账号，刷新账号界面并重新生成二维码，然后关闭面板。
                host.qrStopped = true;
                host.qrPolling = false;
                AppUtils.clearAccount();
                host.showToast(AppUtils.localize("account.logoutOk", "Signed out", "Signed out"));
                host.updateAccountView();
                host.updateAccountTab();
                host.host.refresh();
                host.host.close();
                break;
            }
            case 17: {
                // 导入自定义频道列表：有存储权限时打开文件选择器，否则先弹窗请求授权。
                Activity a = host.hostActivity;
                // openPicker is created before the null check and is the callback handed to the
                // file picker below.
                DialogHolder openPicker = new DialogHolder(11, this);
                if (a == null) break;
                int sdk = Build.VERSION.SDK_INT;
                // Labeled block: break granted skips the permission dialog and goes on to the
                // picker. On API 30 and up, all-files access decides. Below 23 no runtime check is
                // made. From 23 to 29, checkStorage must return 0.
                granted: {
                    if (sdk >= 30) {
                        try {
                            // An exception here is swallowed and counts as not granted, so the
                            // permission dialog is shown.
                            if (Environment.isExternalStorageManager()) {
                                break granted;
                            }
                        } catch (Throwable ignored) {}
                    } else if (sdk < 23 || PermissionUtils.checkStorage(a) == 0) {
                        break granted;
                    }
                    // The grant button runs SettingsTask in mode 0 with the activity; the cancel
                    // button gets no callback.
                    AppUtils.createDialog(a,
                            AppUtils.localize("cjzb.title", "Import custom channels",
                                    "\u5bfc\u5165\u81ea\u5b9a\u4e49\u9891\u9053\u5217\u8868"),
                            AppUtils.localize("localimport.needPerm",
                                    "To browse and import a channel-list file, please grant storage / all-files access. It is used only to read the file you pick.",
                                    "\u6d4f\u89c8\u5e76\u5bfc\u5165\u9891\u9053\u5217\u8868\u6587\u4ef6\u9700\u8981\u5b58\u50a8 /\u201c\u6240\u6709\u6587\u4ef6\u8bbf\u95ee\u201d\u6743\u9650\uff0c\u4ec5\u7528\u4e8e\u8bfb\u53d6\u4f60\u9009\u62e9\u7684\u8fd9\u4e2a\u6587\u4ef6\u3002"),
                            AppUtils.localize("cjzb.grant", "Grant access", "\u53bb\u6388\u6743"), new SettingsTask(a, 0),
                            AppUtils.localize("common.cancel", "Cancel", "\u53d6\u6d88"), null, true);
                    // This leaves the whole switch, not just the labeled block, so no picker opens
                    // on this click.
                    break;
                }
                File root = null;
                try {
                    root = Environment.getExternalStorageDirectory();
                } catch (Throwable ignored) {}
                // Falls back to /storage when the external storage directory cannot be read or is
                // not a directory.
                AppUtils.showFilePicker(a, root == null || !root.isDirectory() ? new File("/storage") : root, openPicker);
                break;
            }
            case 18: {
                // 网络连接导入：输入框对话框，用户粘贴频道列表的 http(s) 链接。
                Activity a = host.hostActivity;
                String title = AppUtils.localize("urlimport.title", "Import from URL", "\u7f51\u7edc\u8fde\u63a5\u5bfc\u5165");
                String body = AppUtils.localize("urlimport.body",
                        "Paste an http(s) link to a channel list (M3U / txt). A single stream link is not a list and won't import.",
                        "\u7c98\u8d34\u9891\u9053\u5217\u8868\u7684 http(s) \u94fe\u63a5\uff08M3U / txt\uff09\u3002\u5355\u6761\u64ad\u653e\u6d41\u4e0d\u662f\u9891\u9053\u5217\u8868\uff0c\u4e0d\u4f1a\u88ab\u5bfc\u5165\u3002");
                String positiveLabel = AppUtils.localize("localimport.import", "Import", "\u5bfc\u5165");
                // onUrl is the callback that the submit step is built with, together with the
                // field and the dialog.
                DialogHolder onUrl = new DialogHolder(12, this);
                String negativeLabel = AppUtils.localize("common.cancel", "Cancel", "\u53d6\u6d88");
                // All strings are prepared first; no dialog is built when the activity is missing
                // or already finishing.
                if (a == null || a.isFinishing()) break;
                Dialog dialog = new Dialog(a, R.style.ModalTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_input);
                dialog.setCancelable(true);
                // Back or the cancel button can close the dialog, but a touch outside cannot, so a
                // stray tap does not throw away a half-typed link.
                dialog.setCanceledOnTouchOutside(false);
                AppUtils.styleDialog(dialog);
                AppUtils.setPanelWidth(dialog, R.id.input_panel, 560);
                try {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Let the dialog take focus and show the soft keyboard.
                        window.clearFlags(131080);
                        window.setSoftInputMode(17);
                    }
                } catch (Throwable ignored) {}
                // Each view is looked up and null-checked on its own, so if the layout lacks one,
                // the others are still filled.
                TextView titleView = (TextView) dialog.findViewById(R.id.input_title);
                TextView bodyView = (TextView) dialog.findViewById(R.id.input_body);
                EditText edit = (EditText) dialog.findViewById(R.id.input_edit);
                TextView positive = (TextView) dialog.findViewById(R.id.input_positive);
                TextView negative = (TextView) dialog.findViewById(R.id.input_negative);
                if (titleView != null) {
                    titleView.setText(title == null ? "" : title);
                }
                if (bodyView != null) {
                    bodyView.setText(body == null ? "" : body);
                    // The body line is hidden when its text is null or empty.
                    bodyView.setVisibility(body != null && body.length() != 0 ? View.VISIBLE : View.GONE);
                }
                if (edit != null) {
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    edit.setHint("https://");
                }
                // One UiTask wraps the field, the dialog and onUrl. Both the positive button and
                // the keyboard's editor action run it, so the two ways of submitting behave the
                // same.
                UiTask submit = new UiTask(edit, dialog, onUrl);
                if (positive != null) {
                    // A null label falls back to the localized OK text.
                    positive.setText(positiveLabel == null ? AppUtils.localize("common.ok", "OK", "\u786e\u5b9a") : positiveLabel);
                    positive.setOnClickListener(new RunnableClickListener(1, submit));
                }
                if (negative != null) {
                    // A null or empty cancel label hides the button instead of showing a blank
                    // one.
                    if (negativeLabel != null && negativeLabel.length() != 0) {
                        negative.setText(negativeLabel);
                        negative.setOnClickListener(new DismissClickListener(dialog, null, 2));
                    } else {
                        negative.setVisibility(View.GONE);
                    }
                }
                if (edit != null) {
                    edit.setOnEditorActionListener(new EditorActionListener(1, submit));
                }
                dialog.setOnKeyListener(new DialogBackKeyListener(dialog));
                dialog.show();
                // Focus is requested after show(). TaskRunner mode 2 is posted to the field, so it
                // runs on a later UI-thread turn, after the dialog window exists.
                if (edit != null) {
                    edit.requestFocus();
                    edit.post(new TaskRunner(2, edit));
                }
                break;
            }
            case 19: {
                // 局域网遥控：打开系统无障碍设置，以便用户启用遥控服务。
                Context a = host.hostActivity;
                if (a != null) {
                    try {
                        // If the settings screen cannot be started, the error is logged with
                        // logError and nothing is shown to the user.
                        a.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    } catch (Throwable t) {
                        AppUtils.logError("lan a11y settings", t);
                    }
                }
                break;
            }
            case 20:
                // Tab: 账号 — show that panel, then focus its tab.
                host.selectTab(0);
                host.accountTab.requestFocus();
                break;
            case 21:
                // Tab: 设置
                host.selectTab(1);
                host.settingsTab.requestFocus();
                break;
            case 22:
                // Tab: 自定义
                host.selectTab(2);
                host.customTab.requestFocus();
                break;
            default:
                // 切换 UI 语言为简体中文，重新加载界面文字。
                if (!"zh-CN".equals(AppUtils.language)) {
                    Activity a = host.hostActivity;
                    AppUtils.saveLanguage(a, "zh-CN");
                    AppUtils.applyLanguage(a, AppUtils.language = AppUtils.getSavedLanguage(a));
                    AppUtils.logInfo("i18n reload lang=" + AppUtils.language);
                    host.refreshLabels();
                    host.host.refresh();
                }
                break;
        }
    }
}

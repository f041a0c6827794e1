/*
 * Runs on the main thread to apply a result that another object produced, and the kind picks the
 * branch in run. ImageLoadTask, StreamUrlResolver and EpgLoadTask post it with themselves as owner
 * and their result as payload. Each branch casts owner and payload to the types its kind expects,
 * so a kind paired with other types throws ClassCastException. Most branches first check that the
 * activity, panel or dialog is still showing, finishing or current, and drop the result otherwise.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.AppUtils;
import app.util.ProgramInfo;
import app.util2.ToastUtil;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SplashActivity;

import org.json.JSONObject;

/**
 * Runnable that posts a UI update back to the main thread.
 */
public final class UiUpdateTask implements Runnable {
    // The owning object and the payload to show on the UI thread.
    public final Object owner;

    public final Object payload;

    // Which UI action to perform on the main thread.
    public final int kind;

    /** @param payload view or other callback-capable payload
     * @param owner owner the update belongs to */
    public UiUpdateTask(KeyEvent.Callback payload, Object owner, int kind) {
        // Unlike the other constructor, the first argument goes to payload, not owner; Java picks
        // this overload whenever the first argument is statically a KeyEvent.Callback, such as a
        // View, Dialog or Activity.
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /** @param owner owner holding the view to update
     * @param payload data to render on the UI thread */
    public UiUpdateTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Show the rendered QR; skip if the activity is finishing.
                ImageLoadTask t = (ImageLoadTask) owner;
                if (((AboutActivity) t.context).isFinishing()) { return; }
                // The payload is the bitmap from QrCodeRenderer.render; ActionClickListener kind 1
                // gets this task and opens an ACTION_VIEW intent for owner.source through
                // owner.context.
                Bitmap b = (Bitmap) payload;
                // The click listener is attached only when a bitmap exists.
                if (b == null) { ((ImageView) t.target).setImageBitmap(null); ((ImageView) t.target).setVisibility(View.GONE); }
                else { ((ImageView) t.target).setImageBitmap(b); ((ImageView) t.target).setVisibility(View.VISIBLE); ((ImageView) t.target).setOnClickListener(new ActionClickListener(1, this)); }
                break;
            case 1:
                String finalUrl = (String) payload;
                StreamUrlResolver resolveTask = (StreamUrlResolver) owner;
                // StreamUrlResolver posts its own url when the plugin returned nothing or threw,
                // so equality means there is no timeshift URL; any other string is played as the
                // new current URL.
                if (finalUrl.equals(resolveTask.url)) {
                    resolveTask.activity.cancelTimeshift();
                    ToastUtil.showToast(resolveTask.activity, AppUtils.localize("player.shiftUnsupported",
                            "Timeshift not supported here",
                            "本频道暂不支持时移"));
                } else {
                    // The activity records replay mode and the resolved URL before playback; play
                    // is skipped without a player, but loading still starts.
                    resolveTask.activity.replaying = true;
                    resolveTask.activity.currentUrl = finalUrl;
                    if (resolveTask.activity.player != null)
                        resolveTask.activity.player.play(finalUrl);
                    resolveTask.activity.startLoading();
                }
                // Refreshed on both paths, after either the cancel or the replay.
                resolveTask.activity.updateModeBadge();
                break;
            case 2:
                AnimationDrawable anim = (AnimationDrawable) payload;
                // Stopping first makes start run the animation again from its first frame, since
                // start on a running AnimationDrawable does nothing.
                anim.stop();
                anim.start();
                break;
            case 3:
                EpgLoadTask epgTask = (EpgLoadTask) owner;
                PlayerActivity a = epgTask.activity;
                // Drop stale EPG results: the user switched channels before this update landed.
                if (a.currentChannel == null
                        || a.currentChannel.channelId != epgTask.channel.channelId)
                    return;
                // Copies title, next title and progress from the ProgramInfo that EpgLoadTask got
                // from EpgStore.getNowPlaying; the channel list redraws only while the sidebar is
                // shown.
                ProgramInfo info = (ProgramInfo) payload;
                a.nowPlayingName = info.title;
                a.nextProgramName = info.nextTitle;
                a.progressPercent = info.progress;
                // Only redraw the EPG bar when it's visible.
                if (a.epgBar != null && a.epgBar.getVisibility() == View.VISIBLE) a.showEpg(epgTask.channel);
                if (a.isSidebarShown() && a.channelAdapter != null) a.channelAdapter.notifyDataSetChanged();
                break;
            case 4:
                UiTask task = (UiTask) owner;
                MainPanel ownerPanel = (MainPanel) task.third;
                if (!ownerPanel.isShowing()) { return; }
                // A non-null JSONObject counts as a successful sign-in, which notifies the host
                // and closes it; null shows the failure text in red in accountStatus.
                JSONObject data = (JSONObject) payload;
                if (data != null) {
                    ownerPanel.showToast(AppUtils.localize("account.pwdOk", "Signed in", "Signed in"));
                    ownerPanel.updateAccountView();
                    ownerPanel.host.onSignedIn();
                    ownerPanel.host.close();
                } else {
                    ownerPanel.accountStatus.setVisibility(View.VISIBLE);
                    ownerPanel.accountStatus.setTextColor(0xFFEF4444);
                    ownerPanel.accountStatus.setText(AppUtils.localize("account.pwdFail", "Sign in failed", "Sign in failed"));
                }
                break;
            case 5:
                UiTask2 task2 = (UiTask2) owner;
                MainPanel p2 = (MainPanel) task2.arg2;
                if (!p2.isShowing()) { return; }
                // Skipped when the panel has no qrImage view.
                if (p2.qrImage != null) p2.qrImage.setImageBitmap((Bitmap) payload);
                break;
            case 6:
                // Drops the poll result once the panel is closed or QR polling was stopped.
                if (!((QrLoginTask) owner).host.isShowing()) { return; }
                if (((QrLoginTask) owner).host.qrStopped) { return; }
                // Sign-in is judged by AppUtils.isLoggedIn, not by the payload, which only changes
                // the log text.
                if (AppUtils.isLoggedIn()) {
                    AppUtils.logInfo("Settings QR poll ok loggedIn=1");
                    ((QrLoginTask) owner).host.showToast(AppUtils.localize("account.pwdOk", "Signed in", "Signed in"));
                    ((QrLoginTask) owner).host.updateAccountView();
                    ((QrLoginTask) owner).host.host.onSignedIn();
                    ((QrLoginTask) owner).host.host.close();
                    break;
                }
                // Poll ended without a sign-in.
                AppUtils.logWarn("Settings QR poll timeout member=" + (payload != null ? "partial" : "null"));
                String qrTimeout = AppUtils.localize("account.qrTimeout", "QR timed out", "QR timed out");
                MainPanel panel = ((QrLoginTask) owner).host;
                if (panel.qrStatus != null) {
                    panel.qrStatus.setVisibility(View.VISIBLE);
                    panel.qrStatus.setTextColor(0xFFEF4444);
                    panel.qrStatus.setText(qrTimeout);
                }
                if (panel.accountStatus != null) {
                    panel.accountStatus.setVisibility(View.GONE);
                }
                // Reload the QR unless polling was stopped.
                if (!((QrLoginTask) owner).host.qrStopped) {
                    ((QrLoginTask) owner).host.updateAccountTab();
                }
                break;
            case 7:
                // Ignore if another panel has since opened.
                Dialog df = AppUtils.currentDialog;
                Dialog dd = (Dialog) payload;
                // Layout is applied only while payload is still AppUtils.currentDialog and
                // showing, so a pass meant for a replaced panel is skipped.
                if (df == dd) {
                    if (dd.isShowing()) ((MainPanel) owner).applyLayout();
                }
                break;
            case 8:
                SplashActivity splash = (SplashActivity) owner;
                if (splash.isFinishing()) { return; }
                splash.startActivity((Intent) payload);
                // The fade must be set right after startActivity to apply to this switch; finish
                // removes the splash so back cannot return to it.
                splash.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                splash.finish();
                break;
            case 9:
                ((View) payload).requestFocus();
                break;
            default:
                TextView tv = (TextView) payload;
                if (tv == null) { return; }
                Dialog dlg = (Dialog) owner;
                if (!dlg.isShowing()) { return; }
                try {
                    // Move focus onto the text view inside the open dialog.
                    Window w = dlg.getWindow();
                    // The decor view is made focusable too so focus can land inside the window; if
                    // requestFocus is refused, requestFocusFromTouch tries again, and any failure
                    // is swallowed.
                    if (w != null) { w.getDecorView().setFocusable(true); }
                    tv.setFocusable(true); tv.setFocusableInTouchMode(true);
                    if (!tv.requestFocus()) { tv.requestFocusFromTouch(); }
                } catch (Throwable ignored) {}
                break;
        }
    }
}

/*
 * Runs results on the UI thread. Kind 0 takes the SplashStepTask that waited for app
 * initialisation and either starts the channel load thread, enters the player without a server, or
 * stops with a native-module error. Kind 1 hands a pushed URL to the current remote player. Other
 * kinds toast an update failure on the given activity.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import app.httpd.RemotePlayer;
import app.httpd.RemoteSession;
import app.util2.AppUtils;
import app.util2.ToastUtil;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SplashActivity;

/** Results posted to the UI thread. kind 0: app initialisation finished on splash; kind 1: request for the
 *  current player; other kinds: update download failure toast.
 */
public final class ResultDispatcher implements Runnable {

    public final int kind;
    public final Object payload;
    public final boolean flag;

    public ResultDispatcher(int kind, Object payload, boolean flag) {
        this.kind = kind; this.payload = payload; this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            // flag tells whether the init latch opened within its timeout, and nothing happens
            // once the splash has finished.
            case 0: if (((SplashStepTask)payload).activity.finished) break;
                // If initialisation timed out or the native module is not available, the else
                // branch stops startup.
                if (flag && Pcdn.available()) {
                    String cfgBase = AppUtils.configBase(((SplashStepTask)payload).activity);
                    if (cfgBase.isEmpty()) {
                        // No server configured: enter the player; MENU sets the API host later.
                        ((SplashStepTask)payload).activity.setStatus(AppUtils.localize("splash.emptyBoot",
                            "No server yet. Entering player. MENU to set API HOST.",
                            "未配置服务器，稍后进入播放页。MENU 可设置 API HOST。"));
                        ((SplashStepTask)payload).activity.splashReady = true;
                    } else {
                    // This URL, with device_type=1, is only logged; the load thread receives the
                    // plain configBase value.
                    String url = AppUtils.withLangParam(cfgBase, "device_type",
                        String.valueOf(1));
                    AppUtils.logInfo("splash load configUrl=" + url);
                    SplashActivity l = ((SplashStepTask)payload).activity;
                    String u = AppUtils.configBase(l);
                    new Thread(new ChannelLoadTask(l, u, 1), "ms-load").start();
                    }
                    // The countdown ticks in both sub-branches, so the splash keeps advancing even
                    // without a server.
                    SplashActivity.tickCountdown(((SplashStepTask)payload).activity);
                } else {
                    SplashActivity l = ((SplashStepTask)payload).activity;
                    l.exitRequested = true;
                    String msg = AppUtils.localize("splash.nativeSdkMissing",
                        "Native module not loaded. In Android Studio use Build → Rebuild Project, then Run ▶ again.",
                        "原生模块未加载。请在 Android Studio 中 Build → Rebuild Project 后重新运行。");
                    l.setStatus(msg);
                    // Setting the countdown to 0 and hiding its view, together with exitRequested,
                    // stops the automatic move to the player.
                    l.countdown = 0;
                    l.countView.setVisibility(View.GONE);
                }
                break;
            case 1: {
                 // The current RemotePlayer must be a PlayerActivity for the cast to succeed; flag
                 // is passed on to playPushUrl.
                 final RemotePlayer t = RemoteSession.player;
                 if (t != null) ((PlayerActivity) t).playPushUrl((String) payload, flag);
                 break; }
            // If the payload is null or the activity is finishing, no toast is shown; flag chooses
            // the checksum message over the download message.
            default: final Activity af = (Activity)payload; if (af != null && !af.isFinishing()) {
                 String key;
                 String en;
                 String zh;
                 if (flag) {
                     key = "upgrade.md5Fail";
                     en = "Update checksum failed. Try again later.";
                     zh = "\u66f4\u65b0\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                 } else {
                     key = "upgrade.failed";
                     en = "Update download failed";
                     zh = "\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25";
                 }
                 ToastUtil.showToast(af, AppUtils.localize(key, en, zh)); }
                 break;
        }
    }
}

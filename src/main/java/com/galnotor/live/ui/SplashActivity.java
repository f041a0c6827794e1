/*
 * Runs the launch screen in landscape and hands off to PlayerActivity. It first shows the cached
 * splash image and any crash log from the last run. On first launch it asks for privacy consent;
 * otherwise it starts a background wait. Server config may replace, extend or withdraw the splash
 * image, and it prewarms the first channel. The hand-off needs splashReady, inFront and a
 * countdown of zero, and the finished flag makes it happen at most once. All handler callbacks are
 * cancelled once the screen finishes.
 */
package com.galnotor.live.ui;

import app.net.Activation;
import app.util2.AppUtils;
import app.config.AppConfig;
import app.config.Channel;
import app.cache.ChannelCatalog;
import app.listeners.ActionClickListener;
import app.listeners.ChannelLoadTask;
import app.listeners.DismissClearListener;
import app.listeners.KeyActionListener;
import app.listeners.PrivacyConsentTask;
import app.listeners.SettingsTask;
import app.listeners.SplashStepTask;
import app.listeners.UiTask;
import app.listeners.UiUpdateTask;
import app.util2.ImageLoader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.zhibo.R;
import com.galnotor.live.App;
import com.galnotor.live.player.ChannelLineStore;
import com.galnotor.live.player.ChannelResumeStore;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public final class SplashActivity extends Activity {

    /**
     * Main-looper handler for the delayed countdown steps; goToPlayer and onDestroy clear every
     * pending callback on it, so no step runs after the screen is done.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ImageView imageView;
    public TextView statusView;
    public TextView countView;
    /**
     * Volatile, so a write made off the main thread is seen when proceedIfReady reads it.
     */
    public volatile boolean splashReady;
    /**
     * Set by goToPlayer, onDestroy and the Back exit; once true, tickCountdown, applyServerConfig,
     * proceedIfReady and goToPlayer return at once.
     */
    public boolean finished;
    /**
     * When true, Back closes every activity in the task instead of moving on to the player.
     */
    public boolean exitRequested;
    /**
     * Seconds left on the skip label; starts at 5, may be raised by the server's splashDuration,
     * and proceedIfReady waits until it reaches 0.
     */
    public int countdown;
    /**
     * Total splash time in seconds; goToPlayer subtracts the elapsed time from it to get the time
     * the player should keep showing the splash.
     */
    public int durationSeconds;
    public String splashUrl = "";
    public String backupUrl = "";
    /**
     * Taken from elapsedRealtime, a monotonic clock, so wall-clock changes do not affect the
     * remaining splash time.
     */
    public long startElapsedMillis;
    /** False while another screen, such as SetupActivity, is in front; the hand-off waits for it. */
    public boolean inFront;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A throwable from setup is reported instead of crashing the launch; the screen keeps
        // whatever was set up before the failure.
        try {
            initSplash();
        } catch (final Throwable t) {
            app.util2.AppUtils.reportCrash(this, "SplashActivity.onCreate", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        inFront = false;
    }

    @Override
    public final void onDestroy() {
        // Marked finished before callbacks are removed, so any step that still runs sees the flag
        // and returns.
        finished = true;
        handler.removeCallbacksAndMessages(null);
        // Closes the shared dialog, such as the crash or privacy dialog, so it does not outlive
        // this activity.
        app.util2.AppUtils.dismissDialog(this);
        super.onDestroy();
    }

    public final void initSplash() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_splash);

        statusView = findViewById(R.id.splash_status);
        countView = findViewById(R.id.splash_count);
        imageView = findViewById(R.id.splash_image);

        // Software layer for the splash image on API 36+
        if (Build.VERSION.SDK_INT >= 36 && imageView != null) {
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final String cachedUrl = AppUtils.readSplashUrl(this);
        // loadCached returns true only when the image was shown from the disk cache, and only that
        // case is logged; splashUrl is kept even if loading failed.
        if (!cachedUrl.isEmpty() && ImageLoader.loadCached(imageView, cachedUrl)) {
            AppUtils.logInfo("splash from disk cache url=" + cachedUrl);
        }
        splashUrl = cachedUrl;
        startElapsedMillis = SystemClock.elapsedRealtime();

        // Show the log of the previous crash, if one was written
        if (!isFinishing() && !isDestroyed()) {
            // Closes any dialog left over before a new crash dialog is shown.
            app.util2.AppUtils.dismissDialog(this);
            File crashLog = app.util2.AppUtils.crashLogFile(this);
            String crashText = null;
            if (crashLog != null && crashLog.exists() && crashLog.length() != 0L) {
                try {
                    // Caps the read at 131072 bytes (128 KiB); for a 200 KB log only the first
                    // 131072 bytes are shown, so the int cast cannot overflow.
                    int size = (int) Math.min(crashLog.length(), 131072L);
                    byte[] buffer = new byte[size];
                    FileInputStream in = new FileInputStream(crashLog);
                    int total = 0;
                    String text;
                    try {
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // the buffer is full or the stream ends; total can end below size if the
                        // file shrank.
                        while (total < size) {
                            int read = in.read(buffer, total, size - total);
                            if (read <= 0) {
                                break;
                            }
                            total += read;
                        }
                        // Decodes only the bytes actually read; cutting at the cap can split a
                        // multi-byte character, which decodes as a replacement character.
                        text = new String(buffer, 0, total, StandardCharsets.UTF_8);
                    } finally {
                        in.close();
                    }
                    // Any failure while reading leaves crashText null, so no dialog is shown.
                    crashText = text;
                } catch (Throwable ignored) {
                }
            }
            if (crashText != null && !crashText.isEmpty()) {
                File logFile = app.util2.AppUtils.crashLogFile(this);
                // The title names the crash log path; the clear button runs SettingsTask mode 1
                // and the close button has no action.
                Dialog dialog = AppUtils.createDialog(this,
                        "上次运行崩溃 (" + (logFile != null ? logFile.getAbsolutePath() : "crash.log") + ")",
                        crashText,
                        "清除", new SettingsTask(this, 1),
                        "关闭", null, true);
                // Kept in the static AppUtils.dialog so dismissDialog can close it later; the
                // owner is held weakly so the static field does not keep this activity alive.
                app.util2.AppUtils.dialog = dialog;
                if (dialog != null) {
                    dialog.setOnDismissListener(new DismissClearListener(1));
                    app.util2.AppUtils.dialogOwner = new WeakReference<>(this);
                }
            }
        }

        // At least five seconds of display before the countdown allows the hand-off.
        countdown = 5;
        durationSeconds = 5;
        countView.setVisibility(View.VISIBLE);
        countView.setOnClickListener(new ActionClickListener(3, this));

        // A stored privacy_ver of 2 or more skips consent; a missing value reads as 0, so first
        // launch shows the dialog.
        if (getSharedPreferences("ms_cfg", MODE_PRIVATE).getLong("privacy_ver", 0L) >= 2L) {
            startLoadingWait();
        } else {
            setStatus(AppUtils.localize("splash.privacyWait",
                    "Please review the privacy policy to continue.",
                    "请阅读并同意隐私政策后继续。"));
            showPrivacyConsent();
        }
    }

    // ===== Privacy consent (first launch) =====
    private void showPrivacyConsent() {
        // getString never returns null, so the null checks below always pass and only emptiness
        // decides.
        String pUrl = getString(R.string.privacy_url).trim();
        String tUrl = getString(R.string.terms_url).trim();
        StringBuilder body = new StringBuilder();
        body.append(AppUtils.localize("privacy.body",
                "Please read and agree to the Privacy Policy and User Agreement before use.\n\n"
                        + "To provide live TV playback we process only what is necessary:\n"
                        + "• Device identifier (hashed) for registration, session and abuse prevention;\n"
                        + "• Network information (IP/connectivity) for streaming, routing and P2P;\n"
                        + "• Optional crash diagnostics sent to our own servers for stability.\n\n"
                        + "This app does not integrate Umeng or other third-party analytics/ad SDKs, "
                        + "and does not sell personal information for advertising. P2P may exchange "
                        + "limited connectivity info with peers on the same channel.\n\n"
                        + "You may decline and exit. Agreement is required to use the service.",
                "开始使用前，请仔细阅读并同意《隐私政策》与《用户协议》。\n\n"
                        + "为提供直播播放服务，我们仅在必要范围内处理信息，主要包括：\n"
                        + "· 设备标识（经哈希）：用于设备注册、登录态与防滥用；\n"
                        + "· 网络信息（IP/连接状态）：用于拉流、线路调度与 P2P 加速；\n"
                        + "· 崩溃诊断（如开启）：仅上报至我们的服务端，用于稳定性改进。\n\n"
                        + "本应用未接入友盟等第三方统计分析 / 广告 SDK，不以广告目的出售个人信息。"
                        + "启用 P2P 时，可能与同频道其他节点进行必要的连通性信息交换。\n\n"
                        + "若不同意，可选择退出；同意后方可使用本服务。"));
        boolean hasP = pUrl != null && !pUrl.trim().isEmpty();
        boolean hasT = tUrl != null && !tUrl.trim().isEmpty();
        if (hasP) body.append("\n\n").append(AppUtils.localize("privacy.linkPrivacy", "Privacy Policy: ", "隐私政策：")).append(pUrl.trim());
        if (hasT) body.append("\n").append(AppUtils.localize("privacy.linkTerms", "User Agreement: ", "用户协议：")).append(tUrl.trim());
        if (!hasP) {
            // Bundled fallback when no URL is configured.
            String assetPath;
            try {
                String lang = AppUtils.language;
                // Language "en" picks the English text and any other value the Chinese one; if
                // reading the language throws, Chinese is used.
                assetPath = ("en".equals(lang) ? "legal/privacy-en.txt" : "legal/privacy-zh-CN.txt");
            } catch (Throwable t) {
                assetPath = "legal/privacy-zh-CN.txt";
            }
            // A null or empty asset adds nothing to the body.
            String policy = AppUtils.readAsset(this, assetPath);
            if (!TextUtils.isEmpty(policy)) {
                body.append("\n\n————————\n").append(policy);
            }
        }
        if (!hasT) {
            String assetPath;
            try {
                String lang = AppUtils.language;
                assetPath = ("en".equals(lang) ? "legal/terms-en.txt" : "legal/terms-zh-CN.txt");
            } catch (Throwable t) {
                assetPath = "legal/terms-zh-CN.txt";
            }
            String terms = AppUtils.readAsset(this, assetPath);
            if (!TextUtils.isEmpty(terms)) {
                body.append("\n\n————————\n").append(terms);
            }
        }
        try {
            // Agree and decline each get a PrivacyConsentTask, mode 0 and mode 1, which act on
            // this activity.
            Dialog d = AppUtils.createDialog(this,
                    AppUtils.localize("privacy.title", "Privacy & User Agreement", "隐私政策与用户协议"),
                    body.toString(),
                    AppUtils.localize("privacy.agree", "Agree & Continue", "同意并继续"),
                    new PrivacyConsentTask(this, 0),
                    AppUtils.localize("privacy.decline", "Decline & Exit", "不同意并退出"),
                    new PrivacyConsentTask(this, 1), false);
            if (d != null) {
                d.setOnKeyListener(new KeyActionListener(1, this));
                View agree = d.findViewById(R.id.confirm_positive);
                if (agree != null) {
                    final View anchor = agree;
                    // Posts two UI tasks to the agree button: one on its next layout pass and one
                    // 300 ms later with the dialog.
                    anchor.post(new UiUpdateTask((Object) this, anchor, 9));
                    anchor.postDelayed(new UiTask(this, d, anchor), 300L);
                }
            }
        } catch (final Throwable t) {
            // If the dialog cannot be built, the splash goes on to the loading wait, so the launch
            // does not get stuck.
            AppUtils.logWarn("privacy dialog failed: " + t);
            startLoadingWait();
        }
    }

    /**
     * Shows the count and then decrements it: from 5 the labels read 5 to 1 a second apart, then
     * the call at 0 shows 0, tries the hand-off and posts another step 300 ms later.
     */
    public static void tickCountdown(final SplashActivity activity) {
        if (activity.finished) return;
        if (activity.countdown > 0) {
            activity.countView.setText(AppUtils.localizeFormat("splash.skip", "Skip %d", "跳过 %d", activity.countdown));
            activity.countdown--;
            activity.handler.postDelayed(new SplashStepTask(activity, 0), 1000);
        } else {
            activity.countView.setText(AppUtils.localizeFormat("splash.skip", "Skip %d", "跳过 %d", 0));
            activity.proceedIfReady();
            activity.handler.postDelayed(new SplashStepTask(activity, 1), 300);
        }
    }

    public final void startLoadingWait() {
        setStatus(AppUtils.localize("splash.loading", "Loading…", "加载中…"));
        // The wait runs on its own thread, ms-splash-wait, so the main thread is not blocked.
        new Thread(new SplashStepTask(this, 3), "ms-splash-wait").start();
    }

    public static void applyServerConfig(SplashActivity activity) {
        if (activity.finished) return;
        // A null config falls to the else branch below, which withdraws the cached splash.
        final AppConfig cfg = App.instance.config;

        String log;
        // Seconds since the epoch; a bound of zero or less is open. With start 0 and end 1000, a
        // now of 2000 withdraws the splash.
        final long now = System.currentTimeMillis() / 1000L;
        // The server splash applies only inside its optional start/end window
        if (cfg != null && !(cfg.splashUrl == null ? "" : cfg.splashUrl).isEmpty()
                && (cfg.splashStartTime <= 0L || now >= cfg.splashStartTime)
                && (cfg.splashEndTime <= 0L || now <= cfg.splashEndTime)) {
            final String url = cfg.splashUrl == null ? "" : cfg.splashUrl;
            final String url2 = url.trim();
            // Stores the trimmed URL under splash_url in ms_cfg.
            activity.getSharedPreferences("ms_cfg", MODE_PRIVATE).edit()
                    .putString("splash_url", url2).apply();
            ImageLoader.load(activity.imageView, url, cfg.splashBackupUrl);
            activity.splashUrl = url;
            activity.backupUrl = cfg.splashBackupUrl == null ? "" : cfg.splashBackupUrl;
            // The server can only lengthen the splash: 3 seconds left with a server value of 8
            // gives 8, while a value of 2 leaves 3.
            if (cfg.splashDuration > 0) {
                activity.countdown = Math.max(activity.countdown, cfg.splashDuration);
                activity.durationSeconds = Math.max(activity.durationSeconds, cfg.splashDuration);
            }
            File file;
            // Used only for the log: true when a non-empty URL has a cached file of at least 32
            // bytes; short-circuiting means the file is only looked up for a non-empty URL.
            final boolean onDisk = !TextUtils.isEmpty(url)
                    && (file = ImageLoader.cacheFile(activity.getApplicationContext(), url)).isFile()
                    && file.length() >= 32L;
            log = "splash image url=" + url
                    + " duration=" + cfg.splashDuration
                    + " disk=" + onDisk;
        } else {
            // Removes the old cached image from memory and disk, then clears both stored keys and
            // resets the image to the bundled default.
            final String cached = AppUtils.readSplashUrl(activity);
            if (!cached.isEmpty()) {
                ImageLoader.memoryCache.remove(cached);
                ImageLoader.cacheFile(activity.getApplicationContext(), cached).delete();
            }
            activity.getSharedPreferences("ms_cfg", MODE_PRIVATE).edit()
                    .remove("splash_url").remove("splash_url_port").apply();
            activity.splashUrl = "";
            activity.backupUrl = "";
            if (activity.imageView != null) {
                activity.imageView.setTag(null);
                activity.imageView.setImageResource(R.drawable.splash_default);
            }
            log = "splash withdrawn by server; cleared local cache";
        }
        AppUtils.logInfo(log);

        // An empty status hides the status line.
        activity.setStatus("");

        if (cfg != null && cfg.crashReportUrl != null && !cfg.crashReportUrl.isEmpty()
                && cfg.crashSignBase != null && cfg.crashSignBase.length() == 64) {
            Activation.runOnMain(new UiTask(activity, cfg.crashReportUrl, cfg.crashSignBase, 6));
        }

        // Prewarm the channel the player will open first, while still on the splash screen.
        try {
            // The catalog is read only when it is ready and the resume index exists, and current()
            // is read under the catalog lock.
            if (ChannelCatalog.isReady()) {
                final int idx = ChannelResumeStore.resolveIndex(activity);
                if (ChannelCatalog.hasIndex(idx)) {
                    final Channel ch;
                    synchronized (ChannelCatalog.lock) {
                        ch = ChannelCatalog.current();
                    }
                    if (ch != null && ch.urls != null && !ch.urls.isEmpty()) {
                        int line = ChannelLineStore.getLine(activity, ch.channelId);
                        if (line < 0 || line >= ch.urls.size()) line = 0;
                        final String uri = ch.urls.get(line);
                        if (uri != null && (uri.startsWith("mshd://") || uri.startsWith("mshds://"))) {
                            Activation.runOnMain(new ChannelLoadTask(activity, uri, 0));
                            AppUtils.logInfo("splash prewarm default ch=" + ch.channelCode + " line=" + line);
                        }
                    }
                }
            }
        } catch (final Throwable t) {
            // A prewarm failure is logged and does not stop the hand-off below.
            AppUtils.logError("splash prewarm failed", t);
        }
        activity.proceedIfReady();
    }

    public final void setStatus(String text) {
        if (statusView == null) {
            return;
        }
        if (text == null || text.length() == 0) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setText(text);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every condition must hold at once, so the last one to change must call this again; both
     * tickCountdown and applyServerConfig do.
     */
    public final void proceedIfReady() {
        if (finished) return;
        if (!splashReady || !inFront) return;
        if (countdown > 0) return; // min display time
        goToPlayer();
    }

    public final void goToPlayer() {
        if (finished) return;
        // Set before anything else, so a second call, such as Back during the fade, returns at
        // once.
        finished = true;
        handler.removeCallbacksAndMessages(null);
        final Intent intent = new Intent(this, PlayerActivity.class);
        // With 8 seconds and 3500 ms elapsed, 4500 ms goes to the player as splash_ms; once the
        // time is used up, or with no splash URL, no splash extras are sent.
        final long remainingMs = durationSeconds * 1000L
                - (SystemClock.elapsedRealtime() - startElapsedMillis);
        if (!splashUrl.isEmpty() && remainingMs > 0) {
            intent.putExtra("splash_url", splashUrl);
            intent.putExtra("splash_ms", remainingMs);
            if (!backupUrl.isEmpty()) {
                intent.putExtra("splash_backup", backupUrl);
            }
        }
        // Fade the splash out, then hand off to the player
        getWindow().getDecorView().animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(new UiUpdateTask((Object) this, intent, 8))
                .start();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        final View focused = getCurrentFocus();
        // Menu, Settings, or M (except while typing in an EditText) opens SetupActivity.
        final boolean openSetup = keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_SETTINGS
                || (keyCode == KeyEvent.KEYCODE_M && !(focused instanceof EditText));
        if (openSetup) {
            // Returning true consumes the key; the splash stays underneath.
            startActivity(new Intent(this, SetupActivity.class));
            return true;
        }
        // Without exitRequested, Back goes straight to the player without waiting for splashReady
        // or the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitRequested) {
                finished = true;
                finishAffinity();
            } else {
                goToPlayer();
            }
            return true;
        }
        // Any other key keeps the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

}

/*
 * Implements every delayed or posted UI job of PlayerActivity as one Runnable, with the job chosen
 * by the action code given at construction. Some codes repost themselves on the activity handler
 * to act as timers: the 1000 ms status tick, the 250 ms focus retry and the 250 ms splash
 * countdown. Code 21 instead reschedules loadingProgressTask. The other codes are single steps in
 * the sidebar, seek bar, splash, notice, channel-number and buffering flows. All cases read and
 * write the activity's fields directly, so the order in which the activity posts and cancels these
 * tasks decides what is on screen.
 */
package app.listeners;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.hd.zhibo.R;
import com.galnotor.live.App;
import app.config.Channel;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;
import app.util2.AppUtils;
import app.util2.PlayLog;
import app.cache.ChannelCatalog;
import app.cache.TvList;

import java.util.Locale;

public final class PlayerTask implements Runnable {

    public final PlayerActivity player;

    /**
     * Selects the branch in run. Codes 0 to 21 have their own case, and any other value hides the
     * volume overlay.
     */
    public final int action;

    public PlayerTask(PlayerActivity playerActivity, int action) {
        this.action = action;
        this.player = playerActivity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Code 0 hides the sidebar only when it is currently shown.
                if (!player.isSidebarShown()) {
                    return;
                }
                player.hideSidebar();
                return;
            // Status tick that reposts itself every 1000 ms.
            case 1:
                player.updateResolutionBadges();
                player.updateClock();
                player.updateModeBadge();
                player.updateVodBar();
                // The VOD labels belong to the push seek panel; the timeshift panel keeps its own.
                if (player.pushMode && player.isSeekVisible()) {
                    player.updateSeekLabels();
                }
                // Reposting itself turns this into a loop that runs until the handler callbacks
                // for this instance are removed.
                player.handler.postDelayed(this, 1000L);
                return;
            case 2:
                // Code 2 applies a pending seek. A negative seekPositionMs means nothing is
                // pending. It is reset to -1 only after seekToMs was called, so with no player the
                // request stays queued for the next run.
                if (player.seekPositionMs >= 0L) {
                    MsPlayer msp = player.player;
                    if (msp != null) {
                        msp.seekToMs(this.player.seekPositionMs);
                        player.seekPositionMs = -1L;
                    }
                }
                player.updateSeekLabels();
                return;
            case 3: {
                // Code 3 hides the video seek UI before any of the checks below, so that happens
                // in every case.
                player.hideVideoSeek();
                // In VOD playback paused by the user, the EPG bar is pinned and shown again.
                if (!player.isVodPlayback()) {
                    return;
                }
                MsPlayer msp = player.player;
                // playWhenReady being true means playback is not paused, so the EPG bar is left
                // alone.
                if (msp == null || msp.playWhenReady()) {
                    return;
                }
                player.epgLocked = true;
                Channel ch = this.player.currentChannel;
                if (ch != null) {
                    player.showEpg(ch);
                }
                return;
            }
            case 4:
                // timeshiftUrl takes precedence over currentUrl. RTSP and RTSPS sources are
                // resolved again on a background thread at the current timeshift position; any
                // other URL, or none, plays directly.
                String url = this.player.timeshiftUrl;
                if (url == null) {
                    url = player.currentUrl;
                }
                if (url != null) {
                    String lower = url.toLowerCase(Locale.US);
                    if (lower.startsWith("rtsp://") || lower.startsWith("rtsps://")) {
                        long pos = player.timeshiftPositionMs;
                        Channel ch = player.currentChannel;
                        // channelCode and epgId fall back to empty strings when no channel is
                        // selected.
                        String channelCode = ch != null ? String.valueOf(ch.channelCode): "";
                        String epgId = ch != null ? ch.epgId: "";
                        player.startLoading();
                        // The loading UI starts before the resolver thread. This path returns
                        // without hiding the seek bar.
                        new Thread(new StreamUrlResolver(this.player, url, channelCode, epgId, pos), "ts-resolve").start();
                        return;
                    }
                }
                this.player.hideSeekBar();
                return;
            // Code 5 only hides the seek bar.
            case 5:
                player.hideSeekBar();
                return;
            // Code 6 redraws the channel list and shows the EPG bar of the current channel, each
            // only when it exists.
            case 6:
                if (player.channelAdapter != null) {
                    this.player.channelAdapter.notifyDataSetChanged();
                }
                if (player.currentChannel != null) {
                    player.showEpg(this.player.currentChannel);
                    return;
                }
                return;
            // Brings the task back to the front after focus is lost while foregroundActive is set.
            // It retries every 250 ms, at most 3 times, since focusRetries is never reset here.
            // An open modal, open settings, or blocked input stops it.
            case 7:
                if (!this.player.foregroundActive) {
                    return;
                }
                if (player.isFinishing()) {
                    return;
                }
                if (player.hasWindowFocus()) {
                    return;
                }
                if (AppUtils.isDialogShowing()) {
                    return;
                }
                if (AppUtils.isMenuShowing()) {
                    return;
                }
                if (player.isTrackDialogShowing()) {
                    return;
                }
                if (player.focusRetries >= 3) {
                    return;
                }
                player.focusRetries = player.focusRetries + 1;

                try {
                    // Any failure of moveTaskToFront is swallowed, and the retry below is still
                    // scheduled.
                    ActivityManager activityManager = (ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        activityManager.moveTaskToFront(player.getTaskId(), 0);
                    }
                } catch (Throwable th) {  }

                player.handler.postDelayed(this, 250L);
                return;
            // Menu long press: opens the audio/subtitle sheet only when nothing is shown on top of
            // playback.
            case 8:
                if (player.isFinishing()) {
                    return;
                }
                if (player.isSidebarShown()) {
                    return;
                }
                if (AppUtils.isDialogShowing()) {
                    return;
                }
                if (AppUtils.isMenuShowing()) {
                    return;
                }
                player.longPressHandled = true;
                player.showTrackDialog();
                return;
            // Code 9 updates the splash skip countdown while the splash blocks.
            case 9:
                if (!player.isSplashBlocking()) {
                    return;
                }
                long rest = this.player.splashDeadlineMs - SystemClock.elapsedRealtime();
                int left = 0;
                if (rest > 0L) {
                    // Remaining time is rounded up to whole seconds: 1200 ms left shows 2. At 0 ms
                    // or less it shows 0, and the 250 ms loop ends.
                    left = (int) Math.ceil(rest / 1000.0d);
                }
                if (player.splashCountdown != null) {
                    player.splashCountdown.setText(AppUtils.localizeFormat("splash.skip", "Skip %d", "跳过 %d", Integer.valueOf(left)));
                }
                if (rest > 0L) {
                    player.handler.postDelayed(this, 250L);
                    return;
                }
                return;
            // Code 10 asks for a reveal without forcing it.
            case 10:
                player.maybeRevealSplash();
                return;
            case 11:
                // splashForced is set before maybeRevealSplash runs.
                this.player.splashForced = true;
                player.maybeRevealSplash();
                return;
            // Code 12 tears down the splash overlay. It hides it, drops its image and click
            // listener, and returns its layer type to none. Then it clears splashActive before
            // finishSplash runs.
            case 12:
                if (player.splashOverlay != null) {
                    player.splashOverlay.setVisibility(View.GONE);
                    player.splashOverlay.setImageDrawable(null);
                    player.splashOverlay.setOnClickListener(null);
                    player.splashOverlay.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                player.splashActive = false;
                player.finishSplash();
                return;
            // Code 13 shows the configured notice dialog. It skips when the activity is finishing,
            // a notice is already up, the config is missing, or the text is blank.
            case 13:
                if (player.isFinishing()) {
                    return;
                }
                if (AppUtils.noticeDialog != null && AppUtils.noticeDialog.isShowing()) {
                    return;
                }
                App app = App.instance;
                if (app == null || app.config == null) {
                    return;
                }
                String nt = app.config.noticeText;
                if (nt == null || nt.trim().isEmpty()) {
                    return;
                }

                long ver = app.config.noticeVersion;
                // A zero version is replaced by the text's hash taken as an unsigned 32-bit value,
                // so changed text counts as a new notice. For example, a hash of -1 becomes
                // 4294967295. A version not above the stored notice_ver in ms_cfg is skipped.
                if (ver == 0L) {
                    ver = ((long) nt.hashCode()) & 0xFFFFFFFFL;
                }
                // Versions above zero are shown only once
                if (ver > 0L) {
                    SharedPreferences sp = player.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
                    if (ver <= sp.getLong("notice_ver", 0L)) {
                        return;
                    }
                }
                String nt2 = app.config.noticeTitle;
                if (nt2 == null || nt2.trim().isEmpty()) {
                    nt2 = AppUtils.localize("common.noticeTitle", "Notice", "公告");
                }

                Dialog dlg = new Dialog(player, R.style.ModalTheme);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.dialog_notice);
                // The back key cancels the dialog, which runs the cancel listener, but a touch
                // outside does not close it.
                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(false);

                Window w = dlg.getWindow();

                if (w != null) {
                    // Fills the screen. Clearing the not-focusable flags lets the window take key
                    // focus, so the OK button can be focused.
                    w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    try {
                        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    } catch (Throwable th) {
                    }
                }
                View panel = dlg.findViewById(R.id.notice_panel);
                if (panel != null) {
                    // Panel width is 560 dp, capped at the screen width minus a 24 dp margin on
                    // each side, and never below 0. For example, at density 2.0 on a 1000 px
                    // screen, 1120 px is capped to 1000 - 96 = 904 px.
                    int screenW = player.getResources().getDisplayMetrics().widthPixels;
                    float den = player.getResources().getDisplayMetrics().density;
                    int target = (int) ((560.0f * den) + 0.5f);
                    int margin = (int) ((24.0f * den) + 0.5f);
                    int cap = Math.max(0, screenW - (margin * 2));
                    target = Math.min(target, cap);

                    ViewGroup.LayoutParams lp = panel.getLayoutParams();
                    if (lp != null) {
                        lp.width = target;
                        panel.setLayoutParams(lp);
                    }
                }
                TextView titleV = (TextView) dlg.findViewById(R.id.notice_title);
                TextView bodyV = (TextView) dlg.findViewById(R.id.notice_body);
                TextView okBtn = (TextView) dlg.findViewById(R.id.notice_ok);
                if (titleV != null) {
                    titleV.setText(nt2);
                }
                if (bodyV != null) {
                    bodyV.setText(nt);
                }
                if (okBtn != null) {
                    okBtn.setText(AppUtils.localize("common.ok", "OK", "确定"));
                }
                // The OK click, cancel and key handlers all get this one NoticeTask carrying this
                // version.
                NoticeTask ack = new NoticeTask(player, ver);
                if (okBtn != null) {
                    okBtn.setOnClickListener(new RunnableClickListener(0, ack));
                }
                dlg.setOnCancelListener(new RunOnCancelListener(ack));
                dlg.setOnDismissListener(new DismissClearListener(0));

                dlg.setOnKeyListener(new KeyActionListener(0, ack));
                // noticeDialog is set before show, so the isShowing guard at the top of this case
                // can see it. If show throws, it is cleared so a later run can try again.
                AppUtils.noticeDialog = dlg;
                try {
                    dlg.show();
                    // fitPanel runs after show, once the dialog window is set up, sizing the
                    // scroll area against the footer with factor 0.55.
                    AppUtils.fitPanel(dlg, R.id.notice_scroll, R.id.notice_footer, 0.55f);
                    if (okBtn != null) {
                        okBtn.requestFocus();
                    }
                    AppUtils.logInfo("notice shown ver=" + ver);
                    return;
                } catch (Throwable th) {
                    AppUtils.noticeDialog = null;
                    AppUtils.logWarn("notice show failed: " + th);
                    return;
                }
            // Code 14 is the end action of the sidebar slide-in. It pins the sidebar at its final
            // offset and full opacity, so it ends fully shown even if the animation was cut short.
            // Then it moves focus to the channel list.
            case 14:
                if (player.sidebar != null) {
                    player.sidebar.setTranslationX(0.0f);
                    player.sidebar.setAlpha(1.0f);
                }
                if (player.channelList != null) {
                    player.channelList.requestFocus();
                    return;
                }
                return;
            case 15:
                if (player.sidebar != null) {
                    // Code 15 slides the sidebar in from the left. Before layout, getWidth is 0,
                    // so the width falls back to the layout width, then to 43% of the screen: 1920
                    // px gives 825.6 px. Only if that is still 0 is sidebarEnterTask posted to try
                    // again.
                    float tx = player.sidebar.getWidth();
                    if (!(tx > 0.0f)) {
                        ViewGroup.LayoutParams lp = player.sidebar.getLayoutParams();
                        if (lp != null && lp.width > 0) {
                            tx = (float) lp.width;
                        } else {
                            tx = ((float) player.getResources().getDisplayMetrics().widthPixels) * 0.43f;
                        }
                    }

                    if (tx <= 0.0f) {
                        player.sidebar.post(player.sidebarEnterTask);
                        return;
                    }
                    // Cancelling any running animation before setting the start values keeps it
                    // from overwriting them.
                    player.sidebar.animate().cancel();
                    player.sidebar.setTranslationX(-tx);
                    player.sidebar.setAlpha(0.0f);
                    player.sidebar.setVisibility(View.VISIBLE);
                    // The 340 ms decelerating slide ends by running code 14.
                    player.sidebar.animate().translationX(0.0f).alpha(1.0f).setDuration(340L).setInterpolator(new DecelerateInterpolator(1.8f)).withEndAction(new PlayerTask(this.player, 14)).start();
                    return;
                }
                return;
            // Code 16 rescans local playlists, and any failure is swallowed.
            case 16:
                try {
                    TvList.scanLocalPlaylists(App.instance);
                    return;
                } catch (Throwable th) {
                    return;
                }

            // Code 17 hides the number input and commits the digits in numberBuffer. The buffer is
            // cleared whether or not a channel matches.
            case 17:
                player.numberInput.setVisibility(View.GONE);
                StringBuilder digs = this.player.numberBuffer;
                if (digs.length() != 0) {
                    long num = -1L;
                    try {
                        // Digits too long for a long leave num at -1, so nothing plays.
                        num = Long.parseLong(digs.toString());
                    } catch (NumberFormatException e) {
                    }
                    digs.setLength(0);
                    if (!(num < 0L)) {
                        boolean has = ChannelCatalog.containsChannel(num);
                        // A number missing from the current category triggers a switch to category
                        // 0 and a second lookup. Adapters are refreshed only when that fallback
                        // finds the channel.
                        if (!has && ChannelCatalog.currentCategoryId() != 0) {
                            ChannelCatalog.selectCategory(0L);
                            has = ChannelCatalog.containsChannel(num);
                            if (has) {
                                player.refreshAdapters();
                            }
                        }
                        if (has) {
                            this.player.channelIndex = ChannelCatalog.currentPosition();
                            player.playCurrent(true);
                        }
                        return;
                    }
                    return;
                }
                return;
            // Code 18 hides the EPG bar, except when it is pinned, before playback started, or
            // while the sidebar or a dialog is showing.
            case 18:
                if (!this.player.epgLocked && player.playbackStarted && !player.isSidebarShown() && !AppUtils.isDialogShowing() && player.epgBar != null) {
                    player.epgBar.setVisibility(View.GONE);
                    return;
                }
                return;
            // Code 19 is the buffer watchdog: a loading UI still active when it fires is logged
            // with its URL and stopped.
            case 19:
                if (player.loadingActive) {
                    PlayLog.warn("buffer watchdog hide url=" + player.currentUrl);
                    player.stopLoading();
                    return;
                }
                return;
            // Code 20 turns on the buffering overlay only if loading is still active when the
            // delayed task fires.
            case 20:
                if (player.loadingActive) {
                    player.setBuffering(true);
                    return;
                }
                return;
            // Code 21 shows the download speed while buffering, from the change in total received
            // bytes since the previous sample. It samples every 500 ms until buffering is hidden
            // or the speed label is missing.
            case 21:
                if (!player.bufferingShown || this.player.bufferSpeed == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                long rx = TrafficStats.getTotalRxBytes();
                if (this.player.trafficBaseline > 0 && player.trafficTimeMs > 0 && rx >= this.player.trafficBaseline && now > player.trafficTimeMs) {
                    long delta = rx - player.trafficBaseline;
                    // Speed in KB/s is bytes × 1000 / elapsed ms / 1024, and values above 1023
                    // switch to MB/s. For example, 1,048,576 bytes in 500 ms gives 2048 KB/s,
                    // shown as 2.00MB/s. The first sample, or a counter that went backwards, only
                    // sets the baseline.
                    double kb = (((double) delta) * 1000.0d) / ((double) (now - player.trafficTimeMs)) / 1024.0d;
                    String unit = "KB/s";
                    if (kb > 1023.0d) {
                        kb /= 1024.0d;
                        unit = "MB/s";
                    }
                    player.bufferSpeed.setText(String.format(Locale.US, "%.2f%s", kb, unit));
                }
                this.player.trafficBaseline = rx;
                player.trafficTimeMs = now;
                // The repost goes to loadingProgressTask, not this instance.
                player.handler.postDelayed(this.player.loadingProgressTask, 500L);
                return;
            default:
                if (player.volumeOverlay != null) {
                    player.volumeOverlay.setVisibility(View.GONE);
                    return;
                }
                return;
        }
    }
}

/*
 * Picks which stream line of a channel to play and drives recovery after errors, calling a Host
 * that starts playback, shows toasts, switches channel or gives up. playChannel restores the saved
 * line, resets the per-channel retry counters and posts playLive after PLAY_SCHEDULE_MS; playLive
 * resolves the URL and posts onBeginPlay only if playSeq and channel are unchanged, so cancel,
 * which bumps playSeq, drops any pending start. The host reports back through onPlayReady, which
 * clears counters and saves the line, or onPlayError, which escalates from same-line retries to
 * later lines, to the last good line, to a neighbouring channel, then gives up.
 */
package com.galnotor.live.player;

import app.config.Channel;
import app.util2.AppUtils;
import app.util2.PlayLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 直播选源/重试/自动换台策略。
 */
public final class LivePlayEngine {

    /**
     * Delay between scheduling a play, whether first start, retry or manual line change, and
     * playLive actually running.
     */
    public static final int PLAY_SCHEDULE_MS = 300;

    /** errorPlayIndex &lt; 3：最多自动换台 3 次。 */
    private static final int ERROR_PLAY_RETRY_MAX = 3;
    /*
     * 硬解初始化失败（4001~4006）：原地重试一次，海士机顶盒等待更久。
     */
    private static final int DECODER_INIT_RETRY_MAX = 1;
    /**
     * Wait before the single in-place retry after a decoder-init failure; the longer value below
     * applies when StbMediaCodecAdapterFactory.isHisiStb() is true.
     */
    private static final int DECODER_INIT_RETRY_MS = 1500;
    private static final int DECODER_INIT_RETRY_HISI_MS = 4000;
    /**
     * Failures allowed on one line before errorNextSource moves to the next line; with 3, the
     * fourth failure on a line advances it.
     */
    private static final int SAME_LINE_RETRY_MAX = 3;

    public interface Host {
        void onBeginPlay(String url);

        void onPlayFailedToast(String msg);

        void onSwitchChannel(int delta);

        void onReplayCurrent();

        void onGiveUpPlay();

        boolean isPlayerPlaying();
    }

    private final Context appCtx;
    private final Host host;
    /**
     * Every scheduled play is posted here; removeCallbacks(playLive) can cancel it only because
     * playLive is one fixed Runnable instance.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Channel channel;
    /**
     * Auto-zap direction taken from the last playChannel call: true switches +1, false switches
     * -1.
     */
    private boolean nextChannelZap = true;
    /**
     * Index into channel.urls of the line being tried; errorNextSource and cycleSource change it
     * before rescheduling.
     */
    private int lineIndex;
    /**
     * Generation counter bumped by cancel, cycleSource and resolveAndPlay; a posted onBeginPlay
     * runs only if the value it captured still matches.
     */
    private int playSeq;
    /** errorPlayIndex：连续 3 台不能播自动停止。 */
    private int errorPlayIndex;
    /** urlErrorIndex：上次可播的源再次失败的次数，达到 2 次后不再回退到该源。 */
    private int urlErrorIndex;
    /** 上次成功播放的源序号，-1 表示没有。 */
    private int urlIndex = -1;
    /** 同源重试计数。 */
    private int sameLineRetry;
    /** 硬解初始化失败重试计数。 */
    private int decoderInitRetry;

    public LivePlayEngine(Context ctx, Host host) {
        this.appCtx = ctx.getApplicationContext();
        this.host = host;
    }

    /**
     * Invalidates any onBeginPlay already posted, removes a queued playLive and aborts pending
     * PcdnSession work; it leaves all retry counters untouched.
     */
    public void cancel() {
        playSeq++;
        main.removeCallbacks(playLive);
        if (PcdnSession.hasActiveSession()) PcdnSession.abortPending();
    }

    public void playChannel(Channel ch, boolean zapForward) {
        try {
            playChannelInner(ch, zapForward);
        } catch (Throwable t) {
            PlayLog.warnWithError("LivePlayEngine playChannel", t);
        }
    }

    private void playChannelInner(Channel ch, boolean zapForward) {
        if (ch == null) return;
        // Cancel first so a start queued for the previous channel cannot fire after the switch.
        cancel();
        channel = ch;
        nextChannelZap = zapForward;
        lineIndex = ChannelLineStore.getLine(appCtx, ch.channelId);
        if (lineIndex < 0 || lineIndex >= ch.urls.size()) lineIndex = 0;
        // errorPlayIndex and urlErrorIndex are deliberately not reset here, so failures carry over
        // to the channel the host auto-zaps to; only onPlayReady clears them.
        urlIndex = -1;
        sameLineRetry = 0;
        decoderInitRetry = 0;
        main.removeCallbacks(playLive);
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
        PlayLog.info("LivePlayEngine schedule ch=" + ch.channelCode + " line=" + lineIndex
                + " delayMs=" + PLAY_SCHEDULE_MS + " errorPlayIndex=" + errorPlayIndex);
    }

    /**
     * Restarts from the saved line with fresh per-channel counters, keeping the last zap
     * direction.
     */
    public void replayCurrent() {
        if (channel == null) return;
        playChannel(channel, nextChannelZap);
    }

    /**
     * Any successful start clears every failure counter, records the current line as the last good
     * one in urlIndex and persists it, so the next playChannel for this channel starts there.
     */
    public void onPlayReady() {
        errorPlayIndex = 0;
        urlErrorIndex = 0;
        sameLineRetry = 0;
        decoderInitRetry = 0;
        if (channel != null) {
            urlIndex = lineIndex;
            ChannelLineStore.setLine(appCtx, channel.channelId, lineIndex);
        }
    }

    public void onPlayError() {
        // Code 0 is not a decoder-init code, so this always takes the errorNextSource path.
        onPlayError(0);
    }

    /**
     * @param errCode 播放器错误码；
     *                硬解初始化失败（4001/4002/4004/4005/4006）走原地重试，不计入自动换台。
     */
    public void onPlayError(int errCode) {
        try {
            if (isDecoderInitFailure(errCode)) {
                handleDecoderInitFail(errCode);
                return;
            }
            errorNextSource();
        } catch (Throwable t) {
            PlayLog.warnWithError("LivePlayEngine onPlayError", t);
            try {
                host.onPlayFailedToast(AppUtils.localize("player.playError",
                        "Playback failed", "播放失败，请稍后重试或手动换台"));
            } catch (Throwable ignored) { }
        }
    }

    /** 手机上仅在允许时自动换台。 */
    private boolean autoZapChannelAllowed() {
        // Non-phone devices always allow auto-zap; phones only when allowPhoneAutoZap says so.
        return !AppUtils.isPhone(appCtx) || AppUtils.allowPhoneAutoZap(appCtx);
    }

    /** 硬解初始化失败：原地重试（不计入 errorPlayIndex、不自动换台）。 */
    private void handleDecoderInitFail(int errCode) {
        if (channel == null) return;
        // 仍在播放时不打断画面。
        if (host.isPlayerPlaying()) {
            PlayLog.warn("LivePlayEngine skip decoder-init recovery (still playing) ch="
                    + channel.channelCode);
            return;
        }
        // With a maximum of 1, the first decoder failure waits and replays the same line; the
        // second on the same channel, without a playChannel or onPlayReady in between, gives up.
        if (decoderInitRetry < DECODER_INIT_RETRY_MAX) {
            decoderInitRetry++;
            int waitMs = StbMediaCodecAdapterFactory.isHisiStb()
                    ? DECODER_INIT_RETRY_HISI_MS : DECODER_INIT_RETRY_MS;
            PlayLog.warn("LivePlayEngine decoder-init retry " + decoderInitRetry + "/"
                    + DECODER_INIT_RETRY_MAX + " code=" + errCode
                    + " ch=" + channel.channelCode + " waitMs=" + waitMs);
            // Cancel before posting so no second playLive is queued and any pending begin is
            // dropped.
            cancel();
            main.postDelayed(playLive, waitMs);
            return;
        }
        // 重试用尽：停在原台给提示，不自动换台。
        PlayLog.warn("LivePlayEngine decoder-init stop (no zap) code=" + errCode
                + " ch=" + channel.channelCode);
        host.onPlayFailedToast(AppUtils.localize("player.decoderInit",
                "Decoder failed on this device", "本机硬解初始化失败，请手动换台"));
        host.onGiveUpPlay();
    }

    /** 解码器初始化失败的错误码。 */
    private static boolean isDecoderInitFailure(int errCode) {
        return errCode == 4001
                || errCode == 4002
                || errCode == 4004
                || errCode == 4005
                || errCode == 4006;
    }

    private void errorNextSource() {
        if (channel == null || channel.urls.isEmpty()) return;
        int n = channel.urls.size();
        // While the host still reports playing, the error is dropped without touching counters or
        // lines.
        if (host.isPlayerPlaying()) {
            PlayLog.warn("LivePlayEngine skip recovery (still playing) ch=" + channel.channelCode);
            return;
        }
        if (sameLineRetry < SAME_LINE_RETRY_MAX) {
            sameLineRetry++;
            PlayLog.warn("LivePlayEngine same-line retry " + sameLineRetry + "/" + SAME_LINE_RETRY_MAX
                    + " ch=" + channel.channelCode + " line=" + lineIndex);
            scheduleRetry(null);
            return;
        }
        // Advances only forward and never wraps here; going back to an earlier line is left to the
        // fallback stage below.
        if (n > 1 && lineIndex < n - 1) {
            lineIndex++;
            sameLineRetry = 0;
            scheduleRetry(AppUtils.localize("player.sourceFail", "Source failed, switching…", "当前源失效，正在切换…"));
            return;
        }
        // All later lines have failed: go back to the last line that played, as long as
        // urlErrorIndex is below 2. Each such return counts.
        if (n > 1 && urlIndex != -1 && urlErrorIndex < 2) {
            urlErrorIndex++;
            int from = lineIndex + 1;
            if (from == urlIndex + 1) urlIndex = 0;
            int to = urlIndex + 1;
            lineIndex = urlIndex;
            sameLineRetry = 0;
            scheduleRetry(String.format(AppUtils.localize("player.sourceAuto",
                    "Source %d failed, switching to %d", "当前源%d失效，自动切换到源%d"), from, to));
            return;
        }
        if (errorPlayIndex < ERROR_PLAY_RETRY_MAX) {
            errorPlayIndex++;
            if (urlIndex == -1 && n > 1 && urlErrorIndex < 1) {
                urlIndex = 0;
                lineIndex = 0;
                sameLineRetry = 0;
                scheduleRetry(null);
                return;
            }
            // errorPlayIndex has already been incremented when a phone stops here.
            if (!autoZapChannelAllowed()) {
                host.onPlayFailedToast(AppUtils.localize("player.playError",
                        "Playback failed", "播放失败，请稍后重试或手动换台"));
                PlayLog.warn("LivePlayEngine phone stop (no auto-zap) ch=" + channel.channelCode);
                host.onGiveUpPlay();
                return;
            }
            sameLineRetry = 0;
            PlayLog.warn("LivePlayEngine auto-zap ErrorPlayIndex=" + errorPlayIndex
                    + "/" + ERROR_PLAY_RETRY_MAX + " ch=" + channel.channelCode
                    + " dir=" + (nextChannelZap ? "+1" : "-1")
                    + " (same-line retries exhausted)");
            if (nextChannelZap) {
                host.onPlayFailedToast(AppUtils.localize("player.sourceFailNext",
                        "Source failed, switching to next channel", "当前源已失效，已切换到下个频道"));
                host.onSwitchChannel(1);
            } else {
                host.onPlayFailedToast(AppUtils.localize("player.sourceFailPrev",
                        "Source failed, switching to previous channel", "当前源已失效，已切换到上个频道"));
                host.onSwitchChannel(-1);
            }
            return;
        }
        host.onPlayFailedToast(AppUtils.localize("player.autoZapStop",
                "Playback failed, auto channel switch stopped",
                "播放失败，已停止自动换台，请手动换台"));
        PlayLog.warn("LivePlayEngine auto-zap stop ErrorPlayIndex=" + errorPlayIndex
                + " ch=" + channel.channelCode);
        host.onGiveUpPlay();
    }

    public String cycleSource(int dir) {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()) return "";
        int n = channel.urls.size();
        if (n <= 1) return sourceLabel();
        if (dir == 0) {
            lineIndex = (lineIndex + 1) % n;
        } else if (dir == 1) {
            lineIndex = (lineIndex - 1 + n) % n;
        } else {
            return sourceLabel();
        }
        // The chosen line is saved immediately, before it has played; it also forgets the last
        // good line, but the retry counters stay as they are.
        ChannelLineStore.setLine(appCtx, channel.channelId, lineIndex);
        playSeq++;
        if (PcdnSession.hasActiveSession()) PcdnSession.abortPending();
        urlIndex = -1;
        main.removeCallbacks(playLive);
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
        PlayLog.info("LivePlayEngine cycleSource line=" + lineIndex + "/" + n);
        return sourceLabel();
    }

    public int currentLine() { return lineIndex; }

    public int lineCount() {
        return channel != null && channel.urls != null ? channel.urls.size() : 0;
    }

    /**
     * Builds the menu label from the clamped line; a line written as url$HD yields Src 2(HD)/3 for
     * line index 1 of 3, and a trailing '$' with nothing after it adds no tag.
     */
    public String sourceLabel() {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()) return "";
        int n = channel.urls.size();
        int l = lineIndex < 0 || lineIndex >= n ? 0 : lineIndex;
        // A line may carry a tag after '$' ("url$tag").
        String raw = channel.urls.get(l);
        String tag = "";
        if (raw != null) {
            String line = raw.replace("\r", "").trim();
            int dollar = line.indexOf('$');
            if (dollar >= 0 && dollar + 1 < line.length()) {
                tag = line.substring(dollar + 1).trim();
            }
        }
        String suffix = tag.isEmpty() ? "" : "(" + tag + ")";
        return AppUtils.localizeFormat("player.sourceMenu", "Src %1$d%2$s/%3$d", "源%1$d%2$s/%3$d", l + 1, suffix, n);
    }

    /**
     * Shows the toast when one is given, then schedules playLive on whatever lineIndex the caller
     * has already set.
     */
    private void scheduleRetry(String reason) {
        if (reason != null && !reason.isEmpty()) host.onPlayFailedToast(reason);
        cancel();
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
    }

    /**
     * An exception while resolving is treated like a playback error and fed into errorNextSource;
     * a second exception there is dropped.
     */
    private final Runnable playLive = new Runnable() {
        @Override public void run() {
            try {
                resolveAndPlay();
            } catch (Throwable t) {
                PlayLog.warnWithError("LivePlayEngine playLive", t);
                try {
                    errorNextSource();
                } catch (Throwable se) {
                    // Swallow nested failure; error counters bound retries.
                }
            }
        }
    };

    private void resolveAndPlay() {
        if (channel == null || channel.urls.isEmpty()) return;
        // Captures the generation, channel and line so the posted start can detect a cancel,
        // channel change or source cycle that happens before it runs.
        int seq = ++playSeq;
        Channel ch = channel;
        int line = lineIndex;
        // An out-of-range line or a URL that cleanUrl reduces to empty counts as a failure and
        // goes straight into the error escalation.
        if (line < 0 || line >= ch.urls.size()) { errorNextSource(); return; }
        String url = AppUtils.cleanUrl(ch.urls.get(line));
        if (url.isEmpty()) {
            PlayLog.warn("LivePlayEngine empty url ch=" + ch.channelCode + " line=" + line);
            errorNextSource();
            return;
        }
        PlayLog.info("LivePlayEngine play ch=" + ch.channelCode + " line=" + line
                + " url=" + url);
        main.post(new Runnable() {
            @Override public void run() {
                if (seq != playSeq || ch != channel) return;
                host.onBeginPlay(url);
            }
        });
    }
}

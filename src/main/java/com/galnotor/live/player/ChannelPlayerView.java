package com.galnotor.live.player;

import app.util2.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.render.IRenderView;
import com.galnotor.live.player.render.PlayerGlView;
import com.galnotor.live.player.render.PlayerSurfaceView;
import com.galnotor.live.player.render.PlayerTextureView;

import app.util2.PlayLog;
import app.util2.PlayThreadCrashListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stats.BitrateMeter;

/**
 * Media3 ExoPlayer full-screen channel player.
 */
@UnstableApi public final class ChannelPlayerView extends FrameLayout {

    /**
     * Receives every outward event of the view. onTimedText(null) and onTimedBitmap(null, null, 0,
     * 0) act as clear signals: they are sent whenever tracks are reset, subtitles are turned off
     * or a cue group is empty.
     */
    public interface Callback {
        void onReady();          // first frame rendered or audio-only ready
        void onBuffering(int pct);
        void onError();
        void onCompleted();
        void onTracksChanged();  // audio/subtitle tracks or codec labels changed
        void onVideoSize(int w, int h);
        void onTimedText(String text);      // text-based subtitles
        void onTimedBitmap(android.graphics.Bitmap bmp, android.graphics.Rect rect, int srcW, int srcH); // DVB etc.
    }

    /**
     * Equal to the Media3 track-type constants from which refreshTracksFrom builds
     * PlayerTrack.type.
     */
    public static final int TRACK_AUDIO = C.TRACK_TYPE_AUDIO;
    public static final int TRACK_TEXT = C.TRACK_TYPE_TEXT;

    /**
     * Render kinds are picked by desiredRenderKind and built by newRenderView. currentRenderKind
     * keeps the kind in use, so the next open can detect a change of the deinterlace setting.
     */
    private static final int RK_SURFACE = 0;
    private static final int RK_TEXTURE = 1;
    private static final int RK_GL = 2;

    /**
     * Delay between a stable live stream entering BUFFERING and bufferResetPlay reopening it.
     * READY or a first frame cancels it first.
     */
    private static final long BUFFER_RESET_MS = 5000L;

    // ---- subtitle language priority ---------------------------------------------
    private static final String[] LANG_ZH = {"zho", "chi", "zh", "chs", "cht", "cmn", "yue", "can"};
    /**
     * These lists, together with LANG_ZH above, feed pickAutoSubtitle through matchAny, which
     * tries the codes in array order over the whole group. A track tagged "chi" can therefore win
     * over an earlier-listed track tagged "yue", because "chi" comes first in the array.
     */
    private static final String[] LANG_EN = {"eng", "en"};

    /**
     * Main-thread handler that owns every watchdog and deferred step. Each open or stop cancels
     * the previous session's timers by calling removeCallbacks on these Runnables.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only to run awaitPriorRelease. The build it unblocks is posted back to handler, so no
     * player is created on this thread.
     */
    private final ExecutorService playerGraveyard = Executors.newSingleThreadExecutor();
    /**
     * Monitor that buryPlayer's release task notifies after each release, which wakes
     * awaitPriorRelease to re-check pendingReleases.
     */
    private final Object releaseGate = new Object();
    /**
     * Number of players handed to buryPlayer whose release has not yet finished. When it is above
     * zero, startPlayerInner waits before building.
     */
    private final AtomicInteger pendingReleases = new AtomicInteger(0);
    /**
     * elapsedRealtime of the latest buryPlayer call, used for the extra post-bury delay on devices
     * that isHisiStb reports. It stays 0 until the first bury, which disables that delay.
     */
    private volatile long lastBuryMs;

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private IRenderView renderView;
    /**
     * Stays -1 until init sets it. Each open compares it with desiredRenderKind.
     */
    private int currentRenderKind = -1;
    /**
     * Set by surfaceCallback when the render view creates or changes its surface. Nulled when the
     * surface is destroyed or the view is recreated. whenSurfaceReady polls it.
     */
    private @Nullable IRenderView.ISurfaceHolder surfaceHolder;
    private Callback callback;

    private String uri;
    private int openSeq;       // activity / URL switches
    private int createSeq;     // player instance lifetime (invalidates deferred prepare)
    /** Start offset of the current source after a seek that reopened it. */
    private long seekBaseMs;
    /**
     * Seconds after prepare before timeoutError fires if READY has not been reached.
     * setPlayOutTime ignores zero and negative values, so the default stays 5.
     */
    private int timeoutSec = 5;
    /**
     * Last value sent through notifyBuffering. It is -1 before any report and reset to 0 by
     * preparePlayer. A BUFFERING report uses it but never goes below 1.
     */
    private int currentBufferPct = -1;

    /**
     * Rebuilt from Media3's Tracks in refreshTracksFrom. Each PlayerTrack.index is a packTrackKey
     * value, not a list position, and the selected fields below hold such keys as well.
     */
    private final List<PlayerTrack> audioTracks = new ArrayList<>();
    private final List<PlayerTrack> subtitleTracks = new ArrayList<>();
    private int selectedAudioTrack = -1;
    private int selectedSubtitleTrack = -1;
    /**
     * Track key waiting to be applied on live streams, or -1 when none. applyPreferredTracks sets
     * it, applyPendingSubtitle consumes it and cancelPendingSubtitle clears it.
     */
    private int pendingSubtitleIndex = -1;
    /**
     * Becomes true on the first rendered frame or on audio-only readiness. The first-frame
     * watchdogs act only before it is true; the stall and buffer-reset watchdogs act only after.
     */
    private boolean playbackStable;
    /**
     * Takes the values 0 and 1: the first-frame watchdog gets one surface rebind before it reports
     * an error.
     */
    private int firstFrameRetry;
    /**
     * Reopen budget shared by bufferResetPlay and stallWatchdog. openVideoInner zeroes it, and so
     * does every first frame or audio-only ready.
     */
    private int stallReopenCount;
    /**
     * Last position seen advancing, and the elapsedRealtime at which it was seen. They read -1 and
     * 0 while the stall watchdog is stopped.
     */
    private long lastProgressPos = -1L;
    private long lastProgressAt;
    /**
     * Set after a DVB-subtitle decoding error. Only openVideoInner clears it, so it survives
     * reopenSameUrl and makes the reopened stream refuse a preferred bitmap subtitle.
     */
    private boolean skipDvbSubtitle;
    /**
     * errorCode of the latest player error. startPlayerInner resets it to 0, and lastErrorCode()
     * exposes it.
     */
    private int lastErrorCode;
    /**
     * Created once in init and passed to every renderers factory built here.
     */
    private MediaCodecSelector hevcCodecSelector;
    /**
     * Inputs for the codec labels, filled by hevcAnalytics and refreshTracksFrom and cleared at
     * each start. They hold empty strings rather than null, so the equals checks need no guard.
     */
    private String lastVideoDecoderName = "";
    private String lastVideoMime = "";
    private String lastAudioMime = "";
    private float lastVideoFps;
    private int lastAudioChannels;

    /**
     * Posted by applyPreferredTracks once playback is stable. It is kept in a field so that
     * removeCallbacks can cancel it.
     */
    private final Runnable enablePendingSubtitle = () -> applyPendingSubtitle();

    /**
     * Posted 400 ms after each BUFFERING state. If READY has not removed it by then, the callback
     * is told 0%.
     */
    private final Runnable timeoutBuffer = new Runnable() {
        @Override
        public void run() {
            notifyBuffering(0);
        }
    };

    /** First-frame watchdog: rebinds the surface once, then reports an error. */
    private final Runnable firstFrameWatchdog = new Runnable() {
        @Override
        public void run() {
            // Stops silently when playback already became stable, when the player was dropped, or
            // when stopPlayback cleared uri.
            if (player == null || playbackStable || TextUtils.isEmpty(uri)) {
                return;
            }
            // A stream with audio but no video size and no selected video track never renders a
            // frame, so it is accepted as ready here instead of failing.
            if (isAudioOnlyNow()) {
                markAudioOnlyReady();
                return;
            }
            dumpTrackDiag("first-frame-timeout");
            PlayLog.warn("ChannelPlayer first-frame timeout retry=" + firstFrameRetry
                    + " surface=" + (surfaceHolder != null)
                    + " state=" + player.getPlaybackState()
                    + " url=" + uri);
            // On the first timeout the watchdog rebinds the current surface, restarts play and
            // allows 8 s more. On the second it reports the error. openVideo resets
            // firstFrameRetry to 0, and so does each successful first frame.
            if (firstFrameRetry == 0) {
                firstFrameRetry++;
                bindSurface();
                try {
                    player.setPlayWhenReady(true);
                } catch (Throwable ignored) {
                }
                handler.postDelayed(firstFrameWatchdog, 8000L);
                return;
            }
            notifyError();
        }
    };

    /** No first frame within timeoutSec → report an error. */
    private final Runnable timeoutError = new Runnable() {
        @Override
        public void run() {
            // Runs only if neither READY, a player error nor a first frame removed it after
            // preparePlayer posted it.
            if (player == null || playbackStable) {
                return;
            }
            notifyError();
        }
    };

    /**
     * Buffer-freeze watchdog, armed when a stable live stream enters BUFFERING.
     * Reopens the same URL up to {@link #STALL_REOPEN_MAX} times, then reports an error.
     */
    private final Runnable bufferResetPlay = new Runnable() {
        @Override
        public void run() {
            // Clears bufferResetScheduled first, so that a later BUFFERING state can arm the reset
            // again after this reopen.
            stopBufferReset();
            if (TextUtils.isEmpty(uri)) {
                return;
            }
            // stallWatchdog uses the same budget. Example: with no first frame in between, two
            // stall reopens and one buffer reset bring the count to 3, and the next trigger from
            // either path reports an error.
            if (stallReopenCount >= STALL_REOPEN_MAX) {
                PlayLog.warn("ChannelPlayer buffer reset budget spent "
                        + stallReopenCount + "/" + STALL_REOPEN_MAX
                        + " → escalate url=" + uri);
                notifyError();
                return;
            }
            stallReopenCount++;
            PlayLog.warn("ChannelPlayer buffer reset reopen " + stallReopenCount
                    + "/" + STALL_REOPEN_MAX + " url=" + uri);
            // Calls startPlayer rather than openVideo, so stallReopenCount is not zeroed,
            // skipDvbSubtitle is kept and the URL is not resolved again.
            startPlayer(uri);
        }
    };

    /** Live stall: player RUNNING but media clock frozen → reopen (capped). */
    private static final long STALL_TRIGGER_MS = 10_000L;
    /**
     * With a poll every 2 s and a 10 s trigger, a frozen clock is noticed between 10 and 12 s
     * after the last observed advance.
     */
    private static final long STALL_POLL_MS = 2_000L;
    /** Automatic same-URL reopens before reporting an error. */
    private static final int STALL_REOPEN_MAX = 3;
    /**
     * Reposts itself every STALL_POLL_MS until a reopen or an error ends the cycle. It stops
     * silently once playback is not stable, the player is gone or uri is cleared.
     */
    private final Runnable stallWatchdog = new Runnable() {
        @Override
        public void run() {
            if (player == null || !playbackStable || TextUtils.isEmpty(uri)) {
                return;
            }
            try {
                // While paused, the position is expected to stand still, so each poll refreshes
                // the progress mark. Resuming therefore starts a fresh 10 s window.
                if (!player.getPlayWhenReady()) {
                    armStallProgress(player.getCurrentPosition());
                    handler.postDelayed(this, STALL_POLL_MS);
                    return;
                }
                int state = player.getPlaybackState();
                // ENDED and IDLE are not judged here. The poll continues without touching the
                // progress mark.
                if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                    handler.postDelayed(this, STALL_POLL_MS);
                    return;
                }
                long pos = player.getCurrentPosition();
                // Any forward move resets the window. Example: position stuck at 42000 since
                // elapsedRealtime 100000; at a poll at 110000, frozenMs is 10000, which meets
                // STALL_TRIGGER_MS and triggers a reopen or an error.
                if (pos > lastProgressPos) {
                    armStallProgress(pos);
                } else {
                    long frozenMs = SystemClock.elapsedRealtime() - lastProgressAt;
                    if (frozenMs >= STALL_TRIGGER_MS) {
                        PlayLog.warn("ChannelPlayer live stall stuckMs=" + frozenMs
                                + " state=" + state
                                + " playing=" + player.isPlaying()
                                + " reopen=" + stallReopenCount + "/" + STALL_REOPEN_MAX
                                + " pos=" + pos
                                + " url=" + uri);
                        dumpTrackDiag("live-stall");
                        // The return below ends this polling cycle. The next first frame after the
                        // reopen starts the watchdog again.
                        if (stallReopenCount < STALL_REOPEN_MAX) {
                            stallReopenCount++;
                            reopenSameUrl("live-stall-" + stallReopenCount);
                        } else {
                            notifyError();
                        }
                        return;
                    }
                }
            } catch (Throwable t) {
                // An exception from the player is only logged, and the poll is still reposted
                // below.
                PlayLog.warnWithError("ChannelPlayer stallWatchdog", t);
            }
            handler.postDelayed(this, STALL_POLL_MS);
        }
    };

    public ChannelPlayerView(Context c) {
        super(c);
        init(c);
    }

    public ChannelPlayerView(Context c, @Nullable AttributeSet a) {
        super(c, a);
        init(c);
    }

    /**
     * Builds the render view for the current settings and registers surfaceCallback, so
     * surfaceHolder fills in once the view's surface exists. The HevcDecoderStore and
     * HevcDecoderProbe calls feed the log lines here. It also installs the crash listener that
     * turns a play-thread crash into an error callback.
     */
    private void init(Context c) {
        hevcCodecSelector = new HevcMediaCodecSelector(c);
        HevcDecoderStore.listCandidateNames();
        HevcDecoderStore.dumpBlacklist(c);
        String pref = HevcDecoderStore.getPreferred(c);
        PlayLog.info("HevcStore: preferred(saved)=" + (TextUtils.isEmpty(pref) ? "(none)" : pref)
                + " platformHint=" + HevcDecoderStore.platformFormatHint());

        currentRenderKind = desiredRenderKind();
        renderView = newRenderView(currentRenderKind);
        PlayLog.info("ChannelPlayer render kind=" + currentRenderKind
                + " api=" + Build.VERSION.SDK_INT);
        View rv = renderView.getView();
        rv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(rv);
        renderView.addRenderCallback(surfaceCallback);
        setFocusable(true);
        PlayLog.info("HevcProbe: device HEVC hardware=" + HevcDecoderProbe.hasHevcDecoder());
        // AppUtils.crashListener is a single static slot; onDetachedFromWindow sets it back to
        // null. The value 1000 is stored as lastErrorCode before the error is posted.
        AppUtils.crashListener = new PlayThreadCrashListener() {
            @Override
            public void onPlayThreadCrash(Throwable tr) {
                PlayLog.warnWithError("ChannelPlayer play-thread crash (no process kill)", tr);
                lastErrorCode = 1000;
                // Posted so that notifyError runs on the main thread rather than on the thread
                // that crashed.
                handler.post(new Runnable() {
                    @Override public void run() {
                        notifyError();
                    }
                });
            }
        };
    }

    @Override
    public void onDetachedFromWindow() {
        AppUtils.crashListener = null;
        super.onDetachedFromWindow();
    }

    /**
     * Maps the deinterlace setting to a render kind. Settings 2 and 3 use GL, 1 forces
     * SurfaceView, and any other value gets TextureView on API 36 and above and SurfaceView below.
     * Setting 1 also turns on tunneling in buildAndAttachInner.
     */
    private int desiredRenderKind() {
        int mode = AppUtils.getDeintMode(getContext());
        if (mode == 2 || mode == 3) {
            return RK_GL;
        }
        if (mode == 1) {
            return RK_SURFACE;
        }
        if (android.os.Build.VERSION.SDK_INT >= 36) {
            return RK_TEXTURE;
        }
        return RK_SURFACE;
    }

    private IRenderView newRenderView(int kind) {
        Context c = getContext();
        if (kind == RK_GL) {
            PlayerGlView v = new PlayerGlView(c);
            // Setting 3 maps to GL mode 2 and every other value to 1. ensureRenderViewMode applies
            // the same mapping to an existing GL view.
            v.setDeintMode(AppUtils.getDeintMode(c) == 3 ? 2 : 1);
            return v;
        }
        if (kind == RK_TEXTURE) {
            return new PlayerTextureView(c);
        }
        return new PlayerSurfaceView(c);
    }

    /** Asks music apps to pause before the live player starts. */
    private void pauseOtherMusicPlayers() {
        try {
            // The broadcast is sent without waiting for an answer, and any failure is swallowed,
            // so opening a channel does not depend on it.
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            getContext().sendBroadcast(intent);
        } catch (Throwable ignored) {}
    }

    /**
     * Swaps the render view in place. The old view's callback is removed first, so its later
     * surface events no longer reach surfaceCallback. surfaceHolder is cleared because the new
     * view reports its own surface through surfaceCallback.
     */
    private void recreateRenderView() {
        if (renderView != null) {
            try { renderView.removeRenderCallback(surfaceCallback); } catch (Throwable ignored) { }
            try { removeView(renderView.getView()); } catch (Throwable ignored) { }
        }
        surfaceHolder = null;
        playerState = false;
        currentRenderKind = desiredRenderKind();
        renderView = newRenderView(currentRenderKind);
        View rv = renderView.getView();
        rv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(rv);
        renderView.addRenderCallback(surfaceCallback);
        PlayLog.info("ChannelPlayer recreate render kind=" + currentRenderKind
                + " api=" + Build.VERSION.SDK_INT);
    }

    /**
     * Called on each open. It rebuilds the view when the wanted kind changed; otherwise it only
     * re-applies the GL deinterlace mode, since that setting can change within the same kind.
     */
    private void ensureRenderViewMode() {
        int want = desiredRenderKind();
        if (want != currentRenderKind) {
            PlayLog.info("ChannelPlayer switch render kind " + currentRenderKind + "→" + want);
            recreateRenderView();
            return;
        }
        if (want == RK_GL && renderView instanceof PlayerGlView) {
            ((PlayerGlView) renderView).setDeintMode(AppUtils.getDeintMode(getContext()) == 3 ? 2 : 1);
        }
    }

    // ---- public data accessors -------------------------------------------------
    public List<PlayerTrack> audioTracks() { return new ArrayList<>(audioTracks); }
    /**
     * These are copies, so callers can keep them while refreshTracksFrom clears and refills the
     * lists.
     */
    public List<PlayerTrack> subtitleTracks() { return new ArrayList<>(subtitleTracks); }
    /**
     * These return packed track keys, not positions in the lists; -1 means nothing selected.
     */
    public int selectedAudioIndex() { return selectedAudioTrack; }
    public int selectedSubtitleIndex() { return selectedSubtitleTrack; }
    /**
     * Only tells whether a player instance exists; selectTrackOverride can still reject a
     * particular key.
     */
    public boolean trackSwitchSupported() { return player != null; }
    /** True while a subtitle selection is deferred. */
    public boolean subtitlePending() { return pendingSubtitleIndex >= 0; }

    /** Current live bitrate from the bitrate meter, 0 when unknown. */
    public long liveBitrateBps() {
        try {
            BitrateMeter m = BitrateMeter.getInstance(getContext());
            // Holds the meter instance's lock while reading bitrateBps; zero or negative values
            // read as 0.
            synchronized (m) {
                return m.bitrateBps > 0 ? m.bitrateBps : 0L;
            }
        } catch (Throwable e) {
            return 0L;
        }
    }

    // ---- public API -------------------------------------------------------------
    public void setVideoPath(String url) { openVideo(url); }
    public void setCallback(Callback cb) { this.callback = cb; }
    public void setPlayOutTime(int sec) { if (sec > 0) { timeoutSec = sec; } }

    /**
     * If the player call throws, falls back to playerState, the last value seen in
     * onIsPlayingChanged.
     */
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        try {
            return player.isPlaying();
        } catch (Throwable ignored) {
            return playerState;
        }
    }

    /**
     * Adds seekBaseMs because a reopen-based seek builds a source at the target, and the player
     * position is treated as relative to that start. Example: after seekToMs(120000) rebuilt the
     * source, a player position of 5000 gives 125000.
     */
    public long positionMs() {
        if (player == null) {
            return seekBaseMs;
        }
        try {
            long p = player.getCurrentPosition();
            if (p < 0) {
                p = 0;
            }
            return seekBaseMs + p;
        } catch (Throwable ignored) {
            return seekBaseMs;
        }
    }

    /**
     * VOD total duration in ms; 0 when live / unknown.
     */
    public long durationMs() {
        // The Pcdn live duration takes priority over the player's. Player values of zero or less,
        // including C.TIME_UNSET, and values above Long.MAX_VALUE / 4 all count as unknown and
        // give 0.
        try {
            long live = Pcdn.ffLiveDurationMs();
            if (live > 0) {
                return live;
            }
        } catch (Throwable ignored) {
        }
        if (player == null) {
            return 0;
        }
        try {
            long d = player.getDuration();
            if (d > 0 && d <= Long.MAX_VALUE / 4) {
                return d;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * True when this stream is a live window; false when a duration is known.
     */
    public boolean isLiveWindow() {
        // Differs from media3IsLive: here an unknown duration alone is not enough, and the URL or
        // the player must also report live.
        long dur = durationMs();
        if (dur > 0) {
            return false;
        }
        if (Media3Sources.isLiveUrl(uri)) {
            return true;
        }
        if (player == null) {
            return false;
        }
        try {
            return player.isCurrentMediaItemLive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Answers true when there is no player or the call throws, the same value every new instance
     * receives in buildAndAttachInner.
     */
    public boolean playWhenReady() {
        if (player == null) {
            return true;
        }
        try {
            return player.getPlayWhenReady();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * stopPlayback already abandons the player. This method also detaches surfaceCallback, so
     * later surface events from the render view are ignored.
     */
    public void releasePlayer() {
        stopPlayback();
        try {
            if (renderView != null) { renderView.removeRenderCallback(surfaceCallback); }
        } catch (Throwable ignored) { }
    }

    /** Seeks relative to the current position. */
    public void seekByMs(long deltaMs) {
        // Example: at 30000, seekByMs(-10000) asks for 20000; seekToMs then clamps it, or ignores
        // it on live streams.
        seekToMs(positionMs() + deltaMs);
    }

    /** Absolute seek in ms (VOD with known duration only; skipped on live). */
    public void seekToMs(long targetMs) {
        // Live URLs and unknown durations make this a no-op, so durationMs() is positive for the
        // rest of the method.
        if (player == null || TextUtils.isEmpty(uri) || Media3Sources.isLiveUrl(uri) || durationMs() <= 0) {
            return;
        }
        long durClamp = durationMs();
        if (durClamp > 0) {
            // Clamps the target to one second before the end. Example: duration 60000 and target
            // 65000 give 59000; a duration of 500 gives max(0, -500) = 0.
            long maxSeek = durClamp - 1000L;
            if (targetMs > maxSeek) {
                targetMs = Math.max(0L, maxSeek);
            }
        }
        if (targetMs < 0) {
            targetMs = 0;
        }
        try {
            long len = 0;
            // A positive content length from Pcdn means the current source is seeked in place with
            // no offset. Otherwise the source is rebuilt starting at the target, and seekBaseMs
            // records that offset for positionMs.
            try { len = Pcdn.ffLiveContentLength(); } catch (Throwable ignored) { }
            if (len > 0) {
                seekBaseMs = 0L;
                player.seekTo(targetMs);
                PlayLog.info("ChannelPlayer seekTo " + targetMs + "ms len=" + len);
                return;
            }
            seekBaseMs = targetMs;
            MediaSource source = Media3Sources.create(uri, targetMs);
            player.setMediaSource(source);
            player.prepare();
            player.setPlayWhenReady(true);
            PlayLog.info("ChannelPlayer seek " + targetMs + "ms dur=" + durClamp);
        } catch (Throwable e) {
            PlayLog.warnWithError("ChannelPlayer seek failed", e);
        }
    }

    /** Toggles pause. @return the new play-when-ready state. */
    public boolean togglePause() {
        if (player == null) {
            return false;
        }
        try {
            // If either player call throws, the returned state falls back to isPlaying().
            ExoPlayer p = player;
            boolean next = !p.getPlayWhenReady();
            p.setPlayWhenReady(next);
            return next;
        } catch (Throwable ignored) {
            return isPlaying();
        }
    }

    // ---- aspect ratio -----------------------------------------------------------
    public void applyAspectFromCfg() {
        // The config value "orig" maps to mode 0, "4:3" to 5, and every other value, null
        // included, to 4.
        String kind = AppUtils.getAspectRatio(getContext());
        int mode = "orig".equals(kind) ? 0 : ("4:3".equals(kind) ? 5 : 4);
        selectScales(mode);
    }

    public void selectScales(final int flag) {
        // Posted to the main handler, so the work uses whatever renderView exists when it runs.
        // Fallback branch examples: 1920x1080 with square pixels gives about 1.78, so mode 0;
        // 720x576 with pixel ratio 16/15 gives 1.33, so mode 4; an unknown ratio of 0 picks mode 0
        // only when the width is at least 1280.
        handler.post(new Runnable() {
            @Override public void run() {
                if (renderView == null) {
                    return;
                }
                if (flag == 0) {
                    renderView.setAspectRatio(0);
                    return;
                }
                if (flag == 4) {
                    renderView.setAspectRatio(4);
                    return;
                }
                if (flag == 5) {
                    renderView.setAspectRatio(5);
                    return;
                }
                // Other flags: mode 0 for wide or unknown-ratio HD video, else mode 4.
                if ((videoRate > 1.5 && videoRate < 2.5) || (videoRate < 0.1 && videoWidth >= 1280)) {
                    renderView.setAspectRatio(0);
                } else {
                    renderView.setAspectRatio(4);
                }
            }
        });
    }

    // ---- track selection --------------------------------------------------------
    public void selectAudioTrack(int index) {
        // A negative index is ignored rather than turning audio off.
        if (player == null || index < 0) {
            return;
        }
        try {
            selectTrackOverride(C.TRACK_TYPE_AUDIO, index, true);
            selectedAudioTrack = index;
            PlayLog.info("ChannelPlayer audio on idx=" + index);
        } catch (Throwable t) {
            PlayLog.warnWithError("ChannelPlayer selectAudioTrack failed", t);
        }
    }

    public void selectSubtitleTrack(int index) {
        // Cancels any deferred subtitle first, so it cannot replace this choice afterwards. A
        // negative index disables text and clears any text or bitmap on screen.
        cancelPendingSubtitle();
        if (player == null) {
            return;
        }
        try {
            if (index < 0) {
                selectTrackOverride(C.TRACK_TYPE_TEXT, -1, false);
                selectedSubtitleTrack = -1;
                if (callback != null) {
                    callback.onTimedText(null);
                    callback.onTimedBitmap(null, null, 0, 0);
                }
                PlayLog.info("ChannelPlayer subtitle off");
                return;
            }
            selectTrackOverride(C.TRACK_TYPE_TEXT, index, true);
            selectedSubtitleTrack = index;
            PlayLog.info("ChannelPlayer subtitle on idx=" + index);
        } catch (Throwable t) {
            PlayLog.warnWithError("ChannelPlayer selectSubtitleTrack failed", t);
        }
    }

    // ---- internals --------------------------------------------------------------
    private boolean playerState;

    /**
     * Any exception while opening is reported and turned into an error callback instead of
     * reaching the caller.
     */
    private void openVideo(final String raw) {
        try {
            openVideoInner(raw);
        } catch (Throwable t) {
            AppUtils.reportCrash(getContext(), "ChannelPlayer.openVideo", t);
            notifyError();
        }
    }

    /**
     * Cancels every timer of the previous session before touching the player, so none of them
     * fires against the new one. The stable flag, the retry and reopen counters and the DVB skip
     * all start fresh here. A same-URL reopen through startPlayer keeps the counters and the skip.
     */
    private void openVideoInner(final String raw) {
        handler.removeCallbacks(timeoutError);
        handler.removeCallbacks(timeoutBuffer);
        handler.removeCallbacks(bufferResetPlay);
        handler.removeCallbacks(enablePendingSubtitle);
        handler.removeCallbacks(firstFrameWatchdog);
        stopStallWatchdog();
        cancelPendingSubtitle();
        stopBufferReset();
        ensureRenderViewMode();
        playbackStable = false;
        firstFrameRetry = 0;
        stallReopenCount = 0;
        skipDvbSubtitle = false;

        // createSeq moves first so a build still waiting for the old instance (or for a codec
        // release) is dropped, not attached.
        createSeq++;
        // Releases the old player right away, which leaves startPlayerInner nothing to bury for
        // this open.
        if (player != null) {
            abandonPlayerAsync();
        }

        // Pause other music apps so audio does not play twice.
        pauseOtherMusicPlayers();

        // An empty normalised URL leaves the view with no player and no error callback.
        final String v = AppUtils.normalizeUrl(raw);
        if (TextUtils.isEmpty(v)) {
            return;
        }
        // seq lets the asynchronous mshd resolution drop its result if another open or
        // stopPlayback bumps openSeq first.
        final int seq = ++openSeq;
        final String eventLabel = "url=" + v;
        // Zap timing lives in AppUtils static fields, and the zap count rises for every non-empty
        // open.
        AppUtils.zapStartMs = android.os.SystemClock.elapsedRealtime();
        AppUtils.zapLastMs = AppUtils.zapStartMs;
        AppUtils.zapActive = true;
        final int zapNo = ++AppUtils.zapCount;
        PlayLog.info("ZAP ▶ begin #" + zapNo + " " + (eventLabel == null ? "" : eventLabel));

        if (v.startsWith("mshd://") || v.startsWith("mshds://")) {
            PcdnSession.openMshdAsync(v, new PcdnSession.Result() {
                @Override
                public void onUrl(final String localUrl) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (seq != openSeq) {
                                return;
                            }
                            // A null or empty local URL is treated as a failed resolve.
                            if (localUrl == null || localUrl.isEmpty()) {
                                PlayLog.warn("ChannelPlayer mshd resolve failed url=" + v);
                                notifyError();
                                return;
                            }
                            PlayLog.info("ChannelPlayer mshd play local=" + localUrl);
                            startPlayer(localUrl);
                        }
                    });
                }
            });
            return;
        }

        // Any other URL calls PcdnSession.stopIfNotMshd and starts at once.
        PcdnSession.stopIfNotMshd();
        startPlayer(v);
    }

    private void startPlayer(final String playUrl) {
        try {
            startPlayerInner(playUrl);
        } catch (Throwable t) {
            AppUtils.reportCrash(getContext(), "ChannelPlayer.startPlayer", t);
            notifyError();
        }
    }

    /**
     * Resets per-instance state, bumps createSeq so that any build or surface wait from an earlier
     * start abandons itself, and buries the current player. The new one is built at once, or after
     * a bounded wait when releases are pending.
     */
    private void startPlayerInner(final String playUrl) {
        stopStallWatchdog();
        playbackStable = false;
        lastErrorCode = 0;
        lastVideoDecoderName = "";
        lastVideoMime = "";
        lastAudioMime = "";
        lastVideoFps = 0f;
        lastAudioChannels = 0;
        final int seq = ++createSeq;
        ExoPlayer old = player;
        player = null;
        if (old != null) {
            // Detaches the old instance before burying it, so it is muted and off the surface even
            // if its release is slow.
            detachDisplay(old);
            buryPlayer(old);
        }
        // Hisi: slow codec release — long drain + extra delay after bury.
        final boolean hisi = StbMediaCodecAdapterFactory.isHisiStb();
        final long codecWaitMs;
        // While any release is pending, the wait budget is 800 ms, or 2000 ms on isHisiStb
        // devices; otherwise it is 0.
        if (pendingReleases.get() > 0) {
            codecWaitMs = hisi ? 2000L : 800L;
        } else {
            codecWaitMs = 0L;
        }
        // On isHisiStb devices, the start should also come at least 2500 ms after the last bury.
        // Example: a bury 1000 ms ago gives 1500; one 3000 ms ago gives 0. The larger of the two
        // waits is used.
        final long codecExtraDelayMs = (hisi && lastBuryMs > 0)
                ? Math.max(0L, 2500L - (SystemClock.elapsedRealtime() - lastBuryMs))
                : 0L;
        final long codecDelayFinal = Math.max(codecWaitMs, codecExtraDelayMs);
        final Runnable build = new Runnable() {
            @Override
            public void run() {
                // Checked again when the delayed build runs, because a newer start or stop may
                // have moved createSeq during the wait.
                if (seq != createSeq) {
                    return;
                }
                buildAndAttach(seq, playUrl);
            }
        };
        if (codecDelayFinal <= 0) {
            build.run();
            return;
        }
        PlayLog.info("ChannelPlayer wait codec release " + codecDelayFinal
                + "ms pending=" + pendingReleases.get());
        // awaitPriorRelease blocks, so it runs on the executor and then posts the build back to
        // the main thread. The wait ends as soon as pendingReleases reaches 0, so codecDelayFinal
        // is the longest it can last.
        playerGraveyard.execute(new Runnable() {
            @Override
            public void run() {
                awaitPriorRelease(codecDelayFinal);
                handler.post(build);
            }
        });
    }

    /** Block graveyard thread until MediaCodec release finished (bounded). */
    private void awaitPriorRelease(long maxWaitMs) {
        // The deadline uses wall-clock time. Each wait sleeps for the remaining time but can wake
        // early on notifyAll, so the loop re-checks both the count and the deadline.
        long deadline = System.currentTimeMillis() + maxWaitMs;
        synchronized (releaseGate) {
            while (pendingReleases.get() > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    PlayLog.warn("ChannelPlayer release wait timeout pending="
                            + pendingReleases.get());
                    return;
                }
                try {
                    releaseGate.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting; the caller posts the build
                    // anyway.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void buildAndAttach(int seq, String playUrl) {
        if (seq != createSeq) {
            return;
        }
        try {
            buildAndAttachInner(seq, playUrl);
        } catch (Throwable t) {
            AppUtils.reportCrash(getContext(), "ChannelPlayer.buildAndAttach", t);
            notifyError();
        }
    }

    private void buildAndAttachInner(final int seq, final String playUrl) {
        if (seq != createSeq) {
            return;
        }
        // Each player gets a fresh selector. Tunneling is requested only when the deinterlace
        // setting is 1, and a failure to set it is ignored, so the player is still built.
        final DefaultTrackSelector selector = new DefaultTrackSelector(getContext());
        boolean tunnel = AppUtils.getDeintMode(getContext()) == 1;
        try {
            DefaultTrackSelector.Parameters.Builder tp = selector.getParameters().buildUpon();
            tp.setTunnelingEnabled(tunnel);
            selector.setParameters(tp.build());
        } catch (Throwable ignored) { }
        if (tunnel) {
            PlayLog.info("ChannelPlayer tunneling requested");
        }
        // Extension renderers (FFmpeg audio) on; video decoders chosen by HevcMediaCodecSelector.
        DefaultRenderersFactory factory = new StbRenderersFactory(getContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(hevcCodecSelector != null
                        ? hevcCodecSelector : new HevcMediaCodecSelector(getContext()));
        try {
            PlayLog.info("ffmpeg audio " + (FfmpegLibrary.isAvailable() ? FfmpegLibrary.getVersion() : "unavailable"));
        } catch (Throwable ignored) { }

        ExoPlayer.Builder ext = new ExoPlayer.Builder(getContext()).setRenderersFactory(factory);
        ext.setTrackSelector(selector);
        final ExoPlayer created = ext.build();
        // Cleared so that the first track snapshot of the new instance always re-applies the saved
        // audio and subtitle preferences.
        preferredGroups = null;

        // The same playerListener and hevcAnalytics objects serve every instance built here.
        created.addListener(playerListener);
        created.addAnalyticsListener(hevcAnalytics);
        created.setPlayWhenReady(true);

        // The handover happens in a later main-loop turn. If seq changed by then, the instance is
        // buried without ever being prepared.
        handler.post(new Runnable() {
            @Override public void run() {
                if (seq != createSeq) {
                    buryPlayer(created);
                    return;
                }
                waitForSurfaceThenPrepare(seq, created, selector, playUrl);
            }
        });
    }

    /**
     * Either prepares the pending player or, when its seq is stale, releases it. whenSurfaceReady
     * runs the Runnable in both cases.
     */
    private void waitForSurfaceThenPrepare(final int seq, final ExoPlayer pending, final DefaultTrackSelector selector, final String url) {
        whenSurfaceReady(seq, new Runnable() {
            @Override public void run() {
                if (seq != createSeq) {
                    buryPlayer(pending);
                    return;
                }
                preparePlayer(pending, selector, url);
            }
        });
    }

    /**
     * Records decoder and format info for the codec labels; marks an HEVC decoder
     * failed when it errors before the first frame.
     */
    private final AnalyticsListener hevcAnalytics = new AnalyticsListener() {
        // Records the decoder name for the labels, for persistHevcDecoderIfOk on the first frame,
        // and for onVideoCodecError.
        @Override
        public void onVideoDecoderInitialized(
                EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            lastVideoDecoderName = decoderName == null ? "" : decoderName;
            PlayLog.info("ChannelPlayer videoDecoder=" + lastVideoDecoderName
                    + " mime=" + lastVideoMime);
            HevcDecoderStore.dumpSelected(lastVideoDecoderName, lastVideoMime, false);
            if (callback != null) {
                callback.onTracksChanged(); // refresh UI codec labels
            }
        }

        // Keeps the frame rate even when the codec text is unchanged. Listeners hear only of an
        // actual change of the codec text to a non-empty value.
        @Override
        public void onVideoInputFormatChanged(
                EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            String mime = codecHint(format);
            if (format != null && format.frameRate > 0 && format.frameRate != Format.NO_VALUE) {
                lastVideoFps = format.frameRate;
            }
            if (mime.equals(lastVideoMime)) {
                return;
            }
            lastVideoMime = mime;
            if (!mime.isEmpty() && callback != null) {
                callback.onTracksChanged(); // refresh UI codec labels
            }
        }

        @Override
        public void onAudioInputFormatChanged(
                EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            String mime = codecHint(format);
            if (format != null && format.channelCount > 0 && format.channelCount != Format.NO_VALUE) {
                lastAudioChannels = format.channelCount;
            }
            if (mime.equals(lastAudioMime)) {
                return;
            }
            lastAudioMime = mime;
            if (!mime.isEmpty() && callback != null) {
                callback.onTracksChanged(); // refresh UI codec labels
            }
        }

        // Marks the decoder failed only before playback is stable, and only when HevcDecoderStore
        // classifies the mime or the decoder name as HEVC. Errors after a first frame leave the
        // store untouched.
        @Override
        public void onVideoCodecError(EventTime eventTime, Exception error) {
            PlayLog.warn("ChannelPlayer videoCodecError decoder=" + lastVideoDecoderName
                    + " stable=" + playbackStable
                    + " err=" + (error != null ? error.getMessage() : ""));
            if (playbackStable || TextUtils.isEmpty(lastVideoDecoderName)) {
                return;
            }
            if (!HevcDecoderStore.isHevcMime(lastVideoMime)
                    && !HevcDecoderStore.isHevcCodecName(lastVideoDecoderName)) {
                return;
            }
            HevcDecoderStore.markFailed(getContext(), lastVideoDecoderName);
        }
    };

    /**
     * Makes the pending instance current and resets per-stream state before binding the surface
     * and preparing, so events arriving during prepare see the new player and empty track lists.
     * timeoutError starts counting only after prepare is called.
     */
    private void preparePlayer(ExoPlayer exo, DefaultTrackSelector selector, String playUrl) {
        player = exo;
        trackSelector = selector;
        uri = playUrl;
        seekBaseMs = 0L;
        videoWidth = 0;
        videoHeight = 0;
        videoRate = 0;
        lastVideoMime = "";
        lastAudioMime = "";
        lastVideoFps = 0f;
        lastAudioChannels = 0;
        videoSizeApplied = false;
        hasVideoTrack = false;
        currentBufferPct = 0;
        clearTracks();
        // Sending a 0x0 size tells the callback that the previous stream's size no longer applies.
        if (callback != null) {
            callback.onVideoSize(0, 0);
        }

        bindSurface();
        // A missing surface is not fatal: prepare still runs, and surfaceCallback binds the
        // surface once it exists.
        if (surfaceHolder == null) {
            PlayLog.warn("ChannelPlayer prepare without surface — wait");
        }

        try {
            MediaSource source = Media3Sources.create(playUrl);
            player.setMediaSource(source);
            player.prepare();
            handler.removeCallbacks(timeoutError);
            handler.postDelayed(timeoutError, timeoutSec * 1000L);
            AppUtils.logInfo("prepareAsync media3 hw surface="
                    + (surfaceHolder != null));
            PlayLog.info("ChannelPlayer start media3 hw surface=" + (surfaceHolder != null)
                    + " url=" + playUrl);
        } catch (Throwable e) {
            PlayLog.warnWithError("ChannelPlayer setMediaSource failed", e);
            notifyError();
        }
    }

    /** Binds the render view's SurfaceHolder, or its Surface, to the player. */
    private void bindSurface() {
        if (player == null || surfaceHolder == null) {
            return;
        }
        try {
            // A SurfaceHolder is preferred, since Media3 then follows that holder's surface
            // changes itself. Otherwise the render view's Surface is bound directly.
            SurfaceHolder sh = surfaceHolder.getSurfaceHolder();
            if (sh != null) {
                player.setVideoSurfaceHolder(sh);
                PlayLog.info("ChannelPlayer bind SurfaceHolder");
                return;
            }
            Surface surface = surfaceHolder.openSurface();
            if (surface != null) {
                player.setVideoSurface(surface);
                PlayLog.info("ChannelPlayer bind Surface");
            } else {
                PlayLog.warn("ChannelPlayer bindSurface: no surface yet");
            }
        } catch (Throwable t) {
            PlayLog.warnWithError("ChannelPlayer setVideoSurface failed", t);
        }
    }

    /**
     * Runs r at once when a surface exists. Otherwise it polls every 50 ms and, after 15 s without
     * a surface, runs r anyway. A stale seq also runs r, which buries its player, so the pending
     * instance still gets released.
     */
    private void whenSurfaceReady(final int seq, final Runnable r) {
        if (surfaceHolder != null) {
            r.run();
            return;
        }
        final long start = System.currentTimeMillis();
        final long timeout = 15000;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (seq != createSeq) {
                    // Stale request: r releases the player it was waiting with.
                    r.run();
                    return;
                }
                if (surfaceHolder != null) {
                    PlayLog.info("ChannelPlayer surface ready waitMs=" + (System.currentTimeMillis() - start));
                    r.run();
                } else if (System.currentTimeMillis() - start > timeout) {
                    PlayLog.warn("ChannelPlayer surface wait timeout — prepare anyway");
                    r.run();
                } else {
                    handler.postDelayed(this, 50);
                }
            }
        }, 50);
    }

    /**
     * Created and changed events store the holder, bind it to the current player and restart play
     * if needed. The destroyed event clears both the holder and the player's video output.
     */
    private final IRenderView.IRenderCallback surfaceCallback = new IRenderView.IRenderCallback() {
        @Override public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int f, int w, int h) {
            surfaceHolder = holder;
            bindSurface();
            resumeIfReady();
        }
        @Override public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int w, int h) {
            surfaceHolder = holder;
            bindSurface();
            resumeIfReady();
        }
        @Override public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            PlayLog.warn("ChannelPlayer diag[surface-destroyed] stable=" + playbackStable
                    + " url=" + uri);
            surfaceHolder = null;
            playerState = false;
            if (player != null) {
                try {
                    player.clearVideoSurface();
                } catch (Throwable ignored) {
                }
            }
        }
    };

    /**
     * Rebinds the surface and forces play-when-ready. If the player already sits in READY without
     * playing, it also calls play().
     */
    private void resumeIfReady() {
        if (player == null || surfaceHolder == null) {
            return;
        }
        bindSurface();
        try {
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            }
            if (player.getPlaybackState() == Player.STATE_READY
                    && !player.isPlaying()) {
                PlayLog.info("ChannelPlayer diag resumeIfReady kick play()");
                player.play();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Logging only. Exceptions from the player are caught here, so a diagnostic never breaks the
     * listener that called it.
     */
    private void diagPulse(String stage) {
        if (player == null) {
            PlayLog.info("ChannelPlayer diag[" + stage + "] player=null url=" + uri);
            return;
        }
        try {
            PlayLog.info("ChannelPlayer diag[" + stage + "]"
                    + " state=" + diagStateName(player.getPlaybackState())
                    + " playWhenReady=" + player.getPlayWhenReady()
                    + " playing=" + player.isPlaying()
                    + " pos=" + player.getCurrentPosition()
                    + " bufferedMs=" + player.getTotalBufferedDuration()
                    + " size=" + videoWidth + "x" + videoHeight
                    + " stable=" + playbackStable
                    + " surface=" + (surfaceHolder != null)
                    + " pendingSub=" + pendingSubtitleIndex);
        } catch (Throwable t) {
            PlayLog.warnWithError("ChannelPlayer diag[" + stage + "] failed", t);
        }
    }

    private static String diagStateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return String.valueOf(state);
        }
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            try {
                playerState = isPlaying;
                diagPulse("isPlaying=" + isPlaying);
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onIsPlayingChanged", t);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            try {
                if (player == null) {
                    return;
                }
                diagPulse("state=" + diagStateName(state));
                if (state == Player.STATE_BUFFERING) {
                    // Reports the last percentage, but at least 1; timeoutBuffer lowers it to 0 if
                    // buffering lasts 400 ms. The buffer-reset watchdog arms only for stable live
                    // streams.
                    notifyBuffering(Math.max(currentBufferPct, 1));
                    handler.removeCallbacks(timeoutBuffer);
                    handler.postDelayed(timeoutBuffer, 400);
                    startBufferReset();
                } else if (state == Player.STATE_READY) {
                    stopBufferReset();
                    handler.removeCallbacks(timeoutError);
                    handler.removeCallbacks(timeoutBuffer);
                    notifyBuffering(100);
                    // The track lists are refreshed on READY as well as in onTracksChanged.
                    refreshTracks();
                    if (!playbackStable) {
                        // Audio-only streams are ready now; otherwise wait for the first frame.
                        if (isAudioOnlyNow()) {
                            markAudioOnlyReady();
                        } else {
                            handler.removeCallbacks(firstFrameWatchdog);
                            // Video streams get 10 s from READY to render a first frame.
                            // timeoutError was removed above, so firstFrameWatchdog is now the
                            // only guard.
                            handler.postDelayed(firstFrameWatchdog, 10_000L);
                        }
                    }
                } else if (state == Player.STATE_ENDED) {
                    stopBufferReset();
                    // A live stream that ends is reported through onCompleted; the end of a VOD is
                    // only logged.
                    if (media3IsLive()) {
                        PlayLog.warn("ChannelPlayer live ENDED → reopen url=" + uri);
                        if (callback != null) {
                            callback.onCompleted();
                        }
                    } else {
                        PlayLog.info("ChannelPlayer vod ended url=" + uri);
                    }
                }
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onPlaybackStateChanged", t);
                notifyError();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Both timers are cleared, so from here the outcome is either a same-URL reopen or an
            // error callback.
            lastErrorCode = error != null ? error.errorCode : 0;
            Throwable cause = error != null ? error.getCause() : null;
            PlayLog.warn("ChannelPlayer error code=" + lastErrorCode
                    + " msg=" + (error != null ? error.getMessage() : "")
                    + " cause=" + (cause == null ? "none" : cause.getClass().getSimpleName()
                    + ": " + cause.getMessage())
                    + " decoder=" + lastVideoDecoderName
                    + " url=" + uri);
            handler.removeCallbacks(timeoutError);
            handler.removeCallbacks(firstFrameWatchdog);
            try {
                // DVB subtitle decoding errors: drop bitmap subtitles and reopen the same URL.
                if (isDvbLegacyError(error, cause)) {
                    // selectSubtitleTrack(-1) disables text on the failing player before it is
                    // replaced. skipDvbSubtitle then blocks bitmap subtitles when preferences are
                    // applied on the reopened stream.
                    skipDvbSubtitle = true;
                    selectSubtitleTrack(-1);
                    PlayLog.warn("ChannelPlayer DVB sub disabled; reopen same URL (no zap)");
                    reopenSameUrl("dvb-legacy");
                    return;
                }
                // Errors after a first frame take the same path; only the log line differs.
                if (playbackStable) {
                    PlayLog.warn("ChannelPlayer post-frame error (notify for same-line retry)");
                }
                notifyError();
            } catch (Throwable t) {
                PlayLog.warnWithError("ChannelPlayer onPlayerError handler", t);
                notifyError();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            try {
                handler.removeCallbacks(firstFrameWatchdog);
                handler.removeCallbacks(timeoutError);
                // From here the stall and buffer-reset watchdogs can act, and the reopen budget is
                // back at zero.
                playbackStable = true;
                firstFrameRetry = 0;
                stallReopenCount = 0;
                stopBufferReset();
                notifyBuffering(100);
                diagPulse("first-frame");
                // A rendered frame confirms the decoder, so an HEVC decoder name is saved as
                // preferred.
                persistHevcDecoderIfOk();
                if (callback != null) {
                    callback.onReady();
                }
                // Subtitles deferred until the first frame are applied now.
                applyPendingSubtitle();
                diagPulse("after-applyPendingSubtitle");
                // Only live streams actually get polled; startStallWatchdog returns early
                // otherwise.
                startStallWatchdog();
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onRenderedFirstFrame", t);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            try {
                refreshTracksFrom(tracks);
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onTracksChanged", t);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            try {
                // Zero sizes are ignored, so videoWidth and videoHeight keep the last real size
                // until preparePlayer resets them.
                if (videoSize.width <= 0 || videoSize.height <= 0) {
                    return;
                }
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                float par = videoSize.pixelWidthHeightRatio;
                // !(par > 0) also catches NaN and falls back to square pixels. Example: 720x576
                // with par 1.0667 gives videoRate of about 1.33.
                if (!(par > 0)) {
                    par = 1f;
                }
                videoRate = (double) videoWidth / (double) videoHeight * par;
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    // Non-square pixels are passed on as an integer ratio over 1000. Example: par
                    // 1.0667 becomes 1067/1000.
                    if (par > 0 && Math.abs(par - 1f) > 0.001f) {
                        int den = 1000;
                        renderView.setVideoSampleAspectRatio(Math.round(par * den), den);
                    }
                    // Re-applies the configured aspect mode now that the size is known.
                    applyAspectFromCfg();
                }
                videoSizeApplied = true;
                if (callback != null) {
                    callback.onVideoSize(videoWidth, videoHeight);
                }
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onVideoSizeChanged", t);
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            try {
                if (cueGroup == null) {
                    dispatchCues(null);
                } else {
                    dispatchCues(cueGroup.cues);
                }
            } catch (Throwable t) {
                AppUtils.reportCrash(getContext(), "ChannelPlayer.onCues", t);
            }
        }
    };

    /**
     * Per-stream video facts that preparePlayer resets. videoRate is width divided by height times
     * the pixel ratio, and 0 while unknown. preferredGroups is the track-group list the saved
     * preferences were last applied to.
     */
    private boolean videoSizeApplied;
    private boolean hasVideoTrack;
    private List<TrackGroup> preferredGroups;
    private int videoWidth, videoHeight;
    private double videoRate;

    private void refreshTracks() {
        if (player == null) {
            return;
        }
        refreshTracksFrom(player.getCurrentTracks());
    }

    /**
     * Rebuilds both lists from a Tracks snapshot. Audio tracks are listed whether or not they are
     * supported; text tracks only when supported with capabilities allowed to be exceeded.
     * CEA-608/708 captions are skipped. The selected keys are overwritten only when a selected
     * track is found; they are not reset to -1 here.
     */
    private void refreshTracksFrom(Tracks tracks) {
        audioTracks.clear();
        subtitleTracks.clear();
        lastAudioMime = "";
        hasVideoTrack = false;
        // A null snapshot still notifies the callback, with both lists empty.
        if (tracks == null) {
            if (callback != null) {
                callback.onTracksChanged();
            }
            return;
        }
        String videoMime = "";
        boolean selectedVideoMime = false;
        for (int g = 0; g < tracks.getGroups().size(); g++) {
            Tracks.Group group = tracks.getGroups().get(g);
            @C.TrackType int type = group.getType();
            TrackGroup tg = group.getMediaTrackGroup();
            if (type == C.TRACK_TYPE_VIDEO) {
                for (int t = 0; t < tg.length; t++) {
                    Format f = tg.getFormat(t);
                    String mime = codecHint(f);
                    // hasVideoTrack becomes true only for a selected video track. A video group
                    // with nothing selected still supplies the mime for the label.
                    if (group.isTrackSelected(t)) {
                        hasVideoTrack = true;
                    }
                    if (!mime.isEmpty()) {
                        // The selected track's codec text wins; otherwise the first non-empty one
                        // is kept.
                        if (group.isTrackSelected(t)) {
                            videoMime = mime;
                            selectedVideoMime = true;
                        } else if (!selectedVideoMime && videoMime.isEmpty()) {
                            videoMime = mime;
                        }
                    }
                }
                continue;
            }
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int t = 0; t < tg.length; t++) {
                if (type == C.TRACK_TYPE_AUDIO || group.isTrackSupported(t, true)) {
                    Format f = tg.getFormat(t);
                    if (isPhantomClosedCaption(f)) {
                        PlayLog.info("ChannelPlayer skip cea caption mime=" + f.sampleMimeType);
                        continue;
                    }
                    // Example: group 2, track 3 gives the key (2 << 16) | 3 = 131075.
                    int key = packTrackKey(g, t);
                    String lang = f.language == null ? "" : f.language;
                    String info = formatInfo(f);
                    PlayerTrack track = new PlayerTrack(key, type, lang, info);
                    if (type == C.TRACK_TYPE_AUDIO) {
                        audioTracks.add(track);
                        // The selected track's codec wins; otherwise the first non-empty one.
                        String mime = codecHint(f);
                        if (group.isTrackSelected(t)) {
                            selectedAudioTrack = key;
                            if (!mime.isEmpty()) { lastAudioMime = mime; }
                        } else if (lastAudioMime.isEmpty() && !mime.isEmpty()) {
                            lastAudioMime = mime;
                        }
                    } else {
                        subtitleTracks.add(track);
                        if (group.isTrackSelected(t)) {
                            selectedSubtitleTrack = key;
                        }
                    }
                }
            }
        }
        // An empty result keeps the mime that hevcAnalytics recorded.
        if (!videoMime.isEmpty()) {
            lastVideoMime = videoMime;
        }
        // Runs when the track groups change, so saved preferences apply again after each reopen
        // but a change of selection alone (the user's own pick) is kept.
        List<TrackGroup> groups = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) groups.add(group.getMediaTrackGroup());
        // buildAndAttachInner sets preferredGroups to null, so the first snapshot of every new
        // player counts as a change.
        if (!groups.equals(preferredGroups)) {
            preferredGroups = groups;
            applyPreferredTracks();
        }
        if (callback != null) {
            callback.onTracksChanged();
        }
        dumpTrackDiag("tracks-changed");
        // READY can arrive before the track lists are filled, so the audio-only check is repeated
        // here.
        if (!playbackStable && player != null
                && player.getPlaybackState() == Player.STATE_READY
                && isAudioOnlyNow()) {
            markAudioOnlyReady();
        }
    }

    /**
     * Matches CEA-608 and CEA-708 mime types exactly or as substrings, ignoring case. A null
     * format or an empty mime is not a caption.
     */
    public static boolean isPhantomClosedCaption(Format f) {
        if (f == null) {
            return false;
        }
        String mime = f.sampleMimeType;
        if (TextUtils.isEmpty(mime)) {
            return false;
        }
        if ("application/cea-608".equalsIgnoreCase(mime)
                || "application/cea-708".equalsIgnoreCase(mime)) {
            return true;
        }
        return mime.toLowerCase().contains("cea-608")
                || mime.toLowerCase().contains("cea-708");
    }

    /**
     * Logs one line: the playback summary, then for each track its type letter, group.track
     * position, selection flag, support flags (plain and with capabilities exceeded), language,
     * mime, codecs and size.
     */
    private void dumpTrackDiag(String tag) {
        if (player == null) {
            PlayLog.warn("ChannelPlayer diag[" + tag + "] player=null");
            return;
        }
        try {
            Tracks tracks = player.getCurrentTracks();
            StringBuilder sb = new StringBuilder();
            sb.append("diag[").append(tag).append("]")
                    .append(" state=").append(player.getPlaybackState())
                    .append(" playing=").append(player.isPlaying())
                    .append(" size=").append(videoWidth).append('x').append(videoHeight)
                    .append(" stable=").append(playbackStable)
                    .append(" surface=").append(surfaceHolder != null);
            if (tracks != null) {
                for (int g = 0; g < tracks.getGroups().size(); g++) {
                    Tracks.Group group = tracks.getGroups().get(g);
                    @C.TrackType int type = group.getType();
                    String tname = type == C.TRACK_TYPE_VIDEO ? "V"
                            : (type == C.TRACK_TYPE_AUDIO ? "A"
                            : (type == C.TRACK_TYPE_TEXT ? "T" : "?" + type));
                    TrackGroup tg = group.getMediaTrackGroup();
                    for (int t = 0; t < tg.length; t++) {
                        Format f = tg.getFormat(t);
                        sb.append(" | ").append(tname).append(g).append('.').append(t)
                                .append(" sel=").append(group.isTrackSelected(t))
                                .append(" ok=").append(group.isTrackSupported(t))
                                .append(" okX=").append(group.isTrackSupported(t, true))
                                .append(" lang=").append(f.language)
                                .append(" mime=").append(f.sampleMimeType)
                                .append(" codec=").append(f.codecs)
                                .append(" ").append(f.width).append('x').append(f.height);
                    }
                }
            }
            PlayLog.info("ChannelPlayer " + sb);
        } catch (Throwable t) {
            PlayLog.warnWithError("ChannelPlayer diag failed", t);
        }
    }

    /**
     * Audio-only counterpart of onRenderedFirstFrame. It makes the same resets and callbacks but
     * skips persistHevcDecoderIfOk, and the early return prevents onReady from firing twice.
     */
    private void markAudioOnlyReady() {
        if (playbackStable) {
            return;
        }
        handler.removeCallbacks(firstFrameWatchdog);
        handler.removeCallbacks(timeoutError);
        playbackStable = true;
        firstFrameRetry = 0;
        stallReopenCount = 0;
        stopBufferReset();
        notifyBuffering(100);
        PlayLog.info("ChannelPlayer audio-only ready url=" + uri);
        if (callback != null) {
            callback.onReady();
        }
        applyPendingSubtitle();
        startStallWatchdog();
    }

    /**
     * Audio-only means a player exists, no video size is known, no video track is selected and at
     * least one audio track is listed.
     */
    private boolean isAudioOnlyNow() {
        if (player == null) {
            return false;
        }
        if (videoWidth > 0 && videoHeight > 0) {
            return false;
        }
        if (hasVideoTrack) {
            return false;
        }
        return !audioTracks.isEmpty();
    }

    /**
     * Joins the mime and the codecs with a space, skipping empty parts. Example: "video/hevc" and
     * "hvc1.2.4.L120" give "video/hevc hvc1.2.4.L120"; a null format gives "".
     */
    public static String codecHint(Format f) {
        if (f == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String mime = f.sampleMimeType;
        if (!TextUtils.isEmpty(mime)) {
            sb.append(mime);
        }
        String codecs = f.codecs;
        if (!TextUtils.isEmpty(codecs)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(codecs);
        }
        return sb.toString();
    }

    /** True when the error text points at legacy DVB subtitle decoding. */
    private static boolean isDvbLegacyError(PlaybackException error, Throwable cause) {
        // Searches the error message and its cause's message, joined by a space, for any of three
        // markers. A null error with a null cause gives an empty string, so the result is false.
        StringBuilder sb = new StringBuilder();
        if (error != null && error.getMessage() != null) {
            sb.append(error.getMessage());
        }
        if (cause != null && cause.getMessage() != null) {
            sb.append(' ').append(cause.getMessage());
        }
        String err = sb.toString();
        return err.contains("dvbsubs") || err.contains("media3-cues")
                || err.contains("Legacy decoding");
    }

    /**
     * Stops both the buffer reset and the stall watchdog first, so neither fires while the new
     * instance starts. Does nothing when uri is empty.
     */
    private void reopenSameUrl(String reason) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        stopBufferReset();
        stopStallWatchdog();
        PlayLog.warn("ChannelPlayer reopenSameUrl reason=" + reason + " url=" + uri);
        startPlayer(uri);
    }

    /**
     * Unpacks the key and checks it against the current snapshot. A group index out of range, a
     * group of another type, or a track outside the group makes it return unchanged. A valid key
     * re-enables the type and replaces every override of that type.
     */
    private void selectTrackOverride(int trackType, int trackIndex, boolean enabled) {
        if (player == null) {
            return;
        }
        TrackSelectionParameters.Builder paramsBuilder =
                player.getTrackSelectionParameters().buildUpon();
        if (enabled && trackIndex >= 0) {
            int groupIndex = unpackGroup(trackIndex);
            int trackInGroup = unpackTrack(trackIndex);
            Tracks tracks = player.getCurrentTracks();
            if (groupIndex < 0 || groupIndex >= tracks.getGroups().size()) {
                return;
            }
            Tracks.Group group = tracks.getGroups().get(groupIndex);
            if (group.getType() != trackType) {
                return;
            }
            TrackGroup tg = group.getMediaTrackGroup();
            if (trackInGroup < 0 || trackInGroup >= tg.length) {
                return;
            }
            paramsBuilder.setTrackTypeDisabled(trackType, false);
            paramsBuilder.clearOverridesOfType(trackType);
            paramsBuilder.addOverride(new TrackSelectionOverride(tg, trackInGroup));
        } else {
            // Turning off only disables text; other types fall back to the default selection.
            paramsBuilder.setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT);
            if (trackType == C.TRACK_TYPE_TEXT) {
                paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            }
        }
        player.setTrackSelectionParameters(paramsBuilder.build());
    }

    /**
     * Clears both parts: applyPendingSubtitle reads the index, and the posted Runnable would
     * otherwise still run.
     */
    private void cancelPendingSubtitle() {
        pendingSubtitleIndex = -1;
        handler.removeCallbacks(enablePendingSubtitle);
    }

    /**
     * Applies the saved audio language and subtitle preference.
     * On live streams the subtitle is deferred until the first frame (bitmap subtitles
     * get a longer delay); bitmap subtitles are skipped after a DVB decoding error.
     */
    private void applyPreferredTracks() {
        if (player == null || trackSelector == null) {
            return;
        }
        // The audio preference is read from the "ms_cfg" preferences under "audio_lang". "auto" or
        // empty keeps the default audio, and a match that is already selected is not applied
        // again.
        String wantAudio = getContext().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                .getString("audio_lang", "auto").trim();
        if (!wantAudio.isEmpty() && !"auto".equals(wantAudio)) {
            PlayerTrack hit = matchTrack(audioTracks, wantAudio, /*text*/false);
            if (hit != null && hit.index != selectedAudioTrack) {
                selectAudioTrack(hit.index);
            }
        }

        String wantSub = AppUtils.getSubtitleMode(getContext());
        // Drops any earlier deferred subtitle before choosing again.
        cancelPendingSubtitle();
        if ("off".equals(wantSub)) {
            selectSubtitleTrack(-1);
            return;
        }

        PlayerTrack pick;
        // An empty or "auto" mode uses pickAutoSubtitle. Any other value is a language, matched
        // only against tracks that isTextSubtitle accepts.
        boolean auto = wantSub.isEmpty() || "auto".equals(wantSub);
        if (auto) {
            pick = pickAutoSubtitle(subtitleTracks);
        } else {
            pick = matchTrack(subtitleTracks, wantSub, /*text*/true);
        }
        if (pick == null) {
            return;
        }
        if (skipDvbSubtitle && isBitmapSubtitle(pick)) {
            PlayLog.warn("ChannelPlayer skip DVB/bitmap sub idx=" + pick.index);
            selectSubtitleTrack(-1);
            return;
        }

        // Example: on a live stream that is already stable, a bitmap pick waits 1200 ms and a text
        // pick 400 ms. Before the first frame, the pick only waits in pendingSubtitleIndex.
        if (media3IsLive()) {
            pendingSubtitleIndex = pick.index;
            handler.removeCallbacks(enablePendingSubtitle);
            if (playbackStable) {
                long delay = isBitmapSubtitle(pick) ? 1_200L : 400L;
                handler.postDelayed(enablePendingSubtitle, delay);
            }
            // else applied from onRenderedFirstFrame
            PlayLog.info("ChannelPlayer subtitle defer idx=" + pick.index
                    + " lang=" + pick.language + " untilFirstFrame=" + !playbackStable
                    + (isBitmapSubtitle(pick) ? " bitmap" : ""));
        } else {
            selectSubtitleTrack(pick.index);
        }
    }

    /**
     * Order of preference: a bitmap track with a LANG_ZH code, any bitmap track, a text track with
     * a LANG_ZH code, a text track with a LANG_EN code, the first text track, then the first track
     * overall. Returns null only for an empty list.
     */
    private static PlayerTrack pickAutoSubtitle(List<PlayerTrack> tracks) {
        List<PlayerTrack> bitmaps = new ArrayList<>();
        List<PlayerTrack> texts = new ArrayList<>();
        for (PlayerTrack t : tracks) {
            if (isBitmapSubtitle(t)) {
                bitmaps.add(t);
            } else if (isTextSubtitle(t)) {
                texts.add(t);
            }
        }
        PlayerTrack hit = matchAny(bitmaps, LANG_ZH);
        if (hit != null) {
            return hit;
        }
        if (!bitmaps.isEmpty()) {
            return bitmaps.get(0);
        }
        hit = matchAny(texts, LANG_ZH);
        if (hit != null) {
            return hit;
        }
        hit = matchAny(texts, LANG_EN);
        if (hit != null) {
            return hit;
        }
        if (!texts.isEmpty()) {
            return texts.get(0);
        }
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    /**
     * Returns false for non-text types and for info containing one of the bitmap keywords. Every
     * other text track returns true through the last clause.
     */
    public static boolean isTextSubtitle(PlayerTrack t) {
        if (t == null || t.type != C.TRACK_TYPE_TEXT) {
            return false;
        }
        String info = t.info == null ? "" : t.info.toLowerCase();
        if (info.contains("dvb") || info.contains("pgs") || info.contains("vobsub")
                || info.contains("image/") || info.contains("bitmap")) {
            return false;
        }
        return info.contains("text/") || info.contains("subrip") || info.contains("ass")
                || info.contains("ssa") || info.contains("webvtt") || info.contains("ttml")
                || !isBitmapSubtitle(t);
    }

    /**
     * A keyword test on the lower-cased info, which formatInfo takes from the label first. A track
     * whose label does not name its codec therefore reads as text.
     */
    public static boolean isBitmapSubtitle(PlayerTrack t) {
        if (t == null || t.type != C.TRACK_TYPE_TEXT) {
            return false;
        }
        String info = t.info == null ? "" : t.info.toLowerCase();
        return info.contains("dvb") || info.contains("pgs") || info.contains("vobsub")
                || info.contains("image/") || "application/dvbsubs".equalsIgnoreCase(info)
                || info.contains("application/dvbsubs");
    }

    /**
     * The first code in langs that matches any track wins, not the first matching track in the
     * list.
     */
    private static PlayerTrack matchAny(List<PlayerTrack> tracks, String[] langs) {
        for (String l : langs) {
            PlayerTrack t = matchTrack(tracks, l, false);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Runs only for live streams as media3IsLive judges them. The progress mark starts at the
     * current position, or at 0 if reading it fails.
     */
    private void startStallWatchdog() {
        handler.removeCallbacks(stallWatchdog);
        if (!media3IsLive()) {
            return;
        }
        try {
            long pos = player != null ? player.getCurrentPosition() : 0L;
            armStallProgress(pos);
        } catch (Throwable ignored) {
            armStallProgress(0);
        }
        handler.postDelayed(stallWatchdog, STALL_POLL_MS);
    }

    private void stopStallWatchdog() {
        handler.removeCallbacks(stallWatchdog);
        lastProgressPos = -1;
        lastProgressAt = 0;
    }

    private void armStallProgress(long pos) {
        lastProgressPos = pos;
        lastProgressAt = SystemClock.elapsedRealtime();
    }

    // Live: live URL, unknown duration, or a live media item.
    private boolean media3IsLive() {
        // Any unknown duration counts as live here. Example: a URL that isLiveUrl rejects, but
        // whose duration is still unknown, is treated as live for the watchdogs and the subtitle
        // deferral.
        if (Media3Sources.isLiveUrl(uri)) {
            return true;
        }
        if (durationMs() <= 0) {
            return true;
        }
        if (player == null) {
            return false;
        }
        try {
            return player.isCurrentMediaItemLive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Arms once per buffering episode. bufferResetScheduled stays true until stopBufferReset, so
     * repeated BUFFERING states do not push the 5 s deadline back.
     */
    private void startBufferReset() {
        if (!playbackStable || TextUtils.isEmpty(uri) || !media3IsLive()) {
            return;
        }
        if (bufferResetScheduled) {
            return;
        }
        bufferResetScheduled = true;
        handler.removeCallbacks(bufferResetPlay);
        handler.postDelayed(bufferResetPlay, BUFFER_RESET_MS);
        PlayLog.info("ChannelPlayer bufferReset arm 5000ms url=" + uri);
    }

    private void stopBufferReset() {
        bufferResetScheduled = false;
        handler.removeCallbacks(bufferResetPlay);
    }

    private boolean bufferResetScheduled;

    /**
     * Case-insensitive prefix match in either direction; the first track in list order wins, and
     * tracks without a language are skipped. Example: "zh" matches a track tagged "zho", and "eng"
     * matches one tagged "en". With skipBitmap, only tracks that isTextSubtitle accepts are
     * considered.
     */
    private static PlayerTrack matchTrack(List<PlayerTrack> tracks, String want, boolean skipBitmap) {
        if (want == null || want.isEmpty()) {
            return null;
        }
        String w = want.toLowerCase();
        for (PlayerTrack t : tracks) {
            if (skipBitmap && !isTextSubtitle(t)) {
                continue;
            }
            String lang = t.language.toLowerCase();
            if (lang.isEmpty()) {
                continue;
            }
            if (lang.equals(w) || lang.startsWith(w) || w.startsWith(lang)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Lower-case letters and digits only. Both callers lower-case their input with Locale.US
     * first.
     */
    private static boolean isTokenChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /**
     * True when t occurs in s with no letter or digit directly before or after it. Example: in
     * "audio/mp2", "mp2" follows a slash and ends the string, so true. In "mp2v" the trailing v
     * fails the check, and the search resumes one character later.
     */
    private static boolean token(String s, String t) {
        for (int i = 0; i <= s.length() - t.length(); i++) {
            i = s.indexOf(t, i);
            if (i < 0) {
                return false;
            }
            boolean l = i == 0 || !isTokenChar(s.charAt(i - 1));
            int e = i + t.length();
            boolean r = e == s.length() || !isTokenChar(s.charAt(e));
            if (l && r) {
                return true;
            }
        }
        return false;
    }

    /**
     * The group goes in the upper 16 bits and the track in the lower 16.
     */
    private static int packTrackKey(int group, int track) {
        return group << 16 | track & 0xffff;
    }

    /**
     * Example: 131075 >> 16 gives group 2, and 131075 & 0xffff gives track 3.
     */
    private static int unpackGroup(int key) {
        return key >> 16 & 0xffff;
    }

    private static int unpackTrack(int key) {
        return key & 0xffff;
    }

    /**
     * Mutes the old instance, drops its video output and stops it, each step guarded on its own so
     * one failure does not skip the others. Release is left to buryPlayer.
     */
    private static void detachDisplay(ExoPlayer from) {
        if (from == null) {
            return;
        }
        try {
            from.setVolume(0f);
        } catch (Throwable ignored) {
        }
        try {
            from.setVideoSurface(null);
        } catch (Throwable ignored) {
        }
        try {
            from.stop();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the field before releasing, so any check of player == null treats the view as empty
     * from here on. detachDisplay and buryPlayer both return at once for a null player.
     */
    private void abandonPlayerAsync() {
        ExoPlayer dead = player;
        player = null;
        playerState = false;
        detachDisplay(dead);
        buryPlayer(dead);
    }

    /**
     * Counts the release as pending, then runs release() directly when on the main thread, or
     * posts it there from another thread. The finally block decrements the count and wakes
     * awaitPriorRelease.
     */
    private void buryPlayer(final ExoPlayer dead) {
        if (dead == null) {
            return;
        }
        lastBuryMs = SystemClock.elapsedRealtime();
        pendingReleases.incrementAndGet();
        final Runnable releaseTask = new Runnable() {
            @Override
            public void run() {
                try {
                    releaseNative(dead);
                } finally {
                    pendingReleases.decrementAndGet();
                    synchronized (releaseGate) {
                        releaseGate.notifyAll();
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseTask.run();
        } else {
            handler.post(releaseTask);
        }
    }

    private static void releaseNative(ExoPlayer dead) {
        try {
            dead.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the pending index before selecting, and does nothing once the player is gone.
     */
    private void applyPendingSubtitle() {
        int pending = pendingSubtitleIndex;
        pendingSubtitleIndex = -1;
        if (pending >= 0 && player != null) {
            selectSubtitleTrack(pending);
        }
    }

    /**
     * Drops both track lists and both selections and clears any subtitle on screen. Used when a
     * stream is prepared and on stop.
     */
    private void clearTracks() {
        audioTracks.clear();
        subtitleTracks.clear();
        selectedAudioTrack = -1;
        selectedSubtitleTrack = -1;
        hasVideoTrack = false;
        if (callback != null) {
            callback.onTimedText(null);
        }
        if (callback != null) {
            callback.onTimedBitmap(null, null, 0, 0);
        }
    }

    /**
     * Stores the value even when no callback is set, because the next BUFFERING report starts from
     * it.
     */
    private void notifyBuffering(int pct) {
        currentBufferPct = pct;
        try {
            if (callback != null) {
                callback.onBuffering(pct);
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(getContext(), "ChannelPlayer.notifyBuffering", t);
        }
    }

    /**
     * Callback failures are reported, not rethrown, so the watchdogs and listeners that call this
     * keep running.
     */
    private void notifyError() {
        try {
            if (callback != null) {
                callback.onError();
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(getContext(), "ChannelPlayer.notifyError", t);
        }
    }

    /**
     * Saves the decoder only when a name is known and HevcDecoderStore classifies the mime or the
     * name as HEVC. Called on the first rendered frame.
     */
    private void persistHevcDecoderIfOk() {
        if (TextUtils.isEmpty(lastVideoDecoderName)) {
            return;
        }
        if (!HevcDecoderStore.isHevcMime(lastVideoMime) && !HevcDecoderStore.isHevcCodecName(lastVideoDecoderName)) {
            return;
        }
        HevcDecoderStore.savePreferred(getContext(), lastVideoDecoderName);
        HevcDecoderStore.dumpSelected(lastVideoDecoderName, lastVideoMime, true);
    }

    /**
     * Bumps both counters so that pending mshd results, builds and surface waits discard
     * themselves. It then aborts pending PcdnSession work, cancels every timer and releases the
     * player. uri becomes null, which disables the reopen and watchdog paths.
     */
    public void stopPlayback() {
        openSeq++;
        createSeq++;
        PcdnSession.abortPending();
        handler.removeCallbacks(timeoutError);
        handler.removeCallbacks(timeoutBuffer);
        handler.removeCallbacks(bufferResetPlay);
        handler.removeCallbacks(enablePendingSubtitle);
        handler.removeCallbacks(firstFrameWatchdog);
        stopStallWatchdog();
        cancelPendingSubtitle();
        stopBufferReset();
        abandonPlayerAsync();
        uri = null;
        playbackStable = false;
        firstFrameRetry = 0;
        clearTracks();
    }

    public void setPaused(boolean paused) {
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(!paused);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Channel count of the latest audio input format. It reads 0 until a format with a count
     * arrives, and again after each start.
     */
    public int audioChannels() {
        return lastAudioChannels;
    }

    /**
     * The tests run in a fixed order with longer names before their substrings: EAC3 before AC3,
     * and the MPEG layer checks before the plain "audio/mpeg" fallback. Examples: "audio/mp4a-latm
     * mp4a.40.2" gives AAC, "audio/eac3" gives EAC3, "audio/mpeg-L2" matches MP2 after
     * lower-casing, and plain "audio/mpeg" gives MP3.
     */
    public static String shortAudioCodec(String mime) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (m.isEmpty()) {
            return "";
        }
        if (m.contains("opus")) {
            return "OPUS";
        }
        if (m.contains("dra") || m.contains("digital rise")) {
            return "DRA";
        }
        if (m.contains("eac3") || m.contains("ec-3") || m.contains("e-ac-3") || m.contains("ec3")) {
            return "EAC3";
        }
        if (m.contains("ac3") || m.contains("ac-3") || m.contains("a52")) {
            return "AC3";
        }
        if (m.contains("dts") || m.contains("dca")) {
            return "DTS";
        }
        if (m.contains("truehd") || m.contains("mlp")) {
            return "TRUEHD";
        }
        if (m.contains("flac")) {
            return "FLAC";
        }
        if (m.contains("vorbis")) {
            return "VORBIS";
        }
        if (m.contains("mp4a") || m.contains("aac") || m.contains("latm")) {
            return "AAC";
        }
        // MPEG audio layers 1/2/3
        if (m.contains("mpeg-l2") || m.contains("mpeg_l2") || m.contains("mpga")
                || m.contains("layer 2") || m.contains("layer2")
                || m.contains("audio/mp2") || token(m, "mp2")) {
            return "MP2";
        }
        if (m.contains("mpeg-l1") || m.contains("mpeg_l1") || m.contains("layer 1")
                || m.contains("layer1") || m.contains("audio/mp1") || token(m, "mp1")) {
            return "MP1";
        }
        if (m.contains("mpeg-l3") || m.contains("mpeg_l3") || m.contains("layer 3")
                || m.contains("layer3") || m.contains("mp3")) {
            return "MP3";
        }
        if (m.contains("audio/mpeg")) {
            return "MP3";
        }
        if (m.contains("pcm") || m.contains("raw")) {
            return "PCM";
        }
        if (m.contains("amr")) {
            return "AMR";
        }
        return "";
    }

    /** Short video codec label (H265, AV1, H264, ...) from a mime or codec string. */
    public static String shortVideoCodec(String mime) {
        // Checks go from specific to generic within the MPEG family. Example: "video/mpeg2" gives
        // MPEG2, while a bare "video/mpeg" only matches the final token test and gives MPEG1. AVS3
        // and AVS2 are tested before the AVS+ catch-all.
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (m.contains("hevc") || m.contains("h265") || m.contains("hev1") || m.contains("hvc1")) {
            return "H265";
        }
        if (m.contains("av01") || m.contains("av1c") || token(m, "av1")
                || m.contains("dav1d") || m.contains("libgav1") || m.contains("libaom")) {
            return "AV1";
        }
        if (m.contains("vp9") || m.contains("vp09")) {
            return "VP9";
        }
        if (m.contains("avc") || m.contains("h264") || m.contains("avc1")) {
            return "H264";
        }
        if (m.contains("mpeg2") || m.contains("mp2v") || m.contains("mpgv")
                || m.contains("mpeg-2")) {
            return "MPEG2";
        }
        if (m.contains("mpeg4") || m.contains("mp4v") || m.contains("mp4ves")
                || m.contains("divx") || m.contains("xvid") || m.contains("h263")
                || m.contains("msmpeg4")) {
            return "MPEG4";
        }
        if (m.contains("mpeg1") || m.contains("mp1v") || m.contains("mpg1") || token(m, "mpeg")) {
            return "MPEG1";
        }
        if (m.contains("avs3") || m.contains("avs-3")) {
            return "AVS3";
        }
        if (m.contains("avs2") || m.contains("avs-2")) {
            return "AVS2";
        }
        if (m.contains("avs+") || m.contains("avsplus") || m.contains("avsp")
                || m.contains("cavs") || token(m, "avs")) {
            return "AVS+";
        }
        return "";
    }

    /**
     * Uses the mime first. When that gives no label, the decoder name is tried with the same
     * rules.
     */
    public String videoCodecLabel() {
        String short1 = shortVideoCodec(lastVideoMime);
        if (!short1.isEmpty()) {
            return short1;
        }
        return shortVideoCodec(lastVideoDecoderName);
    }

    /**
     * Uses lastAudioMime when it is set. Otherwise it uses the info of the selected audio track,
     * or of the first track when no key matches.
     */
    public String audioCodecLabel() {
        String m = lastAudioMime;
        if (TextUtils.isEmpty(m) && !audioTracks.isEmpty()) {
            PlayerTrack sel = null;
            for (int i = 0; i < audioTracks.size(); i++) {
                if (audioTracks.get(i).index == selectedAudioTrack) {
                    sel = audioTracks.get(i);
                    break;
                }
            }
            if (sel == null) {
                sel = audioTracks.get(0);
            }
            m = sel.info;
        }
        return shortAudioCodec(m);
    }

    /**
     * Example: "H265/AAC". When only one side is known it is returned alone, and both empty give
     * "".
     */
    public String avCodecBadge() {
        String v = videoCodecLabel();
        String a = audioCodecLabel();
        if (v.isEmpty() && a.isEmpty()) {
            return "";
        }
        if (v.isEmpty()) {
            return a;
        }
        if (a.isEmpty()) {
            return v;
        }
        return v + "/" + a;
    }

    public int lastErrorCode() {
        return lastErrorCode;
    }

    /** Frame rate from the video input format; 0 when unknown. */
    public int videoFps() {
        // Rounded to the nearest integer: 25.0 gives 25 and 29.97 gives 30.
        if (lastVideoFps <= 0) {
            return 0;
        }
        return Math.round(lastVideoFps);
    }

    public int videoWidth() {
        return videoWidth;
    }

    public int videoHeight() {
        return videoHeight;
    }

    /**
     * Takes the label first, then the codecs, then the mime. This string drives the bitmap and
     * text subtitle checks and the audio-label fallback.
     */
    private static String formatInfo(Format f) {
        if (f == null) {
            return "";
        }
        if (!TextUtils.isEmpty(f.label)) {
            return f.label;
        }
        if (!TextUtils.isEmpty(f.codecs)) {
            return f.codecs;
        }
        if (!TextUtils.isEmpty(f.sampleMimeType)) {
            return f.sampleMimeType;
        }
        return "";
    }

    /**
     * Sends cues to the callback: the first bitmap cue as a bitmap with its bounds,
     * otherwise the joined text of all cues.
     */
    private void dispatchCues(List<Cue> cues) {
        if (callback == null) {
            return;
        }
        if (cues == null || cues.isEmpty()) {
            callback.onTimedText(null);
            callback.onTimedBitmap(null, null, 0, 0);
            return;
        }
        for (Cue cue : cues) {
            if (cue == null) {
                continue;
            }
            Bitmap bmp = cue.bitmap;
            if (bmp == null || bmp.isRecycled()) {
                continue;
            }
            // Coordinate space: view size, else video size, else bitmap size.
            int vw = getWidth() > 0 ? getWidth() : videoWidth;
            int vh = getHeight() > 0 ? getHeight() : videoHeight;
            if (vw <= 0) {
                vw = bmp.getWidth();
            }
            if (vh <= 0) {
                vh = bmp.getHeight();
            }
            Rect rect = bitmapCueBounds(cue, vw, vh);
            // Text is cleared before the bitmap is shown, so only one kind of subtitle is on
            // screen.
            callback.onTimedText(null);
            callback.onTimedBitmap(bmp, rect, vw, vh);
            return;
        }

        // No usable bitmap was found, so the non-empty cue texts are joined by newlines. All-empty
        // text clears the display with null.
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text == null) {
                continue;
            }
            if (cue.text.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(cue.text);
            }
        }
        callback.onTimedBitmap(null, null, 0, 0);
        callback.onTimedText(sb.length() == 0 ? null : sb.toString());
    }

    public static Rect bitmapCueBounds(Cue cue, int dstW, int dstH) {
        Bitmap bmp = cue.bitmap;
        if (bmp == null || dstW <= 0 || dstH <= 0) {
            // Without a usable area, the bitmap is placed at the origin at its own size; a null
            // bitmap gives an empty Rect.
            return new Rect(0, 0, bmp != null ? bmp.getWidth() : 0, bmp != null ? bmp.getHeight() : 0);
        }
        float posX = cue.position == Cue.DIMEN_UNSET ? 0f : cue.position;
        float posY = cue.line == Cue.DIMEN_UNSET ? 0f : cue.line;
        // An unset size falls back to the bitmap's width as a fraction of the area, which maps
        // back to its own pixel width.
        float sizeW = cue.size == Cue.DIMEN_UNSET ? (float) bmp.getWidth() / (float) dstW : cue.size;
        float left = posX * (float) dstW;
        float top = posY * (float) dstH;
        int w = Math.round(sizeW * dstW);
        if (w <= 0) {
            w = bmp.getWidth();
        }
        // An unset bitmap height keeps the bitmap's aspect ratio at width w.
        int h = cue.bitmapHeight != Cue.DIMEN_UNSET
                ? Math.round(cue.bitmapHeight * dstH)
                : Math.round((float) bmp.getHeight() / (float) bmp.getWidth() * w);
        if (h <= 0) {
            h = bmp.getHeight();
        }
        if (cue.positionAnchor == Cue.ANCHOR_TYPE_END) {
            left -= (float) w;
        } else if (cue.positionAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
            left -= (float) w / 2f;
        }
        int x = Math.round(left);
        if (cue.lineAnchor == Cue.ANCHOR_TYPE_END) {
            top -= (float) h;
        } else if (cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
            top -= (float) h / 2f;
        }
        int y = Math.round(top);
        return new Rect(x, y, x + w, y + h);
    }
}

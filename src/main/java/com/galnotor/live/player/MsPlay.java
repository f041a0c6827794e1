/*
 * Wraps one media player at a time, either the platform player or MsMediaPlayer, behind start,
 * release, pause, seek and track selection. start spreads its work over three threads: the cached
 * pool normalizes the address and looks up sticky request headers, the single LIFE thread builds
 * and configures the player, and the main looper binds the Surface, registers callbacks and calls
 * prepareAsync. Each start, release or haltForZap bumps playGen, and every queued step and player
 * callback drops out when its captured generation no longer matches or released is set. Teardown
 * goes through buryNative, which detaches callbacks before reset and release and also frees the
 * AudioTrack held for tunnelled playback. Hardware codec choice runs through selectCodec, whose
 * pick is kept in lastCodecName for diagnostics and error lines.
 */
package com.galnotor.live.player;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.galnotor.live.Env;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.media.player.AbstractMediaPlayer;
import com.galnotor.media.player.AndroidMediaPlayer;
import com.galnotor.media.player.IMediaPlayer;
import com.galnotor.media.player.MsMediaMeta;
import com.galnotor.media.player.MsMediaPlayer;
import com.galnotor.media.player.MsTimedText;
import com.galnotor.media.player.misc.ITrackInfo;
import com.galnotor.media.player.misc.MsTrackInfo;

import util.HashUtil;
import diag.Diag;
import stream.StreamResult;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MsPlay {

    /**
     * Callbacks reach only the current generation; once release or haltForZap clears the listener,
     * nothing more arrives until setListener is called again. onCompleted is posted to the main
     * looper and the empty-url error runs on LIFE; the other player callbacks are invoked on
     * whatever thread the player reports on.
     */
    public interface Listener {
        /**
         * Sent only when both width and height are positive; sarNum and sarDen pass through
         * unchanged.
         */
        void onVideoSize(int width, int height, int sarNum, int sarDen);

        void onFirstFrame();

        /**
         * Percent as the player reports it, forwarded without clamping.
         */
        void onBuffering(int percent);

        // 文字字幕；null = 清除
        void onTimedText(String text);

        // 位图字幕及其画布尺寸；bitmap 为 null = 清除
        void onTimedBitmap(android.graphics.Bitmap bitmap, android.graphics.Rect region,
                           int canvasW, int canvasH);

        // onPrepared 后回调，此时可读取轨道列表
        void onTracksReady();

        void onCompleted();

        /**
         * tag is a formatted failure line from PlayFailFmt, or the literal "empty url" when
         * normalization leaves nothing.
         */
        void onError(String tag);

        /**
         * Fired for info code 701; onBufferingEnd below is fired for 702.
         */
        void onBufferingStart();

        void onBufferingEnd();
    }

    /**
     * Unbounded cached pool used only for the first stage of start, URL normalization and the
     * sticky header lookup, keeping that work off LIFE and the main thread.
     */
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();

    /**
     * Application context, or null when the constructor got null; used for the tier lookup, the
     * memory query, HEVC ordering and setDataSource with headers.
     */
    private final Context app;
    /**
     * Main-looper handler; player binding, the create-failure error and completion are delivered
     * through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only in attachAndPrepare just before prepareAsync and cleared by release; readers copy
     * it to a local first because another thread may swap it meanwhile.
     */
    private IMediaPlayer mp;  // MsMediaPlayer / AndroidMediaPlayer(系统)
    /**
     * True from release until the next start; every queued step and callback checks it together
     * with the generation.
     */
    private volatile boolean released;
    /**
     * Becomes true in onPrepared; seek, position and duration return early or zero until then.
     */
    private volatile boolean opened;
    /**
     * Intent flag kept even when no player exists; isPlaying reports false while it is set.
     */
    private volatile boolean paused;
    /**
     * Generation counter captured by each start; release and haltForZap bump it so late work from
     * an older start sees a mismatch and quits.
     */
    private volatile int playGen;
    /**
     * Cleared on release and haltForZap so stale callbacks find nothing to call.
     */
    private Listener listener;

    /**
     * Makes onFirstFrame fire once per start, whether it comes from info code 3 or from onPrepared
     * for the platform player.
     */
    private volatile boolean sawFirstFrame;
    /**
     * Read by codecPick, failLine and streamMeta; reset to empty on each start.
     */
    private volatile String lastCodecName = ""; // onMediaCodecSelect 最近选中的 MediaCodec 名

    /** 只持有 applicationContext，避免泄漏 Activity。 */
    public MsPlay(Context context) {
        // A null context leaves app null; overlayFcc's memory query then fails inside its try and
        // counts as zero memory.
        this.app = context != null ? context.getApplicationContext() : null;
    }

    public void release() {
        release(null);
    }

    /** 释放当前播放器；native reset/release 完成后回调 onBuried。 */
    public void release(final Runnable onBuried) {
        // Marks released and bumps the generation before detaching so in-flight stages and
        // callbacks stop; the old player is taken out of mp so getters see null at once, and
        // onBuried runs after native teardown, on LIFE or on the calling thread as buryNative
        // decides.
        released = true;
        playGen++;
        opened = false;
        listener = null;
        final IMediaPlayer cur = mp;
        mp = null;
        buryNative(cur, onBuried);
    }

    /** 在后台线程规范化地址、创建并配置播放器，再回主线程绑定 Surface 与数据源。 */
    public void start(final Surface surface, final String rawUrl, final int callerGen, final long startMs,
                      final String boundaryTag, final boolean hevcHw, final boolean tunnel) {
        // Resets all per-play state, including the platform-player live heuristics, and captures
        // the new generation; the previous player in mp is not touched here.
        final int gen = ++playGen;
        released = false;
        opened = false;
        paused = false;
        sawFirstFrame = false;
        lastCodecName = "";
        sysFirstDurMs = -1L;
        sysNotSeekable = false;
        sysLiveHit = false;
        THREADS.execute(new Runnable() {
            @Override
            public void run() {
                // First of three generation checks; a newer start or a release while this task was
                // queued ends it here.
                if (released || gen != playGen) return;
                final String playUrl = HashUtil.normalizeUrl(rawUrl);
                if (TextUtils.isEmpty(playUrl)) {
                    int logLevel = Diag.level;
                    // The empty-url error is delivered from LIFE, not the main looper, after one
                    // more generation check.
                    LIFE.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (released || gen != playGen) return;
                            if (listener != null) listener.onError("empty url");
                        }
                    });
                    return;
                }
                // 同一次查询的请求头既交给 PCDN，也用于 setDataSource
                final StreamResult prePcdn = PcdnSession.stickyFor(playUrl);
                // Headers come from the sticky result for the still-prefixed playUrl; null when
                // there is none, which later selects the header-less setDataSource.
                final Map<String, String> playHdr = prePcdn != null ? prePcdn.headers : null;
                LIFE.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (released || gen != playGen) return;
                        // "soft:" 前缀：去掉前缀，系统档位改为软解档
                        boolean packedAvReset = playUrl != null
                                && playUrl.regionMatches(true, 0, "soft:", 0, 5);
                        String srcUrl = playUrl;
                        if (packedAvReset) {
                            if (playUrl != null && playUrl.regionMatches(true, 0, "soft:", 0, 5)) {
                                srcUrl = playUrl.substring(5);
                            } else {
                                srcUrl = playUrl == null ? "" : playUrl;
                            }
                        }
                        // 档位：0 = 系统播放器，1 = 软解，2 = 硬解
                        int tier = com.galnotor.live.Env.tierOf(app);
                        if (packedAvReset && tier == 0) tier = 1;
                        // Tier 1 forces the software-decode options; tier 2 is the only tier that
                        // may request tunnelling.
                        boolean softVideo = tier == 1;
                        boolean kernelDriveVideo = tier == 2;
                        final String bindUrl = srcUrl;
                        AbstractMediaPlayer created;
                        try {
                            // Headers are pushed to Pcdn and options applied only on the
                            // MsMediaPlayer path; the platform player gets neither.
                            if (tier == 0) {
                                created = new AndroidMediaPlayer();
                            } else {
                                MsMediaPlayer ms = new MsMediaPlayer();
                                created = ms;
                                applyPlayHeaders(playHdr);
                                applyOptions(ms, srcUrl, startMs, hevcHw, softVideo, tunnel && kernelDriveVideo);
                            }
                            int logLevel = Diag.level;
                        } catch (final Throwable t) {
                            int logLevel = Diag.level;
                            // An exception while constructing or configuring ends this start; the
                            // error is posted to the main looper and checked there against the
                            // generation.
                            final String detail = PlayFailFmt.tag("create " + t.getClass().getSimpleName());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (released || gen != playGen) return;
                                    if (listener != null) listener.onError(detail);
                                }
                            });
                            return;
                        }
                        final IMediaPlayer player = created;
                        // Binding happens on the main looper; if the generation moved on in
                        // between, the freshly built player is buried instead of attached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (released || gen != playGen) {
                                    buryNative(player, null);
                                    return;
                                }
                                attachAndPrepare(player, surface, bindUrl, playHdr, gen);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * True only between onPrepared of the current generation and the next release, start or
     * haltForZap.
     */
    public boolean isOpened() {
        return opened && !released;
    }

    public void setPaused(boolean value) {
        // Stored before the player check so the value still counts when called before a player
        // exists; pause or start failures are swallowed.
        paused = value;
        IMediaPlayer player = mp;
        if (player == null) return;
        try {
            if (value) player.pause(); else player.start();
        } catch (Throwable ignored) {
        }
    }

    public boolean playWhenReady() {
        return !paused;
    }

    public void seekTo(long ms) {
        // Calls before prepare or after release are dropped, and negative targets are clamped to
        // 0.
        if (!opened || released) return;
        IMediaPlayer player = mp;
        if (player == null) return;
        try {
            player.seekTo(ms < 0 ? 0 : ms);
        } catch (Throwable ignored) {
        }
    }

    public long positionMs() {
        // Zero before prepare, after release, on error, or for any non-positive reading.
        if (!opened || released) return 0;
        IMediaPlayer player = mp;
        if (player == null) return 0;
        try {
            long value = player.getCurrentPosition();
            return value > 0 ? value : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public long durationMs() {
        // A non-positive duration reads as 0, which isLive treats as live for the platform player.
        if (!opened || released) return 0;
        IMediaPlayer player = mp;
        if (player == null) return 0;
        try {
            long value = player.getDuration();
            return value > 0 ? value : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public boolean isPlaying() {
        // The paused flag wins over the player's own state.
        if (!opened || released || paused) return false;
        IMediaPlayer player = mp;
        if (player == null) return false;
        try {
            return player.isPlaying();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 已缓冲的音视频字节数之和
    public long cachedBytes() {
        // Zero for the platform player, which has no cache counters here; example: 800000 video
        // bytes and 120000 audio bytes give 920000.
        IMediaPlayer player = mp;
        if (!(player instanceof MsMediaPlayer)) return 0L;
        try {
            MsMediaPlayer ms = (MsMediaPlayer) player;
            return ms.getVideoCachedBytes() + ms.getAudioCachedBytes();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    // 音视频缓冲时长取较大者
    public long cachedDurationMs() {
        // Example: 3000 ms of video and 2500 ms of audio give 3000.
        IMediaPlayer player = mp;
        if (!(player instanceof MsMediaPlayer)) return 0L;
        try {
            MsMediaPlayer ms = (MsMediaPlayer) player;
            long v = ms.getVideoCachedDuration();
            long a = ms.getAudioCachedDuration();
            return v > a ? v : a;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public String codecPick() {
        // Empty until selectCodec picks something for the current start.
        return lastCodecName != null ? lastCodecName : "";
    }

    // 换台：作废当前代次并停止播放，不释放 native
    public void haltForZap() {
        // Unlike release, released stays false and mp is kept, so a later release still buries it;
        // stop is issued only when the player reports playing.
        playGen++;
        opened = false;
        listener = null;
        IMediaPlayer player = mp;
        if (player == null || released) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (Throwable ignored) {
        }
    }

    // 系统播放器：时长为 0、时长增长或位置超出时长，均视为直播
    public boolean isLive() {
        // MsMediaPlayer answers for itself; the heuristics below apply only to the platform
        // player.
        IMediaPlayer player = mp;
        if (player instanceof MsMediaPlayer) {
            return ((MsMediaPlayer) player).isLive();
        }
        // Before prepare or after release the stream counts as live.
        if (!opened || released) return true;
        // Both flags latch once set by info code 801 or a check below and are cleared only by
        // start.
        if (sysLiveHit || sysNotSeekable) return true;
        long d = durationMs();
        if (d <= 0) return true;
        // The first positive duration read becomes the baseline. Example: baseline 60000 and a
        // later reading of 61500 exceeds 61000, so the stream latches as live; a reading of 60800
        // does not.
        if (sysFirstDurMs < 0) {
            sysFirstDurMs = d;
        } else if (d > sysFirstDurMs + 1000L) {
            sysLiveHit = true;
            return true;
        }
        // Example: duration 60000 with position 62500 is beyond 62000 and latches live.
        if (positionMs() > d + 2000L) {
            sysLiveHit = true;
            return true;
        }
        return false;
    }

    /**
     * Latched live-detection state for the platform player, reset by start.
     */
    private boolean sysNotSeekable;
    private boolean sysLiveHit;
    /**
     * -1 means no baseline duration has been seen yet.
     */
    private long sysFirstDurMs = -1;

    public void setListener(Listener l) {
        // release and haltForZap clear the listener, so it has to be set again afterwards for
        // callbacks to arrive.
        listener = l;
    }

    public void setSurface(Surface surface) {
        // Takes effect once mp is set, including before prepare completes; before attachAndPrepare
        // there is no player and the call does nothing.
        IMediaPlayer player = mp;
        if (player == null) return;
        try {
            player.setSurface(surface);
        } catch (Throwable ignored) {
        }
    }

    // 把请求头展平为 key/value 交替的数组交给 PCDN
    private static void applyPlayHeaders(Map<String, String> headers) {
        // Null or empty headers clear the Pcdn headers rather than leaving the previous ones in
        // place.
        if (headers == null || headers.isEmpty()) {
            Pcdn.setPlayHeaders(null);
            return;
        }
        // Sized for every entry; entries with a null key or value are skipped and the array
        // trimmed. Example: {A=1, B=null} gives a 4-slot array filled to 2, trimmed to [A, 1].
        String[] flat = new String[headers.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            flat[i++] = e.getKey();
            flat[i++] = e.getValue();
        }
        // Every entry skipped counts as no headers.
        if (i == 0) {
            Pcdn.setPlayHeaders(null);
            return;
        }
        if (i < flat.length) {
            String[] trimmed = new String[i];
            System.arraycopy(flat, 0, trimmed, 0, i);
            flat = trimmed;
        }
        Pcdn.setPlayHeaders(flat);
    }

    // 选项类别：1 = format，2 = codec，4 = player
    private void applyOptions(MsMediaPlayer ms, String url, long startMs,
                              boolean hevcHw, boolean softDecode, boolean tunnel) {
        // hw is 1 unless software decode was requested; the hevc, mpeg2 and mpeg4 switches follow
        // the same rule.
        long hw = softDecode ? 0L : 1L;

        ms.setOption(4, "mediacodec", hw);
        ms.setOption(4, "mediacodec-auto-rotate", hw);
        ms.setOption(4, "mediacodec-hevc", softDecode ? 0L : 1L);
        ms.setOption(4, "mediacodec-mpeg2", softDecode ? 0L : 1L);
        ms.setOption(4, "mediacodec-mpeg4", softDecode ? 0L : 1L);
        ms.setOption(4, "mediacodec-handle-resolution-change", hw);

        if (!softDecode && !hevcHw) {
            int logLevel = Diag.level;
        }

        // Pixel format constant from overlayFcc, which depends on SDK level, device class,
        // processor count and memory.
        ms.setOption(4, "overlay-format", overlayFcc());
        // Autostart is off; onPrepared starts playback itself.
        ms.setOption(4, "start-on-prepared", 0L);
        ms.setOption(4, "subtitle", 1L);
        // SDK below 21 gets min-frames 5 and a skip_loop_filter value of 48 instead of 0.
        boolean oldSdk = Build.VERSION.SDK_INT < 21;
        // framedrop is 1 for software decode and 5 otherwise.
        ms.setOption(4, "framedrop", softDecode ? 1L : 5L);
        ms.setOption(1, "flush_packets", 1L);
        ms.setOption(1, "icy", 0L);
        ms.setOption(4, "packet-buffering", 1L);
        // max-buffer-size is 30 << 20, that is 31457280 bytes.
        ms.setOption(4, "max-buffer-size", 30L << 20);
        ms.setOption(4, "infbuf", 1L);
        if (oldSdk) ms.setOption(4, "min-frames", 5L);
        ms.setOption(2, "skip_loop_filter", oldSdk ? 48L : 0L);

        // Tunnel options only when hardware decode is on and the caller allowed tunnelling, which
        // start does only for tier 2; holdTunnelSession returns 0 on failure, so the session
        // option is set only for a positive id.
        if (!softDecode && tunnel) {
            ms.setOption(4, "mediacodec-tunnel", 1L);
            int session = holdTunnelSession();
            if (session > 0) {
                ms.setOption(4, "mediacodec-tunnel-session", session);
            }
            int logLevel = Diag.level;
        }

        // Software decode leaves codec choice to the player; otherwise each MediaCodec request
        // goes through selectCodec with the tunnel flag captured here.
        if (!softDecode) {
            ms.setOnMediaCodecSelectListener(new MsMediaPlayer.OnMediaCodecSelectListener() {
                @Override
                public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
                    return selectCodec(tunnel, mp, mimeType, profile, level);
                }
            });
        }

        // RTSP sources are pulled over TCP; this prefix check is case-sensitive, unlike the m3u8
        // check below.
        if (url != null && url.startsWith("rtsp:")) {
            ms.setOption(1, "infbuf", 1L);
            ms.setOption(1, "rtsp_transport", "tcp");
            ms.setOption(1, "rtsp_flags", "prefer_tcp");
        }
        // probesize is 2 << 20 = 2097152 and analyzeduration 2000000, applied to every source.
        ms.setOption(1, "probesize", 2L << 20);
        ms.setOption(1, "analyzeduration", 2_000_000L);
        // Any URL containing .m3u8 in any case gets the HLS options: live_start_index 0 and up to
        // 6 segment retries.
        if (url != null && url.toLowerCase().contains(".m3u8")) {
            ms.setOption(1, "live_start_index", 0L);
            ms.setOption(1, "seg_max_retry", 6L);
            // Loopback addresses turn http_multiple on; other hosts turn persistent and multiple
            // connections off. The match is a plain substring search anywhere in the URL.
            boolean localUrl = url.indexOf("127.0.0.1") >= 0 || url.indexOf("localhost") >= 0;
            if (localUrl) {
                ms.setOption(1, "http_multiple", 1L);
            } else {
                ms.setOption(1, "http_persistent", 0L);
                ms.setOption(1, "http_multiple", 0L);
            }
        }

        // Only a positive start offset is passed; 0 or negative starts from the default position.
        if (startMs > 0) {
            ms.setOption(4, "seek-at-start", startMs);
        }
    }

    // 配置足够时用 RV32，否则 YV12
    private long overlayFcc() {
        int cpus = Runtime.getRuntime().availableProcessors();
        long totalMem = 0L;
        try {
            // Memory query failures, including a null app, leave totalMem at 0, which forces the
            // second constant.
            ActivityManager am = (ActivityManager) app.getSystemService("activity");
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                totalMem = info.totalMem;
            }
        } catch (Throwable ignored) {
        }
        // The first constant needs all of: SDK 21 or higher, not isHisiStb, not Env.isLowEnd, at
        // least 4 processors and totalMem of at least 3221225472 bytes (3 GiB). Example: 4 cores
        // and 4 GiB on SDK 28 select it; 8 cores and 2 GiB do not.
        long fcc = Build.VERSION.SDK_INT >= 21 && !StbChip.isHisiStb() && !Env.isLowEnd(app) && cpus >= 4
                && totalMem >= 3221225472L ? 842225234L : 842094169L;
        long totalMb = totalMem / 1048576L;
        Env.isLowEnd(app);
        StbChip.isHisiStb();
        int logLevel = Diag.level;
        return fcc;
    }

    private void attachAndPrepare(final IMediaPlayer player, Surface surface, String url,
                                  Map<String, String> headers, final int gen) {
        // Any throw from setup, setDataSource or prepareAsync lands in the catch below, which
        // reports through the listener directly on this main-thread call.
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setSurface(surface);
            // Callbacks are registered before setDataSource so no event is missed, and each one
            // rechecks released and its captured generation.
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // mp inside these callbacks is the callback argument, not the field.
                    if (released || gen != playGen) return;
                    opened = true;
                    try {
                        mp.start(); // start-on-prepared 为 0，需手动 start
                    } catch (Throwable ignored) {
                    }
                    logPlayMode("prepared");
                    // onTracksReady fires after playback is started, so the listener can read the
                    // track list from here.
                    if (listener != null) listener.onTracksReady();
                    // 系统播放器不报首帧信息，以 prepared 代替
                    if (mp instanceof AndroidMediaPlayer && !sawFirstFrame) {
                        sawFirstFrame = true;
                        logPlayMode("first-frame");
                        if (listener != null) listener.onFirstFrame();
                    }
                }
            });
            player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int fail, int err) {
                    // Always reports the error as handled, including for stale generations, where
                    // it is dropped silently.
                    if (released || gen != playGen) return true;
                    String tag = failLine(fail, err);
                    int logLevel = Diag.level;
                    if (listener != null) listener.onError(tag);
                    return true;
                }
            });
            player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    if (released || gen != playGen) return false;
                    // 801 = 不可拖动
                    if (what == 801) { sysNotSeekable = true; sysLiveHit = true; }
                    // Code 801 latches the flags before the listener check, so isLive sees it even
                    // with no listener set.
                    if (listener == null) return false;
                    if (what == 3) {
                        // 3 = 开始渲染视频
                        if (sawFirstFrame) return false;
                        sawFirstFrame = true;
                        logPlayMode("first-frame");
                        listener.onFirstFrame();
                    } else if (what == 701) {
                        listener.onBufferingStart();
                    } else if (what == 702) {
                        listener.onBufferingEnd();
                    }
                    return false;
                }
            });
            player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                    if (released || gen != playGen || listener == null) return;
                    listener.onBuffering(percent);
                }
            });
            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // Completion alone is re-posted to the main looper, with a second generation
                    // check there.
                    if (released || gen != playGen || listener == null) return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (released || gen != playGen) return;
                            if (listener != null) listener.onCompleted();
                        }
                    });
                }
            });
            player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                    if (released || gen != playGen || listener == null) return;
                    // Zero or negative sizes are dropped.
                    if (width > 0 && height > 0) {
                        listener.onVideoSize(width, height, sarNum, sarDen);
                    }
                }
            });
            player.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(IMediaPlayer mp, MsTimedText text) {
                    if (released || gen != playGen || listener == null) return;
                    // A recycled bitmap is treated as absent.
                    Bitmap bmp = text == null ? null : text.getBitmap();
                    if (bmp == null || bmp.isRecycled()) {
                        // 无可用位图：清位图，按文字处理
                        if (text == null) {
                            listener.onTimedBitmap(null, null, 0, 0);
                            listener.onTimedText(null);
                        } else {
                            String txt = text.getText();
                            if (txt == null || txt.isEmpty()) {
                                listener.onTimedText(null);
                            } else {
                                listener.onTimedBitmap(null, null, 0, 0);
                                listener.onTimedText(txt);
                            }
                        }
                        return;
                    }
                    // 位图字幕：先清文字
                    listener.onTimedText(null);
                    // Bounds and canvas size come from the same MsTimedText that carried the
                    // bitmap.
                    listener.onTimedBitmap(bmp, text.getBounds(),
                            text.getCanvasWidth(), text.getCanvasHeight());
                }
            });
            // MsMediaPlayer with headers uses its url-plus-headers overload, the platform player
            // with headers goes through app and a parsed Uri, and without headers both take the
            // plain string.
            if (player instanceof MsMediaPlayer && headers != null && !headers.isEmpty()) {
                ((MsMediaPlayer) player).setDataSource(url, headers);
            } else if (headers != null && !headers.isEmpty()) {
                player.setDataSource(app, Uri.parse(url), headers);
            } else {
                player.setDataSource(url);
            }
            // mp is assigned before prepareAsync so getters and release see the player as soon as
            // preparation begins.
            mp = player;
            player.prepareAsync();
            int logLevel = Diag.level;
        } catch (Throwable t) {
            int logLevel = Diag.level;
            // A player that never reached mp is buried here, as nothing else would release it.
            if (mp != player) buryNative(player, null);
            Listener l = listener;
            if (l != null) l.onError(PlayFailFmt.tag("start " + t.getClass().getSimpleName()));
        }
    }

    // 先摘除全部回调，再 reset/release；在主线程调用时转到 LIFE 线程执行
    private void buryNative(final IMediaPlayer cur, final Runnable onBuried) {
        // With no player there is nothing to reset, but the tunnel AudioTrack release and onBuried
        // still run, on LIFE.
        if (cur == null) {
            LIFE.execute(new Runnable() {
                @Override
                public void run() {
                    releaseTunnelTrack();
                    if (onBuried != null) onBuried.run();
                }
            });
            return;
        }
        // Callbacks are detached on the calling thread first, each in its own try, so no event
        // reaches this class once teardown starts even if one removal fails.
        try {
            cur.setOnPreparedListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnErrorListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnInfoListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnBufferingUpdateListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnCompletionListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnVideoSizeChangedListener(null);
        } catch (Throwable ignored) {
        }
        try {
            cur.setOnTimedTextListener(null);
        } catch (Throwable ignored) {
        }
        // Only MsMediaPlayer carries the codec-select hook.
        if (cur instanceof MsMediaPlayer) {
            try {
                ((MsMediaPlayer) cur).setOnMediaCodecSelectListener(null);
            } catch (Throwable ignored) {
            }
        }
        // reset, then release, then the tunnel AudioTrack, then onBuried; each step runs even if
        // the one before it threw.
        Runnable teardown = new Runnable() {
            @Override
            public void run() {
                try {
                    cur.reset();
                } catch (Throwable ignored) {
                }
                try {
                    cur.release();
                } catch (Throwable ignored) {
                }
                releaseTunnelTrack();
                if (onBuried != null) onBuried.run();
            }
        };
        // From the main looper teardown moves to LIFE, so it is ordered with player creation; from
        // any other thread it runs inline and the caller waits until it is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LIFE.execute(teardown);
        } else {
            teardown.run();
        }
    }

    /**
     * Single thread: player creation in start and teardown in buryNative run there in submission
     * order.
     */
    private static final ExecutorService LIFE = Executors.newSingleThreadExecutor();

    public void logPlayMode(String when) {
        StreamMeta meta = streamMeta();
        TextUtils.isEmpty(meta.playMode);
        TextUtils.isEmpty(meta.videoCodec);
        TextUtils.isEmpty(meta.videoDecoder);
        TextUtils.isEmpty(lastCodecName);
        int logLevel = Diag.level;
    }

    public void selectAudio(int ix) {
        // ix is an absolute track index, as the first field of trackAt returns it; negative values
        // are ignored.
        selectKind(2, ix);
    }

    // ix < 0：取消当前字幕轨
    public void selectSub(int ix) {
        // Only MsMediaPlayer exposes tracks; with the platform player the call does nothing.
        IMediaPlayer player = mp;
        if (!(player instanceof MsMediaPlayer)) return;
        try {
            MsMediaPlayer ms = (MsMediaPlayer) player;
            // Negative ix deselects whatever subtitle track getSelectedTrack(3) reports, and does
            // nothing when that is -1.
            if (ix < 0) {
                int curSub = selected(3);
                if (curSub >= 0) ms.deselectTrack(curSub);
                return;
            }
            ms.selectTrack(ix);
        } catch (Throwable ignored) {
        }
    }

    public int subIx() {
        // -1 when no subtitle is selected, for the platform player, or on error.
        return selected(3);
    }

    private void selectKind(int type, int ix) {
        IMediaPlayer player = mp;
        // Negative ix and players other than MsMediaPlayer are ignored; failures are swallowed.
        if (!(player instanceof MsMediaPlayer) || ix < 0) return;
        try {
            MsMediaPlayer ms = (MsMediaPlayer) player;
            ms.selectTrack(ix);
        } catch (Throwable ignored) {
        }
    }

    public int audioIx() {
        return selected(2);
    }

    public int trackCount(int type) {
        // Counts non-null tracks of the requested kind; type 3 counts subtitle types 3 and 4, any
        // other type counts audio (2).
        MsTrackInfo[] infos = tracks();
        if (infos == null) return 0;
        int n = 0;
        for (int i = 0; i < infos.length; i++) {
            if (infos[i] != null && matchKind(type, infos[i].getTrackType())) n++;
        }
        return n;
    }

    /**
     * Copies the player's track array index for index, so positions match the track indices that
     * selectTrack takes; null on error or for the platform player.
     */
    private MsTrackInfo[] tracks() {
        IMediaPlayer player = mp;
        if (!(player instanceof MsMediaPlayer)) return null;
        MsMediaPlayer ms = (MsMediaPlayer) player;
        if (ms == null) return null;
        try {
            MsTrackInfo[] raw = ms.getTrackInfo();
            if (raw == null) return null;
            MsTrackInfo[] out = new MsTrackInfo[raw.length];
            for (int i = 0; i < raw.length; i++) {
                if (raw[i] instanceof MsTrackInfo) out[i] = raw[i];
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Delegates to getSelectedTrack(type); -1 for the platform player or on error.
     */
    private int selected(int type) {
        IMediaPlayer player = mp;
        if (!(player instanceof MsMediaPlayer)) return -1;
        MsMediaPlayer ms = (MsMediaPlayer) player;
        try {
            return ms.getSelectedTrack(type);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // 返回 "轨道下标|语言|描述"，t 为该类轨道中的序号
    public String trackAt(int type, int t) {
        // Example: track types [1, 2, 3, 2] with type 2 and t 1 skip positions 0 and 2, count
        // position 1 as ordinal 0 and position 3 as ordinal 1, and return "3|lang|title"; an
        // ordinal past the count returns an empty string.
        MsTrackInfo[] infos = tracks();
        if (infos == null) return "";
        int idx = 0;
        for (int i = 0; i < infos.length; i++) {
            if (infos[i] == null || !matchKind(type, infos[i].getTrackType())) continue;
            if (idx++ != t) continue;
            String lang = "";
            try {
                // Language and title fall back to empty on null or exception.
                lang = infos[i].getLanguage();
            } catch (Throwable ignored) {
            }
            String title = "";
            try {
                title = infos[i].getInfoInline();
            } catch (Throwable ignored) {
            }
            return i + "|" + (lang != null ? lang : "") + "|" + (title != null ? title : "");
        }
        return "";
    }

    // 类别 3 = 字幕(匹配轨道类型 3/4)，其余按音频(轨道类型 2)
    private static boolean matchKind(int type, int trackType) {
        // Any type other than 3 selects audio tracks.
        return type == 3
                ? (trackType == 3 || trackType == 4)
                : trackType == 2;
    }

    /**
     * Matches a scanned decoder name to a MIME type by lowercase substring tests; names
     * HevcDecoderStore judges software never match, and audio and video decoder names are not
     * crossed. The first family found in the MIME decides, so order matters: eac3 is tested before
     * ac3 because "eac3" contains "ac3", and an avc name containing hevc or mvc is refused.
     * Example: video/hevc with OMX.x.hevc.decoder matches; audio/ac3 with OMX.x.eac3.decoder does
     * not.
     */
    private static boolean soNameMatchesMime(String soName, String mime) {
        String nameLc = soName.toLowerCase();
        String mimeLc = mime.toLowerCase();
        if (HevcDecoderStore.isLikelySoftware(soName)) return false;
        boolean audio = mimeLc.startsWith("audio/");
        boolean video = mimeLc.startsWith("video/");
        if (audio && nameLc.contains("video.decoder")) return false;
        if (video && nameLc.contains("audio.decoder")) return false;
        if (HevcDecoderStore.isHevcMime(mime) || mimeLc.contains("hevc") || mimeLc.contains("h265")) {
            return nameLc.contains("hevc") || nameLc.contains("h265");
        }
        if (mimeLc.contains("avs3")) return nameLc.contains("avs3");
        if (mimeLc.contains("avs2")) return nameLc.contains("avs2");
        if (isAvsPlusMime(mime)) {
            return (nameLc.contains("avs") || nameLc.contains("cavs"))
                    && !nameLc.contains("avs2") && !nameLc.contains("avs3");
        }
        if (mimeLc.contains("avc") || mimeLc.contains("h264")) {
            return (nameLc.contains("avc") || nameLc.contains("h264"))
                    && !nameLc.contains("hevc") && !nameLc.contains("mvc");
        }
        if (mimeLc.contains("mpeg2")) return nameLc.contains("mpeg2");
        if (mimeLc.contains("mp4v") || mimeLc.contains("mpeg4"))
            return nameLc.contains("mpeg4") || nameLc.contains("m4v");
        if (mimeLc.contains("3gpp") || mimeLc.contains("h263"))
            return nameLc.contains("h263");
        if (mimeLc.contains("vp9")) return nameLc.contains("vp9");
        if (mimeLc.contains("vp8")) return nameLc.contains("vp8");
        if (mimeLc.contains("vp6")) return nameLc.contains("vp6");
        if (mimeLc.contains("vc1") || mimeLc.contains("wvc1"))
            return nameLc.contains("vc1");
        if (mimeLc.contains("wmv")) return nameLc.contains("wmv");
        if (mimeLc.contains("divx")) return nameLc.contains("divx");
        if (mimeLc.contains("mjpeg")) return nameLc.contains("mjpeg") || nameLc.contains("mjpg");
        if (mimeLc.contains("real") || mimeLc.contains("rv40") || "video/realvideo".equals(mimeLc))
            return nameLc.contains("real") || nameLc.contains(".rv");
        if (mimeLc.contains("dra")) return nameLc.contains("dra");
        if (mimeLc.contains("eac3") || mimeLc.contains("ec3"))
            return nameLc.contains("eac3") || nameLc.contains("ec3") || nameLc.contains("ddp");
        if (mimeLc.contains("ac3")) return nameLc.contains("ac3") && !nameLc.contains("eac3");
        if (mimeLc.contains("truehd") || mimeLc.contains("mlp"))
            return nameLc.contains("truehd") || nameLc.contains("mlp");
        if (mimeLc.contains("cook") || mimeLc.contains("ra"))
            return nameLc.contains("cook") || nameLc.contains(".ra");
        if (mimeLc.contains("adpcm")) return nameLc.contains("adpcm");
        if (mimeLc.contains("lpcm") || mimeLc.contains("pcm"))
            return nameLc.contains("lpcm") || nameLc.contains("pcm");
        if (mimeLc.contains("amr-wb") || mimeLc.contains("amrwb"))
            return nameLc.contains("amrwb") || nameLc.contains("amr-wb");
        if (mimeLc.contains("3gpp") && audio) return nameLc.contains("amrnb") || nameLc.contains("amr");
        if (mimeLc.contains("flac")) return nameLc.contains("flac");
        if (mimeLc.contains("vorbis")) return nameLc.contains("vorbis");
        if (mimeLc.contains("dts")) return nameLc.contains("dts");
        if (mimeLc.contains("wma")) return nameLc.contains("wma");
        if (mimeLc.contains("opus")) return nameLc.contains("opus");
        if (mimeLc.contains("mpeg-l2")) return nameLc.contains("mpeg-l2") || nameLc.contains("mp2");
        if (mimeLc.contains("mpeg-l1")) return nameLc.contains("mpeg-l1") || nameLc.contains("mp1");
        if (mimeLc.contains("mp4a") || mimeLc.contains("aac")) return nameLc.contains("aac");
        if (mimeLc.contains("mpeg") || mimeLc.contains("mp3"))
            return nameLc.contains("mp3");
        if (mimeLc.contains("flv")) return nameLc.contains("flv");
        if (mimeLc.contains("mvc")) return nameLc.contains("mvc");
        // A MIME type matching no family never matches.
        return false;
    }

    // 选择顺序：隧道解码器 → SO 扫描(先非 secure) → HEVC 用户优先表 / 默认选择器 → 系统软解
    private String selectCodec(boolean tunnel, IMediaPlayer mp, String mimeType, int profile, int level) {
        // Tunnel candidates are consulted only when this player was configured for tunnelling.
        if (tunnel) {
            String tunnelCodec = pickTunnelCodec(mimeType);
            if (!TextUtils.isEmpty(tunnelCodec)) {
                lastCodecName = tunnelCodec;
                int logLevel = Diag.level;
                return tunnelCodec;
            }
        }
        // Each successful branch stores its pick in lastCodecName before returning it, so
        // codecPick and error lines name the decoder actually requested.
        String soPick = pickFromSoScan(mimeType, false);
        if (TextUtils.isEmpty(soPick)) {
            soPick = pickFromSoScan(mimeType, true);
        }
        if (!TextUtils.isEmpty(soPick)) {
            lastCodecName = soPick;
            int logLevel = Diag.level;
            return soPick;
        }
        // HEVC goes through the ordering from HevcDecoderStore; other types take the default
        // selector's answer unless it looks like a software codec.
        if (HevcDecoderStore.isHevcMime(mimeType)) {
            String picked = pickHevc(app);
            if (!TextUtils.isEmpty(picked)) {
                lastCodecName = picked;
                int logLevel = Diag.level;
                return picked;
            }
        } else {
            String def = MsMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(mp, mimeType, profile, level);
            if (!TextUtils.isEmpty(def) && !HevcDecoderStore.isLikelySoftware(def)) {
                lastCodecName = def;
                int logLevel = Diag.level;
                return def;
            }
        }
        String sw = pickSystemSoftware(mimeType);
        if (!TextUtils.isEmpty(sw)) {
            lastCodecName = sw;
            int logLevel = Diag.level;
            return sw;
        }
        // No candidate: lastCodecName is cleared and null is returned to the player.
        lastCodecName = "";
        int logLevel = Diag.level;
        return null;
    }

    private static boolean isAvsPlusMime(String mime) {
        // An empty MIME is never AVS+; avs2 and avs3 are excluded before the avs+ forms are
        // checked, so video/avs2 is false while video/cavs is true.
        if (TextUtils.isEmpty(mime)) return false;
        String lc = mime.toLowerCase();
        return !lc.contains("avs2")
                && !lc.contains("avs3")
                && ("video/avs".equals(lc)
                || lc.contains("avs+")
                || lc.contains("cavs")
                || "video/avsplus".equals(lc));
    }

    private static boolean codecPresent(String name) {
        // Exact name match ignoring case against every codec in MediaCodecList; any exception
        // means not present.
        if (TextUtils.isEmpty(name)) return false;
        try {
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                android.media.MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info != null && name.equalsIgnoreCase(info.getName())) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // 优先非 secure 解码器；allowSecureLastResort 时才退回 secure
    private static String pickFromSoScan(String mime, boolean allowSecureLastResort) {
        if (TextUtils.isEmpty(mime)) return null;
        // Candidates come from Pcdn.omxScanDecoders in its order; null means no scan result.
        String[] names = Pcdn.omxScanDecoders();
        if (names == null) return null;
        String nonSecure = null;
        String secureFallback = null;
        // Example: with matching names [A.secure, B, C] the loop records A.secure as fallback and
        // stops at B; with only A.secure, the first pass returns null and the second returns
        // A.secure.
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            if (TextUtils.isEmpty(n) || !soNameMatchesMime(n, mime)) continue;
            boolean secure = n.toLowerCase().contains(".secure");
            if (!secure) {
                nonSecure = n;
                break;
            }
            if (secureFallback == null) secureFallback = n;
        }
        if (nonSecure != null) return nonSecure;
        if (allowSecureLastResort && secureFallback != null) return secureFallback;
        return null;
    }

    private static boolean tunnelFeature(android.media.MediaCodecInfo info, String mime) {
        // Any exception is read as no tunnel support.
        try {
            android.media.MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
            return caps != null && caps.isFeatureSupported(
                    android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
        } catch (Throwable t) {
            return false;
        }
    }

    // 名字含 "tunnel" 的解码器优先，其次是声明支持隧道播放的第一个
    private static String pickTunnelCodec(String mime) {
        // Only decoders listing the exact MIME, ignoring case, are considered. A name containing
        // tunnel returns at once without a feature check; an exception anywhere discards any hit
        // and returns null.
        if (TextUtils.isEmpty(mime)) return null;
        String decoderHit = null;
        try {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                android.media.MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info == null || info.isEncoder()) continue;
                String[] types = info.getSupportedTypes();
                if (types == null) continue;
                boolean match = false;
                for (int j = 0; j < types.length; j++) {
                    if (mime.equalsIgnoreCase(types[j])) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
                String name = info.getName();
                if (name != null && name.toLowerCase().contains("tunnel")) {
                    return name;
                }
                if (decoderHit == null && Build.VERSION.SDK_INT >= 21 && tunnelFeature(info, mime)) {
                    decoderHit = name;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return decoderHit;
    }

    private static String pickHevc(android.content.Context context) {
        // Returns the first entry in HevcDecoderStore's ordering that is not likely software and
        // exists in MediaCodecList; a null or empty ordering gives null.
        java.util.List<String> ordered = HevcDecoderStore.orderedForPlay(context);
        if (ordered == null || ordered.isEmpty()) return null;
        for (int i = 0; i < ordered.size(); i++) {
            String n = ordered.get(i);
            if (TextUtils.isEmpty(n)) continue;
            if (HevcDecoderStore.isLikelySoftware(n)) continue;
            if (codecPresent(n)) return n;
        }
        return null;
    }

    // 系统软解优先级：dav1d → google → c2.android → 其他(排除 ffmpeg 与 raw)
    private static String pickSystemSoftware(String mime) {
        // Considers only decoders HevcDecoderStore calls likely software that list the exact MIME,
        // skipping ffmpeg and raw.decoder names. A dav1d name ends the scan at once; otherwise the
        // first google, then first c2.android, then first other name wins. Example: [c2.android.x,
        // sw.y, google.z] returns google.z. An exception keeps hits found before it.
        if (TextUtils.isEmpty(mime)) return null;
        String dav1dHit = null;
        String googleHit = null;
        String c2Hit = null;
        String firstSw = null;
        try {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                android.media.MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info == null || info.isEncoder()) continue;
                String name = info.getName();
                if (TextUtils.isEmpty(name)) continue;
                if (!HevcDecoderStore.isLikelySoftware(name)) continue;
                String[] types = info.getSupportedTypes();
                if (types == null) continue;
                boolean match = false;
                for (int j = 0; j < types.length; j++) {
                    if (mime.equalsIgnoreCase(types[j])) {
                        match = true;
                        break;
                    }
                }
                if (!match) continue;
                String lc = name.toLowerCase();
                if (lc.contains("ffmpeg") || lc.contains("raw.decoder")) continue;
                if (lc.contains("dav1d")) {
                    dav1dHit = name;
                    break;
                }
                if (googleHit == null && lc.contains("google")) {
                    googleHit = name;
                    continue;
                }
                if (c2Hit == null && lc.contains("c2.android")) {
                    c2Hit = name;
                    continue;
                }
                if (firstSw == null) firstSw = name;
            }
        } catch (Throwable ignored) {
        }
        if (dav1dHit != null) return dav1dHit;
        if (googleHit != null) return googleHit;
        if (c2Hit != null) return c2Hit;
        return firstSw;
    }

    /** 隧道播放期间持有的 AudioTrack，其音频会话 id 交给解码器。 */
    private android.media.AudioTrack tunnelTrack;

    // 建立 48k 立体声 PCM 的 HW_AV_SYNC AudioTrack 并返回会话 id；失败返回 0
    private int holdTunnelSession() {
        // Any earlier track is released first, so at most one is held.
        releaseTunnelTrack();
        // Below SDK 21 the attribute-based constructor is unavailable, so no session is made.
        if (Build.VERSION.SDK_INT < 21) return 0;
        AudioTrack track;
        try {
            int sr = 48000;
            int chMask = AudioFormat.CHANNEL_OUT_STEREO;
            int minBuf = AudioTrack.getMinBufferSize(sr, chMask, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative code on failure; 4096 bytes is used then.
            if (minBuf < 1) minBuf = 4096;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                    .build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setSampleRate(sr)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(chMask)
                    .build();
            track = new AudioTrack(attrs, fmt, minBuf,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            // A HW_AV_SYNC track that fails to initialise is released before the legacy
            // constructor is tried.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                try {
                    track.release();
                } catch (Throwable ignored) {
                }
                // 退回旧构造方式（无 HW_AV_SYNC）
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, chMask,
                        AudioFormat.ENCODING_PCM_16BIT, minBuf,
                        AudioTrack.MODE_STREAM);
            }
            // Only an initialised track is kept in tunnelTrack; its session id goes to the
            // decoder, and buryNative later releases it.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    track.play();
                } catch (Throwable ignored) {
                }
                tunnelTrack = track;
                return track.getAudioSessionId();
            }
        } catch (Throwable t) {
            int logLevel = Diag.level;
            return 0;
        }
        // Reached when even the fallback track did not initialise.
        try {
            track.release();
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private void releaseTunnelTrack() {
        // The field is cleared before releasing, so a second call finds null and returns.
        android.media.AudioTrack track = tunnelTrack;
        tunnelTrack = null;
        if (track == null) return;
        try {
            track.pause();
        } catch (Throwable ignored) {
        }
        try {
            track.flush();
        } catch (Throwable ignored) {
        }
        try {
            track.release();
        } catch (Throwable ignored) {
        }
    }

    private String failLine(int fail, int err) {
        // Builds the error line from the player's codes plus a fresh StreamMeta and the last
        // picked codec.
        return PlayFailFmt.ms(fail, err, streamMeta(), lastCodecName);
    }

    /**
     * Snapshot filled by streamMeta; fields it does not reach keep their defaults, empty strings
     * and zeros.
     */
    public static final class StreamMeta {
        boolean hasVideo;
        /**
         * Raw value of getVideoDecoder; 2 and 1 map to the hardware and software labels.
         */
        int vdecType;
        int width, height;
        String videoCodec = "";
        String audioCodec = "";
        String playMode = "";
        String videoDecoder = "";
        long bitrateBps;
        /**
         * Frames per second from the video stream's rational rate; 0 when unknown.
         */
        float fps;

        /**
         * Count of set bits in the audio channel layout.
         */
        int channels;
    }

    // 统计声道布局掩码中的置位数
    private static int layoutChannels(long mask) {
        // Example: mask 0x3 gives 2 and 0x3F gives 6; the unsigned shift lets the loop end for
        // masks with the top bit set too.
        int n = 0;
        while (mask != 0) { n += (int) (mask & 1); mask >>>= 1; }
        return n;
    }

    public StreamMeta streamMeta() {
        // Always returns a non-null snapshot; with no player it holds only defaults.
        StreamMeta s = new StreamMeta();
        IMediaPlayer p = mp;
        if (p == null) return s;
        // Platform player: dimensions come from the player, and the decoder name stays android
        // unless MediaInfo gives an implementation or decoder name.
        if (p instanceof AndroidMediaPlayer) {
            s.playMode = "系统"; s.videoDecoder = "android";
            try { s.width = p.getVideoWidth(); s.height = p.getVideoHeight();
                  s.hasVideo = s.width > 0 && s.height > 0; } catch (Throwable ignored) {}
            try {
                com.galnotor.media.player.MediaInfo mi = p.getMediaInfo();
                if (mi != null) {
                    String name;
                    if (mi.mVideoDecoderImpl != null && !mi.mVideoDecoderImpl.isEmpty()) {
                        name = mi.mVideoDecoderImpl;
                    } else if (mi.mVideoDecoder != null && !mi.mVideoDecoder.isEmpty()) {
                        name = mi.mVideoDecoder;
                    } else {
                        // This early return keeps the width, height and android name already set.
                        return s;
                    }
                    s.videoDecoder = name;
                }
            } catch (Throwable ignored) {}
            return s;
        }
        if (!(p instanceof MsMediaPlayer)) return s;
        MsMediaPlayer m = (MsMediaPlayer) p;
        // Stays 0, which labels the mode as unknown, when getVideoDecoder throws.
        int hd = 0;
        try { hd = m.getVideoDecoder(); } catch (Throwable ignored) {}
        try {
            s.vdecType = hd;
            // 2 = 硬解，1 = 软解
            s.playMode = hd == 2 ? "硬解"
                    : hd == 1 ? "软解" : "未知";

            com.galnotor.media.player.MediaInfo mi = p.getMediaInfo();
            if (mi == null) return s;
            String nativeName = mi.mVideoDecoder != null ? mi.mVideoDecoder : "";
            String javaDecoder = mi.mVideoDecoderImpl != null ? mi.mVideoDecoderImpl.trim() : "";
            // Software path: hd 1, a native name containing avcodec, or a Java decoder judged
            // software reports the Java name if present, else the native one. Otherwise
            // lastCodecName wins over the Java and native names.
            if (hd == 1
                    || nativeName.toLowerCase().contains("avcodec")
                    || HevcDecoderStore.isLikelySoftware(javaDecoder)) {
                if (!TextUtils.isEmpty(javaDecoder)) {
                    s.videoDecoder = javaDecoder;
                } else {
                    s.videoDecoder = nativeName;
                }
                // Only hd 1 forces the software label; an avcodec name with hd 2 keeps the
                // hardware label.
                if (hd == 1)
                    s.playMode = "软解";
            } else if (!TextUtils.isEmpty(lastCodecName)) {
                s.videoDecoder = lastCodecName;
            } else if (!TextUtils.isEmpty(javaDecoder)) {
                s.videoDecoder = javaDecoder;
            } else if (!TextUtils.isEmpty(nativeName)) {
                s.videoDecoder = nativeName;
            }
            MsMediaMeta mm = mi.mMeta;
            // Without meta, bitrate, codec names and channels keep their defaults.
            if (mm == null) return s;
            s.bitrateBps = mm.mBitrate;
            MsMediaMeta.MsStreamMeta video = mm.mVideoStream;
            if (video != null) {
                s.hasVideo = true;
                s.width = video.mWidth;
                s.height = video.mHeight;
                if (video.mCodecName != null) s.videoCodec = video.mCodecName;
                // Example: 30000/1001 gives about 29.97; a zero denominator leaves fps at 0.
                if (video.mFpsDen > 0) s.fps = (float) video.mFpsNum / (float) video.mFpsDen;
            }
            if (!s.hasVideo) {
                // 元数据无视频流时，按轨道列表中的视频轨(类型 1)判断
                ITrackInfo[] tis = p.getTrackInfo();
                if (tis != null) {
                    for (int ti = 0; ti < tis.length; ti++) {
                        if (tis[ti] != null && tis[ti].getTrackType() == 1) {
                            s.hasVideo = true; break;
                        }
                    }
                }
            }
            MsMediaMeta.MsStreamMeta a = mm.mAudioStream;
            if (a != null) {
                if (a.mCodecName != null) s.audioCodec = a.mCodecName;
                // Channel count is derived from the layout mask, not read directly.
                s.channels = layoutChannels(a.mChannelLayout);
            }
        } catch (Throwable ignored) {}
        return s;
    }
}

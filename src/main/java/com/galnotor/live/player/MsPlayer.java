/*
 * Wraps a ChannelPlayerView for the activity: the constructor applies the saved aspect ratio and
 * play timeout and registers one view callback that forwards each event to whatever Listener is
 * set when the event arrives. Playback commands and queries are delegated directly; play, stop and
 * release catch and log exceptions, and a failure in play is reported to the listener as onError
 * so it follows the same path as a player error.
 */
package com.galnotor.live.player;

import app.util2.PlayLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/** Thin facade over ChannelPlayerView for activity playback state and listeners. */
public final class MsPlayer {
    private final ChannelPlayerView view;
    /**
     * May be null; events arriving before setListener, or after it is cleared, are dropped.
     */
    private Listener listener;

    public MsPlayer(ChannelPlayerView view) {
        this.view = view;
        view.applyAspectFromCfg();
        // The callback reads the listener field at event time, so setListener can be called after
        // construction and replaced later.
        view.setCallback(new ChannelPlayerView.Callback() {
            @Override public void onTimedText(String text) { if (listener != null) listener.onTimedText(text); }
            @Override public void onTimedBitmap(Bitmap b, Rect r, int w, int h) { if (listener != null) listener.onTimedBitmap(b, r, w, h); }
            @Override public void onTracksChanged() { if (listener != null) listener.onTracksChanged(); }
            @Override public void onVideoSize(int w, int h) { if (listener != null) listener.onVideoSize(w, h); }
            @Override public void onBuffering(int pct) { if (listener != null) listener.onBuffering(pct); }
            @Override public void onReady() { if (listener != null) listener.onReady(); }
            @Override public void onError() { if (listener != null) listener.onError(); }
            // The view's onCompleted is forwarded as the listener's onCompletion.
            @Override public void onCompleted() { if (listener != null) listener.onCompletion(); }
        });
        // The play_timeout key in the ms_cfg preferences defaults to 0 when missing, and any value
        // of 0 or below becomes 30.
        int timeout = view.getContext().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getInt("play_timeout", 0);
        if (timeout <= 0) timeout = 30;
        view.setPlayOutTime(timeout);
        PlayLog.info("MsPlayer init media3");
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * A null or empty url is ignored without any callback.
     */
    public void play(String url) {
        try {
            if (url != null && !url.isEmpty()) view.setVideoPath(url);
        } catch (Throwable t) {
            PlayLog.warnWithError("MsPlayer.play", t);
            // Reports a setVideoPath exception as onError so the caller's error handling runs; an
            // exception thrown by the listener itself is swallowed.
            try { if (listener != null) listener.onError(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Exceptions from stopping or releasing are logged and swallowed, so teardown code can call
     * these unconditionally.
     */
    public void stop() { try { view.stopPlayback(); } catch (Throwable t) { PlayLog.warnWithError("MsPlayer.stop", t); } }
    public void release() { try { view.releasePlayer(); } catch (Throwable t) { PlayLog.warnWithError("MsPlayer.release", t); } }

    /**
     * These queries and controls pass straight to the view without any try/catch, so any exception
     * from the view reaches the caller.
     */
    public boolean isPlaying() { return view.isPlaying(); }
    public boolean playWhenReady() { return view.playWhenReady(); }
    public int lastErrorCode() { return view.lastErrorCode(); }
    public void setPaused(boolean p) { view.setPaused(p); }
    public boolean togglePause() { return view.togglePause(); }

    public boolean isLiveWindow() { return view.isLiveWindow(); }
    public void seekByMs(long ms) { view.seekByMs(ms); }
    public void seekToMs(long ms) { view.seekToMs(ms); }
    public long positionMs() { return view.positionMs(); }
    public long durationMs() { return view.durationMs(); }

    public int videoWidth() { return view.videoWidth(); }
    public int videoHeight() { return view.videoHeight(); }
    public int videoFps() { return view.videoFps(); }
    public long liveBitrateBps() { return view.liveBitrateBps(); }

    public List<PlayerTrack> audioTracks() { return view.audioTracks(); }
    public List<PlayerTrack> subtitleTracks() { return view.subtitleTracks(); }
    public boolean subtitlePending() { return view.subtitlePending(); }
    public void selectAudioTrack(int i) { view.selectAudioTrack(i); }
    public void selectSubtitleTrack(int i) { view.selectSubtitleTrack(i); }
    public int selectedAudioIndex() { return view.selectedAudioIndex(); }
    public int selectedSubtitleIndex() { return view.selectedSubtitleIndex(); }
    public String videoCodecLabel() { return view.videoCodecLabel(); }
    public String audioCodecLabel() { return view.audioCodecLabel(); }
    public String avCodecBadge() { return view.avCodecBadge(); }
    public int audioChannels() { return view.audioChannels(); }
    public boolean trackSwitchSupported() { return view.trackSwitchSupported(); }

    /** Re-applies the aspect ratio and play timeout from the saved config. */
    public void applySettings() {
        view.applyAspectFromCfg();
        int timeout = view.getContext().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getInt("play_timeout", 0);
        if (timeout <= 0) timeout = 30;
        this.view.setPlayOutTime(timeout);
    }

    /**
     * Every method is called from the view callback registered in the constructor, with the
     * arguments passed through unchanged.
     */
    public interface Listener {
        void onTimedText(String text);
        void onTimedBitmap(Bitmap bmp, Rect srcRect, int winW, int winH);
        void onTracksChanged();
        void onVideoSize(int width, int height);
        void onBuffering(int percent);
        void onReady();
        void onError();
        void onCompletion();
    }
}

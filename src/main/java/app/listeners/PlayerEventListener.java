/*
 * Turns player callbacks into PlayerActivity updates. Buffering progress arms or cancels the
 * buffering overlay. Readiness ends loading, the splash and badge updates. An error passes the
 * error code to the live engine and shows the EPG again. Subtitle and track events go to the
 * matching display methods. It holds only the activity and reads and writes its fields directly.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.util2.AppUtils;
import app.net.ActivationRunnable;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;
import app.config.Channel;

public final class PlayerEventListener implements MsPlayer.Listener {


    public PlayerEventListener(PlayerActivity a) {
        this.player = a;
    }

    @Override
    public void onBuffering(int percent) {
        // While loadingActive is set, buffering events are ignored. At 100% the pending hide task
        // is cancelled and the overlay turns off at once. Below 100%, bufferHideTask is
        // rescheduled on each report, so it fires only 3000 ms after the last one.
        if (percent >= 100) {
            if (!this.player.loadingActive) {
                this.player.handler.removeCallbacks(this.player.bufferHideTask);
                this.player.setBuffering(false);
            }
        } else if (!this.player.loadingActive) {
            this.player.handler.removeCallbacks(this.player.bufferHideTask);
            this.player.handler.postDelayed(this.player.bufferHideTask, 3000L);
        }
    }

    @Override
    public void onCompletion() {
        // When playback ends, the engine replays the current source instead of moving on.
        this.player.liveEngine.replayCurrent();
    }

    @Override
    public void onError() {
        LivePlayEngine lpe = this.player.liveEngine;
        MsPlayer sp = this.player.player;
        // With no player object, 0 is passed as the error code.
        lpe.onPlayError(sp != null ? sp.lastErrorCode(): 0);
        this.player.stopLoading();
        this.player.playbackStarted = false;
        this.player.showAudioArtwork(false);
        this.player.handler.removeCallbacks(this.player.epgHideTask);
        Channel ch = this.player.currentChannel;
        if (ch != null) {
            this.player.showEpg(ch);
        }
    }

    @Override
    public void onReady() {
        this.player.liveEngine.onPlayReady();
        this.player.stopLoading();
        // The activation job is queued at most once per 86,400,000 ms (24 hours), timed by
        // last_daily_refresh_ms. A missing stamp reads as 0, so the first check passes. The stamp
        // is written before the executor check, so a null executor still starts a new 24-hour
        // wait.
        if (AppUtils.shouldRefreshDaily()) {
            AppUtils.refreshDailyData();
            long nowMs = System.currentTimeMillis();
            if (nowMs-AppUtils.getPrefs().getLong("last_daily_refresh_ms", 0) >= 86400000) {
                AppUtils.getPrefs().edit().putLong("last_daily_refresh_ms", nowMs).apply();
                if (AppUtils.executor != null) {
                    AppUtils.executor.execute(new ActivationRunnable(2));
                }
            }
        }
        this.player.firstFrameShown = true;
        this.player.playbackStarted = true;
        // A splash that is still blocking is marked forced before maybeRevealSplash runs, so the
        // reveal is attempted as soon as playback starts.
        if (this.player.isSplashBlocking()) {
            this.player.splashForced = true;
            this.player.maybeRevealSplash();
        }
        this.player.contentReady = true;
        this.player.finishSplash();
        this.player.updateClock();
        this.player.updateResolutionBadges();
        this.player.updateVodBar();
        this.player.onPlaybackStarted();
        PlayerActivity playerActivity = this.player;
        MsPlayer sp = playerActivity.player;
        // Audio artwork is shown when the player reports no video width, as for an audio-only
        // stream. With no player it is hidden.
        playerActivity.showAudioArtwork(sp != null && sp.videoWidth() <= 0);
    }

    @Override
    public void onTimedBitmap(Bitmap bitmap, Rect rect, int width, int height) {
        this.player.showSubtitleBitmap(bitmap, rect, width, height);
    }

    @Override
    public void onTimedText(String text) {
        this.player.showSubtitleText(text);
    }

    @Override
    public void onTracksChanged() {
        this.player.trackInfoKnown = true;
        // Track selection is re-applied only when updateResolutionBadges returns true.
        if (this.player.updateResolutionBadges()) {
            AppUtils.applyTrackSelection();
        }
    }

    @Override
    public void onVideoSize(int width, int height) {
        // A zero or negative size is ignored, so the artwork stays until a real video size
        // arrives.
        if (width > 0 && height > 0) {
            this.player.showAudioArtwork(false);
            this.player.updateResolutionBadges();
        }
    }

    public final PlayerActivity player;
}

package app.listeners;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.net.AppUtils;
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
    public void onBuffering(int i) {
        // At 100% the indicator clears at once. Below that, a hide is scheduled 3 s out and
        // restarted on each update. Both are skipped while the watchdog is active.
        if (i >= 100) {
            if (!this.player.watchdogActive) {
                this.player.mainHandler.removeCallbacks(this.player.bufferHideTask);
                this.player.setBuffering(false);
            }
        } else if (!this.player.watchdogActive) {
            this.player.mainHandler.removeCallbacks(this.player.bufferHideTask);
            this.player.mainHandler.postDelayed(this.player.bufferHideTask, 3000L);
        }
    }

    @Override
    public void onCompletion() {
        // When the stream ends, the same channel plays again.
        this.player.playEngine.replayCurrent();
    }

    @Override
    public void onError() {
        LivePlayEngine lpe = this.player.playEngine;
        MsPlayer sp = this.player.player;
        // Reports error code 0 when no player exists.
        lpe.onPlayError(sp != null ? sp.lastErrorCode(): 0);
        this.player.hideBuffering();
        this.player.playerReady = false;
        this.player.setLoadingIndicator(false);
        this.player.mainHandler.removeCallbacks(this.player.epgHideTask);
        Channel ch = this.player.currentChannel;
        if (ch != null) {
            this.player.playChannel(ch);
        }
    }

    @Override
    public void onReady() {
        this.player.playEngine.onPlayReady();
        this.player.hideBuffering();
        if (AppUtils.shouldRefreshDaily()) {
            AppUtils.refreshDailyData();
            long nowMs = System.currentTimeMillis();
            // Activation runs at most once per 86400000 ms (24 h), tracked by
            // last_daily_refresh_ms. The timestamp is saved before the task is queued.
            if (nowMs-AppUtils.getPrefs().getLong("last_daily_refresh_ms", 0) >= 86400000) {
                AppUtils.getPrefs().edit().putLong("last_daily_refresh_ms", nowMs).apply();
                if (AppUtils.executor != null) {
                    AppUtils.executor.execute(new ActivationRunnable(2));
                }
            }
        }
        this.player.firstFrameSeen = true;
        this.player.playerReady = true;
        // The first ready frame ends the splash early.
        if (this.player.isSplashShowing()) {
            this.player.skipRequested = true;
            this.player.hideSplash();
        }
        this.player.updateSplashState();
        PlayerActivity.updateClock(this.player);
        this.player.refreshTracks();
        this.player.updateBootStatus();
        this.player.onPlaybackStarted();
        PlayerActivity playerActivity = this.player;
        MsPlayer sp = playerActivity.player;
        // The loading indicator stays while the player reports no video width; onVideoSize clears
        // it once a positive size arrives.
        playerActivity.setLoadingIndicator(sp != null && sp.videoWidth() <= 0);
    }

    @Override
    public void onTimedBitmap(Bitmap bitmap, Rect rect, int i, int i2) {
        int i3 = PlayerActivity.noneCode;
        this.player.showTimedBitmap(bitmap, rect, i, i2);
    }

    @Override
    public void onTimedText(String str) {
        int i = PlayerActivity.noneCode;
        this.player.showTimedText(str);
    }

    @Override
    public void onTracksChanged() {
        this.player.tracksDirty = true;
        // Track selection is applied again only when refreshTracks returns true.
        if (this.player.refreshTracks()) {
            AppUtils.applyTrackSelection();
        }
    }

    @Override
    public void onVideoSize(int i, int i2) {
        if (i > 0 && i2 > 0) {
            int i3 = PlayerActivity.noneCode;
            this.player.setLoadingIndicator(false);
            this.player.refreshTracks();
        }
    }

    public final PlayerActivity player;
}

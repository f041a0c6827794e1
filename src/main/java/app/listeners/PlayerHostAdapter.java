/*
 * Implements the live engine's host callbacks on top of PlayerActivity. The engine asks whether
 * playback is running and tells the activity to start, stop, replay or switch channels. This
 * adapter keeps the activity's URL, RTSP session and loading state in step with each request.
 */
package app.listeners;

import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;
import app.util2.ToastUtil;

public final class PlayerHostAdapter implements LivePlayEngine.Host {


    public PlayerHostAdapter(PlayerActivity playerActivity) {
        player = playerActivity;
    }

    @Override
    public boolean isPlayerPlaying() {
        MsPlayer sp = player.player;
        return sp != null && sp.isPlaying();
    }

    @Override
    public void onBeginPlay(String url) {
        player.currentUrl = url;
        // The static RTSP session URL is set only for URLs starting with rtsp in any case. It is
        // cleared for any other URL or null.
        rtsp.RtspSession.current = url != null && url.toLowerCase().startsWith("rtsp") ? url : null;
        // If the buffering overlay is already up, loading is marked active and the 15000 ms stall
        // watchdog is rescheduled, instead of starting the loading UI again.
        if (player.bufferingShown) {
            player.loadingActive = true;
            player.handler.removeCallbacks(player.playStallTask);
            player.handler.postDelayed(player.playStallTask, 15000L);
        } else {
            player.startLoading();
        }
        MsPlayer sp = player.player;
        if (sp != null) {
            sp.play(url);
        }
        player.updateResolutionBadges();
    }

    @Override
    public void onGiveUpPlay() {
        MsPlayer sp = player.player;
        if (sp != null) {
            sp.stop();
        }
    }

    @Override
    public void onPlayFailedToast(String msg) {
        // A null or empty message shows no toast.
        if (msg != null && !msg.isEmpty()) {
            ToastUtil.showToast(player, msg);
        }
    }

    @Override
    public void onReplayCurrent() {
        // Replays with false, whereas the channel-number entry path calls playCurrent with true.
        player.playCurrent(false);
    }

    @Override
    public void onSwitchChannel(int delta) {
        player.switchChannel(delta);
    }

    public final PlayerActivity player;
}

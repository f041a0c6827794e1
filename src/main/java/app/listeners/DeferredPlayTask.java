package app.listeners;

import app.config.Channel;

import com.galnotor.live.ui.PlayerActivity;

/**
 * Deferred channel start: skipped if the selected channel changed in the meantime.
 */
public final class DeferredPlayTask implements Runnable {
    public final PlayerActivity activity;
    public final Channel channel;
    public final boolean zapForward;
    public DeferredPlayTask(PlayerActivity activity, Channel channel, boolean zapForward) {
        this.activity = activity; this.channel = channel; this.zapForward = zapForward;
    }
    @Override public void run() {
        // This is an identity check: after a newer selection the run does nothing.
        if (activity.currentChannel != channel) return;
        activity.liveEngine.playChannel(channel, zapForward);
    }
}

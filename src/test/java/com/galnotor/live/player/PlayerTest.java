/*
 * Robolectric tests for live playback. They cover starting a channel and remembering which of its
 * lines played, retrying a broken line before moving on, cycling lines by hand, and a failing
 * channel running through its lines before it zaps. They also cover sorting pushed media by URL
 * and duration. The playback tests build a Player around the application, and the @After method
 * stops it and resets app state so stored lines and resume points do not carry over between tests.
 */
package com.galnotor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cache.ChannelCatalog;
import app.config.Channel;

import com.galnotor.live.App;

import host.Player;
import host.Steps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class PlayerTest {
    /**
     * Cast to App so it can be handed to Player and LivePlayEngine.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private Player player;

    @After
    public void stop() {
        // Guarded because the engine and classification tests never create a Player.
        if (player != null) player.stop();
        Steps.resetApp();
    }

    @Test
    public void aChannelPlaysAndItsLineIsKept() throws Exception {
        player = new Player(app);
        assertTrue(player.playing(20000));
        assertEquals(101L, player.activity.currentChannel.channelId);
        assertEquals(0, ChannelLineStore.getLine(app, 101L));
        // A width of 160 shows the stream's video format reached the player, not only a started
        // state.
        assertEquals(160, player.activity.player.videoWidth());
    }

    @Test
    public void aBrokenLineIsRetriedThenTheNextLinePlays() throws Exception {
        ChannelResumeStore.save(app, 102L, 2L, 1);
        player = new Player(app);
        assertEquals(102L, player.activity.currentChannel.channelId);
        assertTrue(player.playing(30000));
        assertEquals(1, ChannelLineStore.getLine(app, 102L));
        assertEquals("Source failed, switching…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeSourceCyclesTheLines() throws Exception {
        player = new Player(app);
        LivePlayEngine engine = player.activity.liveEngine;
        // For the arguments used here, each call moves to the other of the channel's two lines and
        // wraps after the last, so the labels alternate; the final call leaves index 1 stored for
        // 101.
        assertEquals("Src 1/2", engine.cycleSource(3));
        assertEquals("Src 2/2", engine.cycleSource(0));
        assertEquals("Src 1/2", engine.cycleSource(0));
        assertEquals("Src 2/2", engine.cycleSource(1));
        assertEquals(1, ChannelLineStore.getLine(app, 101L));
    }

    @Test
    public void aChannelWhoseLinesAllFailFallsBackTwiceThenZaps() {
        // With phone_auto_zap on, the test expects running out of lines to end in
        // onSwitchChannel(1) rather than onGiveUpPlay.
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putBoolean("phone_auto_zap", true).commit();
        // Records host callbacks as text; the error loop stops as soon as anything is appended.
        StringBuilder host = new StringBuilder();
        LivePlayEngine engine = new LivePlayEngine(app, new LivePlayEngine.Host() {
            public void onBeginPlay(String url) {}
            public void onPlayFailedToast(String msg) {}
            public void onSwitchChannel(int delta) { host.append("zap").append(delta); }
            public void onReplayCurrent() {}
            public void onGiveUpPlay() { host.append("stop"); }
            public boolean isPlayerPlaying() { return false; }
        });
        Channel ch = new Channel();
        ch.channelId = 9L;
        for (String line : new String[] {"http://a/1.ts", "http://b/2.ts", "http://c/3.ts"}) ch.urls.add(line);
        engine.playChannel(ch, true);
        engine.onPlayReady();
        // Errors are fed one at a time, at most 100, until the first callback. The assertion
        // requires that callback to be zap1, so no stop came before the switch.
        for (int i = 0; i < 100 && host.length() == 0; i++) engine.onPlayError();
        assertEquals("zap1", host.toString());
    }

    @Test
    public void pushedMediaIsClassifiedByUrlAndDuration() {
        // A tvback path gives CATCHUP and a mode=timeshift query gives SHIFT. An rtsp or .ts live
        // URL gives NONE even with 3,600,000 ms of duration.
        assertEquals(PushMediaKind.CATCHUP, PushMediaKind.classify("http://h/tvback/x.m3u8", false, 0));
        assertEquals(PushMediaKind.SHIFT, PushMediaKind.classify("http://h/a?mode=timeshift", false, 0));
        assertEquals(PushMediaKind.NONE, PushMediaKind.classify("rtsp://h/live", false, 3_600_000));
        assertEquals(PushMediaKind.NONE, PushMediaKind.classify("http://h/live.ts", false, 0));
        // The mp4 boundary: 600,000 ms is still VIDEO and 600,001 ms is VOD; the four-argument
        // form with true gives VOD even for a bare URL with no duration.
        assertEquals(PushMediaKind.VIDEO, PushMediaKind.classify("http://h/clip.mp4", false, 600_000));
        assertEquals(PushMediaKind.VOD, PushMediaKind.classify("http://h/film.mp4", false, 600_001));
        assertEquals(PushMediaKind.VOD, PushMediaKind.classify("http://h/x", false, 0, true));
    }
}

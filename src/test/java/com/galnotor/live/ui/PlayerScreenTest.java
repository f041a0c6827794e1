/*
 * Robolectric tests that drive PlayerActivity with keys, touch gestures and dialogs, as a remote
 * or phone user would. They cover zapping and number entry, the channel sidebar with favourites
 * and double-back exit, stepping into timeshift on an RTSP line, pausing and seeking a pushed
 * video, the short-menu settings versus the held-menu track sheet, and the server notice. Each
 * test starts a Player, uses Steps for keys, waits and dialogs, and reads the activity's fields to
 * check state. @After stops the player and resets app state.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.cache.TvList;
import app.cache.UserStore;
import app.config.Channel;
import app.config.ChannelCategory;
import app.listeners.PlayerGestureListener;
import app.plugin.PluginManager;
import app.util2.AppUtils;

import com.galnotor.live.App;
import com.galnotor.live.plugin.PluginApi;
import com.hd.zhibo.R;

import catalog.CatalogServer;

import host.Host;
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
public class PlayerScreenTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private Player player;

    @After
    public void stop() {
        if (player != null) player.stop();
        Steps.resetApp();
    }

    @Test
    public void zapKeysFollowTheInvertSettingAndDigitsPlayThatNumber() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        // Without zap_invert, DOWN moves from 101 to 102 and UP moves back.
        Steps.key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(102L, p.currentChannel.channelId);
        Steps.key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(101L, p.currentChannel.channelId);
        // Once zap_invert is set, the same DOWN from 101 lands on 202 instead of 102.
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putBoolean("zap_invert", true).commit();
        Steps.key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(202L, p.currentChannel.channelId);
        // A typed digit is shown in numberInput but not acted on at once. After 1500 ms, 202 is
        // still playing; only after 1000 ms more does number 3, channel 201, play, and the entry
        // box is hidden.
        Steps.key(p, KeyEvent.KEYCODE_3);
        assertEquals("3", p.numberInput.getText().toString());
        Steps.run(1500);
        assertEquals(202L, p.currentChannel.channelId);
        Steps.run(1000);
        assertEquals(201L, p.currentChannel.channelId);
        assertEquals(View.GONE, p.numberInput.getVisibility());
    }

    @Test
    public void okOpensTheChannelListBackClosesItAndTwoBacksExit() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        assertTrue(player.playing(20000));
        // The 500 ms run lets the sidebar appear before it is checked.
        Steps.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        Steps.run(500);
        assertTrue(p.isSidebarShown());
        // The adapter holds four channels, and the first category row is labelled All.
        assertEquals(4, p.channelAdapter.getCount());
        assertEquals("All", ((TextView) p.categoryList.getAdapter().getView(0, null, p.categoryList).findViewById(R.id.cat_name)).getText().toString());
        // The held OK below is sent only once the sidebar has finished appearing.
        Steps.until(1000, p::isSidebarFullyVisible);
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Repeat counts 0 to 3 on one ACTION_DOWN mimic holding OK; after ACTION_UP, that long
        // press must have made channel 101 a favourite.
        for (int repeat = 0; repeat <= 3; repeat++) p.dispatchKeyEvent(KeyEvent.changeTimeRepeat(ok, 0, repeat));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue("holding OK marks the channel a favourite", UserStore.isFavorite(101L));
        // The first BACK only closes the sidebar.
        Steps.key(p, KeyEvent.KEYCODE_BACK);
        assertFalse(p.isSidebarShown());
        // After two more BACKs the latest toast is the exit prompt, and only the fourth BACK
        // finishes the activity.
        Steps.key(p, KeyEvent.KEYCODE_BACK);
        Steps.key(p, KeyEvent.KEYCODE_BACK);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Steps.key(p, KeyEvent.KEYCODE_BACK);
        assertTrue(p.isFinishing());
    }

    @Test
    public void onAnRtspLineLeftStepsIntoTimeshift() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        assertTrue(player.playing(20000));
        // Before any RTSP line plays, LEFT leaves the seek bar hidden.
        Steps.key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.GONE, p.videoSeek.getVisibility());
        // A list with one category holding an RTSP camera is imported from a file. Its category is
        // read as the first in UserStore, and its first channel is then played.
        java.io.File list = new java.io.File(app.getFilesDir(), "cams.txt");
        java.nio.file.Files.write(list.toPath(), "Cams,#genre#\nCam,rtsp://127.0.0.1:9/cam\n".getBytes("UTF-8"));
        assertTrue(TvList.importFile(list, true));
        ChannelCategory cams = (ChannelCategory) UserStore.getCategories().get(0);
        long cam = ((Channel) UserStore.getCategoryChannels(cams.categoryId).get(0)).channelId;
        Steps.run(500);
        p.playChannelById(cam);
        // An RTSP session existing shows the camera line is in use.
        assertTrue(Steps.until(3000, () -> rtsp.RtspSession.current != null));
        // The plugin resolves the replay from the position that it is handed as the start time.
        long[] startTime = {-1L};
        String replay = player.server.base() + "/live/1.ts";
        // Stub plugin that records the start time it is given and resolves to a plain HTTP stream
        // on the test server, so the replay can actually play.
        PluginManager.api = new PluginApi() {
            @Override public void init(Context context) {}
            @Override public int abiVersion() { return PluginManager.ABI_VERSION; }
            @Override public String resolve(int action, String rawUrl, String streamName, String pkgName, String deviceId, long start, long end) {
                startTime[0] = start;
                return replay;
            }
            @Override public String epg(String epgBaseUrl, String uniqueKey, long dayMs) { return null; }
            @Override public String probe(String url) { return null; }
        };
        // On the RTSP line, LEFT now shows the seek bar. The timeshift position must equal the
        // start handed to the plugin, and playback must switch to the resolved URL.
        Steps.key(p, KeyEvent.KEYCODE_DPAD_LEFT);
        long position = p.timeshiftPositionMs;
        assertEquals(View.VISIBLE, p.videoSeek.getVisibility());
        assertTrue(Steps.until(3000, () -> startTime[0] >= 0L));
        assertEquals(position, startTime[0]);
        assertTrue(Steps.until(3000, () -> replay.equals(p.currentUrl)));
        Steps.run(2000);
        // After 2000 ms more the seek title reads Timeshift.
        assertEquals("Timeshift", p.videoSeekTitle.getText().toString());
    }

    @Test
    public void aPushedVideoPausesOnOkAndSeeksOnRight() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        assertTrue(player.playing(20000));
        p.playPushUrl(player.server.base() + "/vod/film.ts", true);
        // Waits up to 15000 for the pushed URL to be treated as VOD.
        assertTrue(Steps.until(15000, p::isVodPlayback));
        long start = p.player.positionMs();
        // A down at x=100 and moves out to x=113..117 make a 17 px rightward drag. The first
        // distanceX is -13 and each later one is -1.
        PlayerGestureListener drag = new PlayerGestureListener(p);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        drag.onDown(down);
        for (int x = 113; x <= 117; x++) {
            drag.onScroll(down, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0), x == 113 ? -13 : -1, 0);
        }
        // Falls back to the screen width when the surface has no width yet; this width turns
        // pixels into clip time.
        int width = p.playerSurface.getWidth() > 0 ? p.playerSurface.getWidth() : p.getResources().getDisplayMetrics().widthPixels;
        long moved = p.seekPositionMs - start;
        p.hideVideoSeek();
        // The seek must move forward by no more than 17 px worth of the clip. For example, a
        // 1,700,000 ms clip over 1700 px allows at most 17 × 1,700,000 / 1700 = 17,000 ms.
        assertTrue("a 17 px drag seeks 17 px of the clip, not more: " + moved, moved > 0 && moved <= 17L * p.player.durationMs() / width);
        // On VOD, OK toggles between pause and play.
        Steps.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(p.player.isPlaying());
        Steps.key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(p.player.isPlaying());
        Steps.key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, p.videoSeek.getVisibility());
        // VOLUME_UP must raise STREAM_MUSIC by exactly one step and show the volume overlay.
        android.media.AudioManager audio = (android.media.AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        Steps.key(p, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, p.volumeOverlay.getVisibility());
    }

    @Test
    public void menuOpensSettingsAndAHeldMenuTheTrackSheet() throws Exception {
        player = new Player(app);
        PlayerActivity p = player.activity;
        assertTrue(player.playing(20000));
        // A short MENU opens the settings menu; after 100 ms its de-interlace toggle must still
        // have a nonzero width.
        Steps.key(p, KeyEvent.KEYCODE_MENU);
        assertTrue(AppUtils.isMenuShowing());
        Steps.run(100);
        assertTrue("the de-interlace toggle keeps its size", Steps.dialog().findViewById(R.id.deint_toggle).getWidth() > 0);
        AppUtils.dismissMenu();
        Steps.run(100);
        // Holding MENU 800 ms between down and up opens the track sheet, and the settings menu
        // must not show.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Steps.run(800);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(p.isTrackDialogShowing());
        assertFalse(AppUtils.isMenuShowing());
        Dialog sheet = Steps.dialog();
        ((android.view.ViewGroup) sheet.findViewById(R.id.play_tracks_audio_list)).getChildAt(0).performClick();
        ((android.view.ViewGroup) sheet.findViewById(R.id.play_tracks_sub_list)).getChildAt(0).performClick();
        // Clicking the first audio row stores an audio_lang, and the first subtitle row stores
        // subtitle_pref "off".
        Steps.run(100);
        assertTrue(app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).contains("audio_lang"));
        assertEquals("off", app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("subtitle_pref", ""));
    }

    @Test
    public void theServerNoticeShowsOncePerVersion() throws Exception {
        CatalogServer server = Host.catalog(app);
        // The catalog config carries a notice text with notice_version 7, which the dialog must
        // show.
        server.configExtra.put("notice", "Maintenance tonight").put("notice_version", 7);
        player = new Player(app, server);
        assertTrue(player.playing(20000));
        assertTrue(Steps.until(3000, () -> AppUtils.noticeDialog != null));
        Dialog notice = AppUtils.noticeDialog;
        assertEquals("Maintenance tonight", ((TextView) notice.findViewById(R.id.notice_body)).getText().toString());
        // Dismissing the notice stores 7 as notice_ver.
        Steps.click(notice, R.id.notice_ok);
        assertFalse(notice.isShowing());
        assertEquals(7L, app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("notice_ver", 0));
        // Running PlayerTask with 13 afterwards leaves noticeDialog null, so version 7 is not
        // shown a second time.
        new app.listeners.PlayerTask(player.activity, 13).run();
        assertEquals(null, AppUtils.noticeDialog);
    }
}

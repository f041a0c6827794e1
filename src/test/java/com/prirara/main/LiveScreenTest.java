/*
 * Robolectric tests for LiveActivity, a live screen that reads channels from a tvdata SQLite table
 * and extra lists from text files. It plays them through a MediaPlayer in videoView and is driven
 * by keys, a menu dialog and broadcasts. @Before starts a catalog server, writes two channels into
 * tvdata.db and writes one list file. open() launches the screen and waits until channel One
 * plays. Every check of what is playing goes through playing(), which compares the shadow
 * MediaPlayer's data source with an exact stream URL.
 */
package com.prirara.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import catalog.CatalogServer;

import com.hd.zhibo.R;

import host.Host;
import host.Steps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class LiveScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogServer server;
    private ActivityController<LiveActivity> controller;
    private LiveActivity screen;

    @Before
    public void start() throws Exception {
        Host.registerDecoders();
        server = Host.catalog(app);
        // row fills only num, vid, qxd, title and url; the other columns stay NULL.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getFilesDir(), "tvdata.db"), null);
        db.execSQL("CREATE TABLE tvdata (num INTEGER, vid INTEGER, qxd INTEGER, isurl INTEGER, itemid TEXT, area TEXT,"
                + " title TEXT, epgid TEXT, tsurl TEXT, url TEXT)");
        // One has a single line. Two's url joins two lines with #: a vjms first line that nothing
        // here serves and a plain HTTP second line.
        row(db, 1, 11, "One", url("one"));
        row(db, 2, 12, "Two", "vjms://vj.example/ch#" + url("two"));
        db.close();
        // The hd list's one channel has a missing path as its first line and the real stream as
        // its second.
        list("hd", "HD One,e1," + server.base() + "/missing/hd.ts#" + url("hd"));
    }

    @After
    public void stop() {
        // Guarded because the menu test destroys the screen itself and sets controller to null.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Cleared so the next test starts with no activity set on LiveReceiver.
        LiveReceiver.setActivity(null);
    }

    private String url(String name) {
        return server.base() + "/live/" + name + ".ts";
    }

    private static void row(SQLiteDatabase db, int num, int vid, String title, String url) {
        ContentValues v = new ContentValues();
        v.put("num", num);
        v.put("vid", vid);
        v.put("qxd", 2);
        v.put("title", title);
        v.put("url", url);
        db.insert("tvdata", null, v);
    }

    private void list(String name, String text) throws Exception {
        // Each list is a name.txt file in a lists folder under the files dir.
        File dir = new File(app.getFilesDir(), "lists");
        dir.mkdirs();
        Files.write(new File(dir, name + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void open() {
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        screen = controller.get();
        assertTrue(playing(url("one")));
    }

    /** Waits until the screen's MediaPlayer has started on that URL. */
    private boolean playing(String url) {
        // The expected source is built from the Uri the same way the shadow records it, so equals
        // can match.
        DataSource wanted = DataSource.toDataSource(app, Uri.parse(url));
        // videoView and its player may not exist yet, so both are null-checked before the source
        // and playing state are read.
        return Steps.until(8000, () -> screen.videoView != null && screen.videoView.mediaPlayer != null
                && wanted.equals(shadowOf(screen.videoView.mediaPlayer).getDataSource())
                && screen.videoView.mediaPlayer.isPlaying());
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnTheFirstChannelZapsFailsOverTakesNumbersAndListsAndExitsOnDoubleBack() throws Exception {
        open();
        assertEquals("One", ((TextView) screen.findViewById(R.id.tip_control_chname)).getText().toString());
        // UP moves to Two. Its vjms line fails and the second line plays, after which
        // getsourceID(0, 12) returns 1 for vid 12.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue("the P2P first line, which nothing serves here, fails over to the second", playing(url("two")));
        assertEquals(1, screen.settings.getsourceID(0, 12));
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(playing(url("one")));
        // Digit 2 is echoed in tip_flag and plays channel number 2, which sits at index 1.
        Steps.key(screen, KeyEvent.KEYCODE_2);
        assertEquals("2", ((TextView) screen.findViewById(R.id.tip_flag)).getText().toString());
        assertTrue(playing(url("two")));
        assertEquals(1, screen.channelIndex);

        // OK opens the list with both database channels. RIGHT moves to the next category, which
        // holds only the hd channel and starts it on its second line. LEFT comes back, and BACK
        // hides the list.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(visible(R.id.live_channellist));
        assertEquals(2, ((android.widget.ListView) screen.findViewById(R.id.live_channel_list)).getCount());
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("高清", ((TextView) screen.findViewById(R.id.live_chlist_typeText)).getText().toString());
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.live_channel_list)).getCount());
        assertTrue(playing(url("hd")));
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("全部频道", ((TextView) screen.findViewById(R.id.live_chlist_typeText)).getText().toString());
        Steps.key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(!visible(R.id.live_channellist));

        // Kept before exiting so its state can still be read after the screen lets go of it.
        android.media.MediaPlayer mp = screen.videoView.mediaPlayer;
        // Up to four BACKs are sent until the screen finishes. Exiting leaves the player in END,
        // kills the process and stores 11 as channelVid.
        for (int i = 0; i < 4 && !screen.isFinishing(); i++) Steps.key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(11, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("channelVid", 0));
    }

    @Test
    public void anEndedStreamRestartsItsChannelAndADeadChannelTriesItsLinesThenZaps() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "tvdata.db").getPath(), null, 0);
        // Channel Three's two lines both point at missing paths.
        row(db, 3, 13, "Three", server.base() + "/missing/a.ts#" + server.base() + "/missing/b.ts");
        db.close();
        // A stored channelVid of 11 makes the screen open on One.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("channelVid", 11).commit();
        open();
        ShadowMediaPlayer shadow = shadowOf(screen.videoView.mediaPlayer);
        // ASSERT fails the test on any MediaPlayer call made in a wrong state while two paths and
        // a seek are sent before preparing ends. SILENT is restored afterwards.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        screen.videoView.setVideoPath(url("two"));
        screen.videoView.setVideoPath(url("one"));
        screen.videoView.seekTo(1000);
        assertTrue("a new path and a seek while preparing are taken", playing(url("one")));
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(playing(url("two")));
        // Firing completion stands for the stream ending; the screen stays on Two and plays it
        // again.
        shadowOf(screen.videoView.mediaPlayer).invokeCompletionListener();
        Steps.run(100);
        assertEquals("Two", ((TextView) screen.findViewById(R.id.tip_control_chname)).getText().toString());
        assertTrue(playing(url("two")));
        // Switches to the hd list and closes it, so hd plays.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        Steps.key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue("another list plays from there, not the channel the screen started on", playing(url("hd")));
        // Digit 2 while on the hd list still plays database channel Two.
        Steps.key(screen, KeyEvent.KEYCODE_2);
        assertTrue("a number from another list plays that channel alone", playing(url("two")));
        // UP from Two reaches Three. Each of its missing lines fails twice, and then the screen
        // zaps on to One.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue("both lines fail twice, then the next channel plays", playing(url("one")));
    }

    @Test
    public void menuRowsStepTheirSettingsAndAutoStartStartsTheScreenAfterBoot() throws Exception {
        open();
        // MENU opens a choice dialog of text rows. RIGHT on row 2 changes the boot setting, and
        // LEFT on row 4 steps its value so playOutTime becomes 10. Clicking row 3 changes its
        // mode, after which VOLUME_UP shows live_volume.
        Steps.key(screen, KeyEvent.KEYCODE_MENU);
        Dialog menu = Steps.dialog();
        ViewGroup rows = menu.findViewById(R.id.choice_list);
        assertEquals("线路：源1/1", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("开机启动：不启动", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("开机启动：自动启动", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(4).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("超时：10秒", ((TextView) rows.getChildAt(4)).getText().toString());
        assertEquals(10, screen.videoView.playOutTime);
        rows.getChildAt(3).performClick();
        assertEquals("左右键：左右键音量", ((TextView) rows.getChildAt(3)).getText().toString());
        Steps.key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(visible(R.id.live_volume));

        // The screen is destroyed and the receiver cleared first, so BOOT_COMPLETED has to start a
        // new LiveActivity. Earlier started intents are cleared for the same reason.
        controller.pause().stop().destroy();
        controller = null;
        LiveReceiver.setActivity(null);
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Steps.run(100);
        Intent next;
        // Intents for other activities are skipped until a LiveActivity one or the end of the
        // queue.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !LiveActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue("boot starts the live screen", next != null);
    }

    @Test
    public void pushedUrlsPlayWithSeekingAndAPushedListJoinsTheCategories() throws Exception {
        open();
        // Switches to the hd list and closes it so the hd channel plays.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        Steps.key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(playing(url("hd")));
        // LEFT shows the timeshift view. The wait passes once a source other than the live hd URL
        // is playing with syMode 1.
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(visible(R.id.live_timeshift));
        assertTrue("timeshift plays from a start time, on the second line when the first fails", Steps.until(8000, () -> {
            DataSource ds = shadowOf(screen.videoView.mediaPlayer).getDataSource();
            return ds != null && !ds.equals(DataSource.toDataSource(app, Uri.parse(url("hd"))))
                    && screen.syMode == 1 && screen.videoView.mediaPlayer.isPlaying();
        }));

        // A push broadcast of type video plays the URL under the push title, and RIGHT then shows
        // the seek view with the position at 30000 ms or more.
        app.sendBroadcast(new Intent("com.supertv.zhibo.ACTION.PUSH.PLAY").putExtra("url", url("film")).putExtra("type", "video"));
        assertTrue(playing(url("film")));
        assertEquals("客户端推送(菜单键切换码流)", ((TextView) screen.findViewById(R.id.live_play_title)).getText().toString());
        Steps.key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(visible(R.id.live_video_seek));
        assertTrue(screen.videoView.getCurrentPosition() >= 30000);

        // Writing a new list file and sending the TVLIST broadcast must add exactly one category.
        list("my", "Mine," + url("mine"));
        int before = screen.channelTypeList.size();
        app.sendBroadcast(new Intent("com.supertv.zhibo.ACTION.PUSH.TVLIST"));
        Steps.run(100);
        assertEquals(before + 1, screen.channelTypeList.size());
        assertEquals("自定义", ((String[]) screen.channelTypeList.get(before + 1))[1]);
    }
}

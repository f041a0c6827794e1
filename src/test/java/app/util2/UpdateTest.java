/*
 * Covers the update offer. NoticeTask, or a player's start-up, compares the version the server
 * advertises with the app's own, shows a confirm dialog, downloads the APK, checks its md5 and
 * starts the package installer. upgradeVersion on the catalog server sets the advertised version:
 * 308 is treated as the app's own and offers nothing, while 309 is newer. check() installs a
 * config as app.config and runs NoticeTask on its own thread against a bare activity, then runs
 * the looper so any dialog it posts is shown.
 */
package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.config.AppConfig;
import app.listeners.NoticeTask;

import catalog.CatalogServer;

import com.galnotor.live.App;
import com.hd.zhibo.R;

import host.Host;
import host.Player;
import host.Steps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.HostSurfaceView.class)
public class UpdateTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private CatalogServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        Steps.resetApp();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedInChunksCheckedAndInstalled() throws Exception {
        server = Host.catalog(app);
        server.upgradeVersion = 309;
        // The config offers nothing, so the offer comes from update.json and the APK in its chunks.
        server.configExtra.put("upgrade", new JSONObject());
        Player player = new Player(app, server);
        // The offer comes from a background check, so the test polls until a dialog exists.
        assertTrue(Steps.until(5000, () -> Steps.dialog() != null));
        Dialog offer = Steps.dialog();
        assertEquals("Update available", ((TextView) offer.findViewById(R.id.confirm_title)).getText().toString());
        assertTrue(((TextView) offer.findViewById(R.id.confirm_body)).getText().toString().contains("Faster zapping"));
        // The check records today's date as upgrade_check_day.
        assertEquals(AppUtils.today(), app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("upgrade_check_day", ""));
        Steps.click(offer, R.id.confirm_positive);
        Intent install = null;
        // The download and the install intent arrive asynchronously; the loop runs the looper in
        // 50 ms steps for up to 5 seconds until the activity has started something.
        long end = System.currentTimeMillis() + 5000;
        while (install == null && System.currentTimeMillis() < end) {
            Steps.run(50);
            install = shadowOf(player.activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file must hold exactly the APK bytes the server served, which shows the
        // chunks were joined in order.
        assertArrayEquals(server.apk, java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath()));
        player.controller.pause().stop().destroy();
    }

    private Activity check(JSONObject config) throws Exception {
        app.config = AppConfig.fromJson(config);
        Activity a = Robolectric.setupActivity(Activity.class);
        // NoticeTask runs on a plain thread that is joined for up to 10 seconds before the looper
        // runs.
        Thread t = new Thread(new NoticeTask(a));
        t.start();
        t.join(10000);
        Steps.run(200);
        return a;
    }

    @Test
    public void theSameVersionOffersNothing() throws Exception {
        server = Host.catalog(app);
        server.upgradeVersion = 308;
        check(server.config());
        assertNull(Steps.dialog());
    }

    @Test
    public void aBadChecksumInstallsNothing() throws Exception {
        server = Host.catalog(app);
        server.upgradeVersion = 309;
        JSONObject config = server.config();
        // The offer keeps version 309 from the config taken earlier, but apk_url now serves the
        // text list against the given md5. The expected outcome is the checksum toast and no
        // install intent.
        config.getJSONObject("upgrade").put("apk_md5", "00000000000000000000000000000000")
                .put("apk_url", server.base() + "/lists/tv.txt");
        server.upgradeVersion = 0;
        Activity a = check(config);
        Steps.click(Steps.dialog(), R.id.confirm_positive);
        assertTrue(Steps.until(5000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Update checksum failed. Try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

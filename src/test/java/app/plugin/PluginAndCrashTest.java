/*
 * Tests the plugin download that runs during the splash load, and the crash-log upload task,
 * against a local catalog server. pluginAfterLoad serves a fixed payload as plugin.jar with a
 * given md5 and version 2, runs the splash load, and returns the path where the version-2 plugin
 * would be kept. crashLog writes text into the app's crash log file so that BackgroundTask has
 * something to send. The server records the body and query of each upload for the assertions.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util2.AppUtils;

import catalog.CatalogServer;

import com.galnotor.live.App;
import com.galnotor.live.ui.SplashActivity;

import host.Host;
import host.Steps;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginAndCrashTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private CatalogServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        Steps.resetApp();
    }

    private File pluginAfterLoad(String md5) throws Exception {
        server = Host.catalog(app);
        server.plugin = "plugin classes".getBytes(StandardCharsets.UTF_8);
        server.configExtra.put("plugin", new JSONObject().put("url", server.base() + "/plugin.jar").put("md5", md5).put("ver", 2));
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 2).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(Steps.until(10000, () -> splash.splashReady));
        // Extra looper time lets work queued during the load finish before the caller checks the
        // file.
        Steps.run(500);
        return new File(new File(app.getFilesDir(), "plugin"), "plugin-2.jar");
    }

    @Test
    public void theConfiguredPluginIsDownloadedWhenItsMd5Matches() throws Exception {
        // The md5 of the exact served bytes is the checksum that lets the file be kept.
        File file = pluginAfterLoad(AppUtils.md5Hex("plugin classes".getBytes(StandardCharsets.UTF_8)));
        assertTrue(file.isFile());
        // The accepted plugin's url is stored in the ms_plugin preferences.
        assertEquals(server.base() + "/plugin.jar", app.getSharedPreferences("ms_plugin", 0).getString("url", ""));
        // A file that is no loadable plugin leaves the app on its own paths.
        assertNull(PluginManager.api);
        assertNull(PluginManager.resolve(0, "", "http://h/live.ts", null, null, 0L));
    }

    @Test
    public void aPluginWithAnotherMd5IsRefused() throws Exception {
        // Any md5 other than the payload's means no plugin file is left on disk.
        File file = pluginAfterLoad("0123456789abcdef0123456789abcdef");
        assertFalse(file.exists());
    }

    private File crashLog(String text) throws Exception {
        File log = AppUtils.crashLogFile(app);
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return log;
    }

    @Test
    public void crashLogsAreUploadedSignedAndRemovedBehindTheActivationGate() throws Exception {
        server = Host.catalog(app);
        JSONObject config = server.config();
        // The upload query carries deviceId, so the test first waits for the 40-character id.
        assertTrue(Steps.until(3000, () -> app.deviceId.length() == 40));
        File log = crashLog("java.lang.IllegalStateException: boom");
        // run() is called directly on the test thread, so the upload has finished by the time it
        // returns.
        new app.tasks.BackgroundTask(app, config.getString("crash_report_url"), config.getString("crash_sign_base"), 1).run();
        assertFalse(log.exists());
        assertEquals(1, server.crashUploads.size());
        assertTrue(new String(server.crashUploads.get(0), StandardCharsets.UTF_8).contains("boom"));
        String query = server.crashQueries.get(0);
        assertTrue(query.contains("uuid=" + app.deviceId) && query.contains("kind=java") && query.contains("sign="));
        // Each successful upload raises ok_count. Once ok_count is set to 10, a second log is not
        // sent, and the server still holds just one upload.
        assertEquals(1, app.getSharedPreferences("ms_crash_up", 0).getInt("ok_count", 0));
        app.getSharedPreferences("ms_crash_up", 0).edit().putInt("ok_count", 10).commit();
        crashLog("another");
        new app.tasks.BackgroundTask(app, config.getString("crash_report_url"), config.getString("crash_sign_base"), 1).run();
        assertEquals(1, server.crashUploads.size());
    }
}

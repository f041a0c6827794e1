package app.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.FetchResult;
import app.net.HttpClient;
import app.util2.AppUtils;

import com.galnotor.live.App;
import com.galnotor.live.plugin.PluginApi;

import java.io.File;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Loads the plugin that the server config names (prefs "ms_plugin": url, md5, ver): the file is
 * downloaded, refused when its md5 differs, and loaded with DexClassLoader; its PluginApi class is
 * the one its META-INF/services entry names, and it must speak ABI_VERSION. Calls run on a single
 * executor with a timeout; with no plugin, api stays null and callers keep their own path.
 */
public final class PluginManager {
    public static final int ABI_VERSION = 1;
    public static volatile PluginApi api;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    public static ExecutorService executor() {
        return EXECUTOR;
    }

    /** Loads the plugin downloaded before, if its file still matches the saved md5. */
    public static synchronized void init(App app) {
        SharedPreferences prefs = app.getSharedPreferences("ms_plugin", Context.MODE_PRIVATE);
        File file = pluginFile(app, prefs.getInt("ver", 0));
        String md5 = prefs.getString("md5", "");
        if (api == null && file.isFile() && md5.equalsIgnoreCase(AppUtils.md5OfFile(file))) {
            load(app, file);
        }
    }

    /** Downloads the configured plugin when its file is missing or differs, then loads it. */
    public static synchronized void update(App app) {
        SharedPreferences prefs = app.getSharedPreferences("ms_plugin", Context.MODE_PRIVATE);
        String url = prefs.getString("url", "");
        String md5 = prefs.getString("md5", "");
        if (url.isEmpty() || md5.isEmpty()) return;
        File file = pluginFile(app, prefs.getInt("ver", 0));
        if (!(file.isFile() && md5.equalsIgnoreCase(AppUtils.md5OfFile(file)))) {
            FetchResult r = HttpClient.fetch(url);
            if (!r.isSuccess()) {
                AppUtils.logWarn("plugin download failed status=" + r.code + " url=" + url);
                return;
            }
            byte[] data = r.body;
            if (!md5.equalsIgnoreCase(AppUtils.md5Hex(data))) {
                AppUtils.logWarn("plugin md5 mismatch, refused url=" + url);
                return;
            }
            file.getParentFile().mkdirs();
            try {
                AppUtils.writeBytes(file, data);
            } catch (java.io.IOException e) {
                AppUtils.logError("plugin save failed", e);
                return;
            }
            api = null;
        }
        if (api == null) load(app, file);
    }

    private static File pluginFile(Context ctx, int ver) {
        return new File(new File(ctx.getFilesDir(), "plugin"), "plugin-" + ver + ".jar");
    }

    private static void load(App app, File file) {
        try {
            file.setReadOnly();
            ClassLoader loader = new dalvik.system.DexClassLoader(file.getAbsolutePath(),
                    app.getCodeCacheDir().getAbsolutePath(), null, PluginManager.class.getClassLoader());
            Iterator<PluginApi> found = ServiceLoader.load(PluginApi.class, loader).iterator();
            PluginApi p = found.hasNext() ? found.next() : null;
            if (p == null || p.abiVersion() != ABI_VERSION) {
                AppUtils.logWarn("plugin refused: " + (p == null ? "no PluginApi class" : "abi " + p.abiVersion()));
                return;
            }
            p.init(app);
            api = p;
            AppUtils.logInfo("plugin loaded " + file.getName());
        } catch (Throwable t) {
            AppUtils.logError("plugin load failed", t);
        }
    }

    /**
     * Asks the plugin to resolve a stream URL from startTime (the timeshift position in ms, 0 for
     * live); null when there is no plugin, it fails or it takes longer than 3 s.
     */
    public static String resolve(int action, String channelId, String url, String epgId, String extra, long startTime) {
        final PluginApi p = api;
        if (p == null) return null;
        try {
            return EXECUTOR.submit(() -> p.resolve(action, url, channelId, App.instance.getPackageName(),
                    AppUtils.deviceId(App.instance), startTime, 0L)).get(3000L, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            AppUtils.logWarn("plugin resolve failed: " + t);
            return null;
        }
    }
}

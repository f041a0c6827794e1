/*
 * Does the splash screen's background work. Mode 0 prewarms a session for the given URL. Any other
 * mode retries loadAll until the activity is ready or finished, and loadAll fetches the server
 * config, sets up Pcdn, loads the channel catalog from a gzip file or a JSON list, stores plugin
 * info and starts EPG loading. loadAll reports how it ended through a StoreState: enabled marks
 * success, and label names the stage where it stopped. The activity's splashReady and finished
 * flags are shared with the UI thread, and results reach that thread only through posts to
 * activity.handler.
 */
package app.listeners;

import android.content.Context;

import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.SplashActivity;

import app.cache.ChannelCatalog;
import app.cache.ChannelStore;
import app.cache.EpgLoader;
import app.cache.StoreState;
import app.config.AppConfig;
import app.net.Activation;
import app.util2.AppUtils;
import app.net.HttpUtils;
import app.plugin.PluginManager;

import org.json.JSONObject;

/** Splash background work: mode 0 prewarms a PCDN session, mode 1 loads config and channels with up to 3 attempts. */
public final class ChannelLoadTask implements Runnable {

    /**
     * 0 runs the prewarm for url; every other value runs the retrying load.
     */
    public final int mode;
    public final SplashActivity activity;
    /**
     * In mode 0 this is the URL to prewarm; otherwise it is the config URL handed to loadAll.
     */
    public final String url;

    public ChannelLoadTask(SplashActivity a, String url, int mode) {
        this.mode = mode;
        this.activity = a;
        this.url = url;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: PcdnSession.prewarm(url); break;
            default: loadWithRetries(); break;
        }
    }

    /**
     * Trace: attempt 1 fails, so UiTask2 is posted with attempt 1 and the error, then the thread
     * sleeps 3 s; attempt 3 fails and breaks without sleeping. The loop also ends early if another
     * path sets splashReady or finished.
     */
    private void loadWithRetries() {
        final int maxAttempts = 3;
        int attempt = 0;
        while (!activity.splashReady && !activity.finished) {
            attempt++;
            String err = null;
            StoreState ps = loadAll(url);
            // splashReady is set before the post so that both the while condition and the fallback
            // below see it; SplashReadyTask kind 0 marks the success path.
            if (ps.enabled) { activity.splashReady = true; activity.handler.post(new SplashReadyTask(this, 0)); return; }
            if (ps.enabled) err = "ok";
            else if ("native".equals(ps.label)) err = "native unavailable";
            else err = ps.count != 0 ? (ps.label + " HTTP " + ps.count) : (ps.label + " failed");
            AppUtils.logWarn("load attempt " + attempt + ": " + err + " url=" + ps.summary);
            activity.handler.post(new UiTask2(this, attempt, err));
            if (attempt >= maxAttempts) break;
            // An interrupt during the wait returns at once, so neither the fallback nor a ready
            // post happens.
            try { Thread.sleep(3000); } catch (InterruptedException ie) { return; }
        }
        // After the attempts run out, any cached catalog is opened and the splash is marked ready
        // whether or not openCatalog succeeds, so startup moves on with kind 1.
        if (!activity.finished && !activity.splashReady) {
            ChannelStore.openCatalog(App.instance);
            activity.splashReady = true;
            activity.handler.post(new SplashReadyTask(this, 1));
        }
    }

    /** Loads the server config, the channel catalog, plugin info and EPG; the state tells where it stopped. */
    private static StoreState loadAll(String url) {
        // enabled starts false, and every early return sets label to its stage: native, config,
        // parse, channels or empty.
        StoreState state = new StoreState();
        App app = App.instance;
        if (!Pcdn.available()) {
            state.label = "native";
            AppUtils.logWarn("loadAll: native SDK unavailable");
            return state;
        }
        try {
            // summary holds the URL being fetched, later replaced by the channel list URL, and is
            // printed in the attempt log.
            state.summary = url;
            // state is passed in, and its count is logged as the status when the fetch returns
            // null.
            JSONObject configJson = AppUtils.fetchConfig(url, state);
            if (configJson == null) {
                state.label = "config";
                AppUtils.logWarn("loadAll: config failed url=" + url + " status=" + state.count);
                return state;
            }
            AppConfig config = AppConfig.fromJson(configJson);
            String channelsUrl = config.channelsUrl;
            if (channelsUrl == null || channelsUrl.isEmpty()) {
                state.label = "parse";
                AppUtils.logWarn("loadAll: channels_url missing in config");
                return state;
            }
            String apiUrl = config.apiUrl;
            // Without api_url the origin of the config URL is used instead.
            if ((apiUrl == null || apiUrl.isEmpty()) && !(config.apiUrl = AppUtils.originOf(url)).isEmpty()) {
                AppUtils.logWarn("loadAll: api_url missing in config; using config origin " + config.apiUrl);
            }
            String webUrl = config.webUrl;
            if (webUrl == null || webUrl.isEmpty()) {
                AppUtils.logWarn("loadAll: web_url missing in config \u2014 QR login needs server web_url");
            }
            // The value is read again because the step above may have replaced it.
            apiUrl = config.apiUrl;
            if (apiUrl != null && !apiUrl.isEmpty()) {
                AppUtils.logInfo("loadAll: icon_sign_base="
                        + (config.iconSignBase.isEmpty() ? "(default)" : "(custom)")
                        + " api=" + config.apiUrl
                        + " web=" + (config.webUrl.isEmpty() ? "(empty)" : config.webUrl));
                // Pcdn is initialised only with a non-empty API URL, and P2P tuning is applied
                // only when either value is positive.
                Pcdn.init(config.apiUrl, config.loginUrl, config.iconSignBase);
                if (config.liveDelaySec > 0 || config.bufferTargetSec > 0) {
                    AppUtils.logInfo("loadAll: p2p tuning live_delay=" + config.liveDelaySec + "s buffer="
                            + config.bufferTargetSec + "s");
                    Pcdn.setP2pTuning(config.bufferTargetSec, config.liveDelaySec);
                }
                // The member refresh runs during boot, and isLoggedIn is logged again afterwards
                // to show the refresh result.
                if (AppUtils.isLoggedIn()) {
                    AppUtils.logInfo("loadAll: boot member refresh result="
                            + Activation.refresh(AppUtils.memberToken()) + " loggedIn=" + AppUtils.isLoggedIn()
                            + " api=" + config.apiUrl);
                }
            } else {
                AppUtils.logWarn("loadAll: api_base missing in config");
            }
            HttpUtils.init();
            boolean english = "en".equals(AppUtils.language);
            String fallbackLang = "zh";
            // The lang parameter is "en" only when the language is exactly "en"; every other
            // language gets "zh".
            String listUrl = AppUtils.withLangParam(config.channelsUrl, "lang", english ? "en" : "zh");
            long channelsVer = config.channelsVersion;
            state.summary = listUrl;
            AppUtils.logInfo("loadAll: channels url=" + listUrl + " ver=" + channelsVer + " lang="
                    + ("en".equals(AppUtils.language) ? "en" : "zh"));
            long startMillis = System.currentTimeMillis();
            // A gzip catalog is imported directly; otherwise (or on failure) the JSON list is fetched.
            if (!listUrl.toLowerCase().split("\\?")[0].endsWith(".gz")
                    || !ChannelStore.loadChannels(app, listUrl, channelsVer) || !ChannelStore.openCatalog(app)) {
                String jsonUrl = config.channelsJsonUrl;
                if (jsonUrl == null || jsonUrl.isEmpty()) {
                    // When the config gives no JSON URL, one is derived from the list URL.
                    jsonUrl = AppUtils.jsonUrlFor(listUrl);
                }
                if ("en".equals(AppUtils.language)) {
                    fallbackLang = "en";
                }
                // fallbackLang follows the same en/zh rule as the list URL.
                String fallbackUrl = AppUtils.withLangParam(jsonUrl, "lang", fallbackLang);
                AppUtils.logInfo("loadAll: channels json fallback url=" + fallbackUrl);
                // The same state is reused, so after this call count reflects the JSON fetch.
                JSONObject channelsJson = AppUtils.fetchConfig(fallbackUrl, state);
                if (channelsJson == null) {
                    // A failed remote fetch is tolerated as long as an offline catalog still
                    // opens.
                    if (!ChannelStore.openCatalog(app)) {
                        state.label = "channels";
                        AppUtils.logWarn("loadAll: channels failed url=" + fallbackUrl + " status=" + state.count);
                        return state;
                    }
                    AppUtils.logWarn("loadAll: channels remote failed, using offline cache");
                } else if (!ChannelStore.importJson(app, channelsJson)) {
                    state.label = "channels";
                    AppUtils.logWarn("loadAll: channels json import failed");
                    return state;
                }
            }
            // Success depends only on whether the catalog is open, whichever path opened it.
            if (ChannelCatalog.isOpen()) {
                // The config is published to the app only once a catalog is open.
                app.config = config;
                String pluginUrl = config.pluginUrl;
                if (pluginUrl != null && !pluginUrl.isEmpty()) {
                    String pluginMd5 = config.pluginMd5;
                    if (pluginMd5 != null && !pluginMd5.isEmpty()) {
                        try {
                            String savedUrl = config.pluginUrl;
                            String savedMd5 = config.pluginMd5;
                            int pluginVer = config.pluginVersion;
                            // The MD5 is stored lowercased, and PluginManager.update runs only
                            // after the preferences write has been applied.
                            if (savedUrl != null && !savedUrl.isEmpty() && savedMd5 != null) {
                                app.getSharedPreferences("ms_plugin", Context.MODE_PRIVATE).edit()
                                        .putString("url", savedUrl)
                                        .putString("md5", savedMd5.toLowerCase())
                                        .putInt("ver", pluginVer).apply();
                                PluginManager.update(app);
                            }
                        } catch (Throwable ignored) {
                            // plugin info is optional
                        }
                    }
                }
                String epgUrl = config.epgUrl;
                long epgVer = config.epgVersion;
                // EPG loads on its own thread, so success is reported without waiting for it.
                new Thread(new EpgLoader(app, epgUrl, epgVer), "ms-epg").start();
                state.enabled = true;
                AppUtils.logInfo("loadAll: ok channels=" + ChannelCatalog.totalCount() + " lang=" + AppUtils.language
                        + " ms=" + (System.currentTimeMillis() - startMillis));
            } else {
                state.label = "empty";
                AppUtils.logWarn("loadAll: channels catalog not open");
            }
        } catch (Throwable e) {
            state.label = "parse";
            AppUtils.logError("loadAll: parse error", e);
        }
        return state;
    }
}

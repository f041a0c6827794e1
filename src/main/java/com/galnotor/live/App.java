/*
 * Application entry point that installs a crash handler once per process and then runs initialize.
 * initialize derives a MAC-style device identifier, settles the UI language, opens the built-in
 * user database and starts background work. The identifier comes from several sources in turn, and
 * each source is tried only when the earlier ones left the string empty. When the user database
 * holds no channels, it is seeded from a cached list file. Scanning, the LAN HTTP server and
 * native setup each run as a StartupTask on their own thread, and a LAN service is started with an
 * in-process server as the fallback.
 */
package com.galnotor.live;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.cache.TvList;
import app.cache.UserStore;
import app.config.AppConfig;
import app.httpd.UserHttpd;
import app.listeners.AndroidCompat;
import app.util2.AppUtils;
import app.startup.ActivityTracker;
import app.startup.StartupTask;
import app.util2.AppLog;
import app.util2.CrashHandler;
import app.util2.PlayLog;

import com.galnotor.live.user.LanService;

import media.AppReceiver;

import app.task.TaskRunner;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public final class App extends Application {
    /** 全局单例 */
    public static App instance;

    public final ArrayList catalogCategories = new ArrayList();
    public final ArrayList callbacks = new ArrayList();
    public volatile String deviceId = "";
    public String macAddress = "";

    public static int launchCount = 0;

    // 初始化
    public final CountDownLatch initLatch = new CountDownLatch(1);
    
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public AppConfig config;

    public final StartupTask startupTask = new StartupTask(this, 0);
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initialize runs, so code reached from initialize already sees
        // App.instance.
        instance = this;
        // 全局异常处理只安装一次
        synchronized (AppUtils.class) {
            // The flag is checked and set under the AppUtils class lock, so the handler and
            // TaskRunner are installed at most once even if onCreate runs again in this process.
            if (!AppUtils.installed) {
                AppUtils.installed = true;
                Context appContext = getApplicationContext();
                Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                // CrashHandler is given the previous default handler along with the application
                // context.
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous, appContext));
                // postAtFrontOfQueue places TaskRunner ahead of messages already queued on the
                // main looper; it runs only after onCreate returns, because onCreate itself runs
                // on that looper.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new TaskRunner(6, appContext));
            }
        }
        // Initialize application dependencies
        try {
            // Failures are reported, not rethrown, so the app keeps whatever steps completed
            // before the error.
            initialize();
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "App.onCreate", t);
        }	
    }

    public void initialize() {
        AppLog.init(this);
			    PlayLog.appContext = getApplicationContext();

        // MAC 优先级：
        // 1) /sys/class/net/eth0/address
        // 2) /sys/class/net/wlan0/address
        // 3) 枚举网络接口
        // 4) /sys/class/net/* 里任意可用接口
        // 5) bluetooth 地址
        // 6) ANDROID_ID 兜底
        String mac = AppUtils.getInterfaceAddress("eth0");
        if (TextUtils.isEmpty(mac)) {
            mac = AppUtils.getInterfaceAddress("wlan0");
        }
        if (TextUtils.isEmpty(mac)) {
            boolean valid = false;
            try {
                // Loopback interfaces are skipped; the first 6-byte hardware address that passes
                // isValidMac ends the search, and any exception just ends this step.
                List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (Iterator it = interfaces.iterator(); it.hasNext();) {
                    NetworkInterface nif = (NetworkInterface) it.next();
                    if (nif.isLoopback() || "lo".equalsIgnoreCase(nif.getName())) continue;
                    byte[] bytes = nif.getHardwareAddress();
                    if (bytes != null && bytes.length == 6) {
                        mac = AppUtils.macToString(bytes);
                        if (AppUtils.isValidMac(mac)) {
                            valid = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // 未找到有效地址时清空
            if (!valid) mac = "";
        }
        if (TextUtils.isEmpty(mac)) {
            // Non-lo entries are tried in listing order, and the first non-empty address file
            // wins; this step does no isValidMac check.
            File[] list = new File("/sys/class/net").listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File item = list[i];
                    String ifname = item.getName();
                    if (!"lo".equals(ifname)) {
                        mac = AppUtils.readSysFile("/sys/class/net/" + ifname + "/address");
                        if (!TextUtils.isEmpty(mac)) break;
                    }
                }
            }
            if (TextUtils.isEmpty(mac)) mac = "";
        }
        if (TextUtils.isEmpty(mac)) {
            // Bluetooth is tried through sysfs first, then through the adapter, whose address is
            // trimmed, lower-cased and dropped if isValidMac rejects it.
            mac = AppUtils.readSysFile("/sys/class/bluetooth/hci0/address");
            if (TextUtils.isEmpty(mac)) {
                BluetoothAdapter adapter = null;
                try {
                    BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    adapter = (bm != null) ? bm.getAdapter() : null;
                } catch (Throwable ignored) {}
                if (adapter != null) {
                    try {
                        String addr = adapter.getAddress();
                        if (addr != null) {
                            mac = addr.trim().toLowerCase(Locale.US);
                            if (!AppUtils.isValidMac(mac)) mac = "";
                        } else {
                            mac = "";
                        }
                    } catch (Throwable ignored) {
                        mac = "";
                    }
                }
            }
            if (TextUtils.isEmpty(mac)) {
                String androidId = AppUtils.getHardwareId(this);
                if (!TextUtils.isEmpty(androidId)) {
                    // Example: an id "ab12" keeps only its hex digits, is padded to "ab12000000"
                    // and becomes "02:ab:12:00:00:00"; an id "a1b2c3d4e5f6" gives
                    // "02:a1:b2:c3:d4:e5".
                    String hex = androidId.toLowerCase(Locale.US).replaceAll("[^a-f0-9]", "");
                    if (hex.length() < 10) {
                        StringBuilder sb = new StringBuilder(hex);
                        while (sb.length() < 10) sb.append('0');
                        hex = sb.toString();
                    }
                    mac = String.format(Locale.US, "02:%s:%s:%s:%s:%s",
                            hex.substring(0, 2), hex.substring(2, 4), hex.substring(4, 6), hex.substring(6, 8), hex.substring(8, 10));
                } else {
                    mac = "";
                }
            }
        }
		
		this.macAddress = mac;
		this.deviceId   = "";
			
        /* 语言初始化：
         * 未保存语言时按系统语言选择：英文系统->en，其他->zh-CN；无法识别时默认 zh-CN */
        if (AppUtils.getSavedLanguage(this).isEmpty()) {
            String savedLang = AppUtils.getSavedLanguage(this);
            if (!"en".equals(savedLang) && !"zh-CN".equals(savedLang)) {
                try {
                    Locale sys = getResources().getConfiguration().locale;
                    if (sys == null) sys = Locale.getDefault();

                    String tag = sys.toLanguageTag().toLowerCase(Locale.US);
	            
					if (tag.startsWith("en")) {
                        savedLang = "en";
                    } else {
                        savedLang = "zh-CN";
                    }
                } catch (Throwable ignored) {
                    savedLang = "zh-CN";
                }
            }
            AppUtils.saveLanguage(this, savedLang);
        }

        // Read back from storage so AppUtils.language always equals the saved value.
        AppUtils.language = AppUtils.getSavedLanguage(this);
        AppUtils.applyLanguage(this, AppUtils.language);
        // 初始化多语言词典缓存
        AppUtils.logInfo("i18n init lang=" + AppUtils.language);
        AppUtils.initI18n(this);

// ===== 内置用户数据库 user.db：收藏夹 & 用户数据源 =====
synchronized (UserStore.lock) {
    // Opened only if UserStore.db is still null; holding UserStore.lock keeps two initializers
    // from opening it twice.
    if (UserStore.db == null) {
        try {
            File file = getApplicationContext().getDatabasePath("user.db");
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                AppUtils.logWarn("UserStore: cannot create databases dir");
            }
            UserStore.db = SQLiteDatabase.openOrCreateDatabase(file, null);
            // CREATE TABLE IF NOT EXISTS leaves existing tables and their rows untouched.
            UserStore.db.execSQL("CREATE TABLE IF NOT EXISTS favlist (channel_id INTEGER PRIMARY KEY, sort INTEGER NOT NULL)");
            UserStore.db.execSQL("CREATE TABLE IF NOT EXISTS tvcat (id INTEGER PRIMARY KEY, name TEXT NOT NULL, sort INTEGER NOT NULL)");
            UserStore.db.execSQL("CREATE TABLE IF NOT EXISTS tvch (id INTEGER PRIMARY KEY, cat_id INTEGER NOT NULL, name TEXT NOT NULL, epg_id TEXT, urls TEXT NOT NULL, sort INTEGER NOT NULL, ord INTEGER NOT NULL DEFAULT 0)");

            // 兼容旧版本：没有 ord 列时补加
            try {
                // On a table that already has ord, ALTER throws and the error is ignored, so this
                // statement can run on every start.
                UserStore.db.execSQL("ALTER TABLE tvch ADD COLUMN ord INTEGER NOT NULL DEFAULT 0");
            } catch (Throwable ignored) {}

            // 加载收藏夹与用户数据源
            UserStore.loadFavorites();
            UserStore.loadTvList();

            // 若检测到排序冲突，重排并落库一次
            if (UserStore.hasSortConflicts()) {
                // Copies of the live category and channel lists are passed when sort conflicts are
                // rewritten.
                UserStore.writeTvList(
                    new ArrayList(UserStore.categories),
                    new ArrayList(UserStore.channels)
                );
            }
            AppUtils.logInfo("UserStore: open favs=" + UserStore.favorites.size() + " tv=" + UserStore.channels.size());
        } catch (Throwable t) {
            AppUtils.logError("UserStore: init failed", t);
            // On any failure the store is reset to empty with db null, so later code sees no user
            // data and a later initialize tries to open it again.
            UserStore.db = null;
            UserStore.favorites.clear();
            UserStore.categories.clear();
            UserStore.channels.clear();
            UserStore.channelsById.clear();
            UserStore.favsLoaded = false;
        }
    }
}

		// 仅当用户库无数据时，从缓存文件自动导入作为内置数据源
		if (UserStore.getChannelCount() <= 0) {
		    // Import runs only when getChannelCount reports no channels; cache files under 4 bytes
		    // are skipped.
		    File cacheFile = TvList.getCacheFile();
		    if (cacheFile.isFile() && cacheFile.length() >= 4) {
		        TvList.importFile(cacheFile, false);
		    }
		}

        // 扫描任务（独立线程）
		new Thread(new StartupTask(this, 1), "cjzb-scan").start();
		// 局域网 HTTPD（独立线程）
		new Thread(new StartupTask(this, 2), "lan-httpd").start();

		// 启动局域网服务，失败时改用进程内服务
		Context appContext = getApplicationContext();
		Intent intent = new Intent(appContext, LanService.class);
		try {
		    // From API 26 the service is started as a foreground service; any exception falls back
		    // to running UserHttpd inside this process.
		    if (Build.VERSION.SDK_INT >= 26) {
		        AndroidCompat.startForegroundService(appContext, intent);
		    } else {
		        appContext.startService(intent);
		    }
		} catch (Throwable t) {
		    AppUtils.logError("lan service start", t);
		    UserHttpd.startServer();
		}
		
        // 原生初始化（异步，避免阻塞主线程）
        Thread msThread = new Thread(new StartupTask(this, 3), "ms-native-init");
        // One step above normal priority, so native setup is favoured over default-priority
        // threads.
        msThread.setPriority(Thread.NORM_PRIORITY + 1);
        msThread.start();

        registerActivityLifecycleCallbacks(new ActivityTracker());

        // 注册网络变化广播
        try {
            // Registration failures are reported and do not stop startup; from API 33,
            // registration goes through AndroidCompat.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            AppReceiver receiver = new AppReceiver(3, this);
            if (Build.VERSION.SDK_INT >= 33) { // Android 13
                AndroidCompat.registerAppReceiver(this, receiver, filter);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Throwable t) {
            AppUtils.reportCrash(this, "network monitor register failed", t);
        }
	}
}

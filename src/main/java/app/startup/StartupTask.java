/*
 * Runs one startup or background job for App, picked by taskId. Id zero handles a connectivity
 * change: it resets the Pcdn networking layer, restarts activation and notifies AppUtils. Id one
 * scans local playlists, and id two starts the LAN HTTP server. Any other id initialises the
 * native library, then device identity, then plugins, and always counts down app.initLatch at the
 * end. The playlist scan and the server start report failures through AppUtils.reportCrash instead
 * of throwing.
 */
package app.startup;

import app.net.Activation;
import app.util2.AppUtils;

import android.os.Build;
import android.text.TextUtils;

import app.cache.TvList;

import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;

import app.util2.AppLog;
import app.util2.CrashSupport;
import app.util2.PlayLog;
import app.httpd.UserHttpd;
import app.plugin.PluginManager;

import java.io.File;

public final class StartupTask implements Runnable {
    public final int taskId;
    public final App app;

    public StartupTask(App app, int taskId) {
        this.taskId = taskId;
        this.app = app;
    }

    @Override public void run() {
        switch (taskId) {
            case 0x00:
                PlayLog.info("connectivity change -> flush conn/DNS pool + re-push P2P addr");
                Pcdn.onNetworkChanged();
                Activation.startActivation();
                AppUtils.onConnectivityChanged(app);
                break;
            case 0x01:
                // Any throwable is caught and reported under the cjzb-scan tag, so a failed scan
                // does not escape run.
                try {
                    TvList.scanLocalPlaylists(app);
                } catch (Throwable t) {
                    AppUtils.reportCrash(app, "cjzb-scan", t);
                }
                break;
            case 0x02:
                try {
                    UserHttpd.start();
                } catch (Throwable t) {
                    AppUtils.reportCrash(app, "lan-httpd", t);
                }
                break;
            default:
                // 初始化原生库；无论成败，最后都释放等待初始化的锁
                try {
                    try {
                        // When the library is unavailable, its load error, if there is one, is
                        // reported and the job stops; the outer finally still releases the latch.
                        if (!Pcdn.available()) {
                            if (Pcdn.loadError() != null) {
                                AppUtils.reportCrash(app, "native loadLibrary(aliiptv) failed", Pcdn.loadError());
                            }
                            return;
                        }
                        try {
                            // Crash dumps go to a crash folder under the external files directory,
                            // falling back to internal files; if neither directory exists, the
                            // handler gets null.
                            String crashDir = null;
                            File baseDir = app.getExternalFilesDir(null);
                            if (baseDir == null) {
                                baseDir = app.getFilesDir();
                            }
                            if (baseDir != null) {
                                File dir = new File(baseDir, "crash");
                                dir.mkdirs();
                                crashDir = dir.getAbsolutePath();
                            }
                            // Failures in crash-handler setup are swallowed, so device
                            // registration below still runs.
                            Pcdn.installCrashHandler(crashDir);
                            CrashSupport.install(app);
                        } catch (Throwable ignored) {
                        }
                        // 设备名依次取 MODEL、DEVICE、PRODUCT、MANUFACTURER 中第一个非空值
                        String name = Build.MODEL;
                        if (TextUtils.isEmpty(name)) {
                            name = Build.DEVICE;
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = Build.PRODUCT;
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = Build.MANUFACTURER;
                        }
                        // The chosen name is trimmed; when all four fields are empty, the native
                        // side receives an empty string.
                        String hwName = TextUtils.isEmpty(name) ? "" : name.trim();
                        Pcdn.setDeviceHw(app.macAddress, hwName, AppUtils.getDeviceHwInfo(app), app.getPackageName());
                        // A non-empty UUID from the native layer replaces app.deviceId; otherwise
                        // the existing id stays.
                        String uuid = Pcdn.deviceUuid();
                        if (uuid != null && !uuid.isEmpty()) {
                            app.deviceId = uuid;
                        }
                        AppUtils.onNativeReady(app);
                    } catch (Throwable t) {
                        // Any native setup failure is reported and ends the job before plugins are
                        // loaded.
                        AppUtils.reportCrash(app, "native init failed", t);
                        return;
                    }
                    try {
                        // Plugin setup runs only after native setup succeeds, and its failures are
                        // ignored.
                        PluginManager.init(app);
                    } catch (Throwable ignored) {
                    }
                } finally {
                    // Runs on every path, including the early returns, so threads waiting on
                    // initLatch are always released.
                    app.initLatch.countDown();
                }
                break;
        }
    }
}

/*
 * Static helpers that a plugin can call on the host for HTTP fetches, file downloads, MD5 digests,
 * a device identifier and logging. Every network, hash and device-id helper catches any Throwable
 * and turns the failure into a sentinel value (null, -1, false or an empty string), so the plugin
 * never receives an exception from them.
 */
package com.galnotor.live.plugin;

import app.util2.AppUtils;

import android.content.Context;

import app.net.HttpClient;

import java.io.File;
import java.io.FileOutputStream;

import app.net.FetchResult;

/**
 * 插件可调用的宿主能力（HTTP、MD5、设备标识、日志）。
 */
public final class PluginNativeApi {

    public static byte[] download(String url) {
        return httpGet(url);
    }

    public static byte[] httpRequest(String method, String url, String[] headers, byte[] body) {
        try {
            // A null method defaults to GET. Any result whose isSuccess is false and any thrown
            // error both return null, so the caller cannot tell a rejected request from a network
            // failure.
            String m = method == null ? "GET" : method;
            FetchResult r = HttpClient.request(m, url, headers, body);
            if (r == null || !r.isSuccess()) {
                return null;
            }
            return r.body;
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] httpGet(String url) {
        try {
            FetchResult r = HttpClient.fetch(url);
            if (r == null || !r.isSuccess()) {
                return null;
            }
            return r.body;
        } catch (Throwable t) {
            return null;
        }
    }

    public static int httpStatus(String url) {
        try {
            // The status code is returned even when the response is unsuccessful. A null result
            // throws inside the try, so that case also ends in -1.
            FetchResult r = HttpClient.fetch(url);
            return r.code;
        } catch (Throwable t) {
            return -1;
        }
    }

    public static boolean downloadToFile(String url, String dstPath) {
        return downloadToFile(url, dstPath, null);
    }

    /** 下载到文件；若 md5 非空则校验。 */
    public static boolean downloadToFile(String url, String dstPath, String md5) {
        if (url == null || url.isEmpty() || dstPath == null || dstPath.isEmpty()) {
            return false;
        }
        try {
            // The whole body is held in memory before anything touches the disk, and an empty body
            // counts as failure.
            byte[] data = httpGet(url);
            if (data == null || data.length == 0) {
                return false;
            }
            // The comparison ignores case, so an uppercase expected hash still matches the hex
            // string from md5Hex.
            if (md5 != null && !md5.isEmpty()) {
                String got = AppUtils.md5Hex(data);
                if (!md5.equalsIgnoreCase(got)) {
                    AppUtils.logWarn("[plugin] downloadToFile md5 mismatch " + url);
                    return false;
                }
            }
            File dst = new File(dstPath);
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // The data goes to a sibling .tmp file that is then renamed, so a failed write never
            // leaves a truncated file at dstPath. An existing target is deleted first because
            // File.renameTo is not guaranteed to overwrite.
            File tmp = new File(dstPath + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            // If the old file cannot be removed, the temp file is discarded and the old file stays
            // where it is.
            if (dst.exists() && !dst.delete()) {
                tmp.delete();
                return false;
            }
            if (!tmp.renameTo(dst)) {
                tmp.delete();
                return false;
            }
            return true;
        } catch (Throwable t) {
            AppUtils.logError("[plugin] downloadToFile fail", t);
            return false;
        }
    }

    /**
     * A hashing failure returns an empty string rather than null.
     */
    public static String md5(byte[] data) {
        try {
            return AppUtils.md5Hex(data);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String md5(String s) {
        try {
            return AppUtils.md5String(s);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String md5File(String path) {
        try {
            return AppUtils.md5OfFile(new File(path));
        } catch (Throwable t) {
            return "";
        }
    }

    public static String deviceId(Context context) {
        try {
            return AppUtils.deviceId(context);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Prefixes every message with [plugin], the same tag that downloadToFile uses for its own
     * warning and error lines.
     */
    public static void log(String msg) {
        AppUtils.logInfo("[plugin] " + msg);
    }
}

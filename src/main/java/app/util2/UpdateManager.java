/*
 * Fetches an update manifest, downloads the APK it describes and checks it against the manifest's
 * size and MD5. fetchUpgradeInfo tries manifest URLs in turn and builds an UpgradeInfo only from a
 * manifest whose chunk list is complete and whose chunk sizes add up to the APK size.
 * hasNewerVersion compares that info with the installed version code. prepareApkFile then reuses a
 * matching cached update.apk, or downloads chunks into an upgrade-parts folder and joins them into
 * update.apk, or, when there are no chunks, downloads the whole APK. Every download goes through
 * downloadWithBackup, which tries a backup URL when the primary one fails.
 */
package app.util2;

import com.galnotor.live.App;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpClient;
import app.util2.AppUtils;
import app.net.FetchResult;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class UpdateManager
{
    /**
     * Matches exactly 32 hex digits in either case; isValidMd5 uses it to accept manifest and
     * chunk hashes.
     */
    public static final Pattern md5Pattern = Pattern.compile("^[a-fA-F0-9]{32}$");
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static long lastCheckTime = -1l;



    public static UpgradeInfo fetchUpgradeInfo() {
        // Mirror manifest URLs, tried in this order until one yields a usable manifest.
        String[] urls = {
            "https://raw.example/updates/app/master/update.json",
            "https://cdn.example/updates/app@master/update.json",
            "https://raw.example/updates/app/main/update.json",
            "https://cdn.example/updates/app@main/update.json"
        };
        // The setting update_url (ms_cfg), when given, points the check at that server instead.
        String setting = App.instance == null ? ""
                : App.instance.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("update_url", "");
        if (!TextUtils.isEmpty(setting)) urls = new String[] {setting};
        // Each URL is tried in turn; a missing body, bad JSON or a failed check moves on to the
        // next URL, and the first valid info is returned.
        for (int i = 0; i < urls.length; ++i) {
            if (TextUtils.isEmpty(urls[i])) continue;
            byte[] data = downloadWithBackup(urls[i], null);
            if (data == null || data.length == 0) continue;
            // Decodes the body with the platform default charset.
            String json = new String(data);
            UpgradeInfo info = null;
            label:
            {
                if (!TextUtils.isEmpty(json)) {
                    // A body with no opening brace cannot be a JSON object, so it is skipped
                    // without parsing.
                    if (!json.contains("{")) {
                        break label;
                    }
                    try {
                        JSONObject o = new JSONObject(json);
                        String pkg = o.optString("package");
                        // A manifest with no package field is accepted; one that names a package
                        // must name this fixed one.
                        if (!TextUtils.isEmpty(pkg) && !pkg.equals("com.hd.zhibo")) {
                            break label;
                        }
                        UpgradeInfo tmp = new UpgradeInfo();
                        tmp.fromBackup = true;
                        tmp.versionCode = o.optLong("version_code");
                        tmp.versionName = o.optString("version_name");
                        // The release note is read from "note" and falls back to "notes".
                        tmp.note = o.optString("note", o.optString("notes"));
                        // Trimmed and lowercased so later isValidMd5 checks and comparisons see a
                        // normal form.
                        tmp.apkMd5 = o.optString("apk_md5").trim().toLowerCase(Locale.US);
                        tmp.apkSize = o.optLong("apk_size");
                        tmp.apkUrl = o.optString("apk_url");
                        tmp.apkUrlBackup = o.optString("apk_url_backup");
                        String base = o.optString("base_url");
                        if (base != null) {
                            base = base.trim();
                            if (base.length() != 0 && !base.endsWith("/")) {
                                base = base + "/";
                            } else if (base.length() == 0) {
                                base = "";
                            }
                        } else {
                            base = "";
                        }
                        String bb = o.optString("base_url_backup");
                        if (bb != null) {
                            bb = bb.trim();
                            if (bb.length() != 0 && !bb.endsWith("/")) {
                                bb = bb + "/";
                            } else if (bb.length() == 0) {
                                bb = "";
                            }
                        } else {
                            bb = "";
                        }
                        JSONArray chunks = o.optJSONArray("chunks");
                        if (chunks != null) {
                            for (int ii = 0; ii < chunks.length(); ++ii) {
                                JSONObject co = chunks.optJSONObject(ii);
                                if (co == null) continue;
                                UpgradeChunk ch = new UpgradeChunk();
                                // A chunk with no "i" takes its array position as its index; with
                                // no name either, index 3 gets the name part-0003.png.
                                ch.index = co.optInt("i", ii);
                                ch.name = co.optString("name");
                                if (TextUtils.isEmpty(ch.name)) {
                                    ch.name = String.format(Locale.US, "part-%04d.png", ch.index);
                                }
                                ch.size = co.optLong("size");
                                ch.md5 = co.optString("md5").trim().toLowerCase(Locale.US);
                                ch.url = co.optString("url");
                                ch.urlBackup = co.optString("url_backup");
                                // Chunk URLs not given explicitly are built from the base URLs
                                // plus the chunk name.
                                if (TextUtils.isEmpty(ch.url) && !TextUtils.isEmpty(base)) {
                                    ch.url = base + ch.name;
                                }
                                if (TextUtils.isEmpty(ch.urlBackup) && !TextUtils.isEmpty(bb)) {
                                    ch.urlBackup = bb + ch.name;
                                }
                                // A single chunk with no size, a bad MD5 or no URL discards the
                                // whole manifest, not only that chunk.
                                if (ch.size <= 0 || !isValidMd5(ch.md5) || TextUtils.isEmpty(ch.url)) {
                                    tmp = null;
                                    break;
                                }
                                tmp.chunks.add(ch);
                            }
                        }
                        if (tmp == null) break label;
                        // A manifest needs a positive version code, at least one chunk, a valid
                        // APK MD5 and a positive APK size, so a chunkless manifest is never
                        // returned from here.
                        if (tmp.versionCode <= 0 || tmp.chunks.isEmpty() || !isValidMd5(tmp.apkMd5) || tmp.apkSize <= 0) {
                            break label;
                        }
                        long sum = 0;
                        for (int ii = 0; ii < tmp.chunks.size(); ++ii) {
                            sum += tmp.chunks.get(ii).size;
                        }
                        // Chunk sizes must add up exactly to the APK size, for example chunks of
                        // 400 and 600 bytes for an apk_size of 1000.
                        if (sum != tmp.apkSize) {
                            break label;
                        }
                        info = tmp;
                    } catch (Throwable e) {
                        AppUtils.logError("upgrade json", e);
                    }
                }
            }
            if (info != null) {
                return info;
            }
        }
        return null;
    }



    /**
     * Returns the verified APK file or null; errOut[0] is set to 1 only when the file was fully
     * written but failed verification, which tells callers apart from download or I/O failures.
     */
    public static File prepareApkFile(Activity activity, UpgradeInfo info, int[] errOut) {
        File cacheDir = activity.getExternalCacheDir();
        // Falls back to internal cache when external storage is unavailable.
        if (cacheDir == null) cacheDir = activity.getCacheDir();
        if (cacheDir == null) return null;
        File apk = new File(cacheDir, "update.apk");
        boolean apkOk = false;
        try {
            // A cached update.apk is reused only when both its length and MD5 match the manifest;
            // any error while checking counts as a mismatch.
            if (info.apkSize > 0 && apk.isFile() && apk.length() == info.apkSize &&
                    isValidMd5(info.apkMd5) && info.apkMd5.equalsIgnoreCase(AppUtils.md5OfFile(apk))) {
                apkOk = true;
                makeReadable(apk);
            }
        } catch (Throwable ignore) {
        }
        if (apkOk) return apk;
        if (!info.chunks.isEmpty()) {
            File partsDir = new File(cacheDir, "upgrade-parts");
            if (!partsDir.isDirectory()) {
                if (!partsDir.mkdirs())
                    return null;
            }
            // 检查版本标记，不同版本必须删除旧分片
            File verFile = new File(partsDir, ".ver");
            // The marker ties the stored parts to one release, for example "42-" followed by the
            // APK MD5.
            String currentVer = String.valueOf(info.versionCode) + "-" + info.apkMd5;
            String oldVer = "";
            if (verFile.isFile()) {
                FileInputStream vis = null;
                try {
                    // At most 128 bytes of the marker are read in one read call.
                    int vlen = (int) Math.min(verFile.length(), 128);
                    byte[] vbuf = new byte[vlen];
                    vis = new FileInputStream(verFile);
                    int vn = vis.read(vbuf);
                    if (vn > 0) oldVer = new String(vbuf, 0, vn);
                } catch (Throwable ignore2) {
                } finally {
                    if (vis != null) try { vis.close(); } catch (Throwable ignore2) {}
                }
            }
            // On a different or missing marker every file in the folder is deleted, including the
            // old marker, before the new marker is written, so no part from another release can be
            // reused.
            if (!currentVer.equals(oldVer)) {
                // 版本不同，删除全部旧分片并重新写入版本标记
                File[] oldFiles = partsDir.listFiles();
                if (oldFiles != null) {
                    for (File f : oldFiles) {
                        if (f.isFile()) f.delete();
                    }
                }
                writeFile(verFile, currentVer.getBytes());
            }
            long got = 0;
            for (int i = 0; i < info.chunks.size(); ++i) {
                UpgradeChunk ch = info.chunks.get(i);
                File part = new File(partsDir, ch.name);
                // Rejects a chunk name whose canonical path leaves the parts folder, such as one
                // containing "../".
                if (!isInsideDir(partsDir, part)) {
                    AppUtils.logInfo("upgrade chunk " + i + " invalid name");
                    return null;
                }
                // A part already on disk with the right length and MD5 is kept, so an interrupted
                // download resumes where it stopped.
                if (part.isFile() && part.length() == ch.size &&
                        ch.md5.equalsIgnoreCase(AppUtils.md5OfFile(part))) {
                    got += ch.size;
                    continue;
                }
                // A new chunk must match both its declared size and its MD5 before it is written
                // to disk.
                byte[] b = downloadWithBackup(ch.url, ch.urlBackup);
                if (b == null || b.length != ch.size) {
                    AppUtils.logInfo("upgrade chunk " + i + " size mismatch");
                    return null;
                }
                if (!ch.md5.equalsIgnoreCase(AppUtils.md5Hex(b))) {
                    AppUtils.logInfo("upgrade chunk " + i + " md5 mismatch");
                    return null;
                }
                if (!writeFile(part, b)) return null;
                got += ch.size;
            }
            // Checks that the bytes gathered add up to the APK size before the file is assembled.
            if (got != info.apkSize) {
                AppUtils.logInfo("upgrade assemble size " + got + " != " + info.apkSize);
                return null;
            }
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(apk, "rw");
                // Sets the file to the exact APK size, truncating any longer leftover update.apk.
                raf.setLength(info.apkSize);
                byte[] buf = new byte[32 * 1024];
                long off = 0;
                for (int i = 0; i < info.chunks.size(); ++i) {
                    UpgradeChunk ch = info.chunks.get(i);
                    File part = new File(partsDir, ch.name);
                    FileInputStream is = new FileInputStream(part);
                    // Each part is written at the running offset, so with sizes 400 and 600 the
                    // second part starts at byte 400.
                    raf.seek(off);
                    int n;
                    int copied = 0;
                    while ((n = is.read(buf)) > 0) {
                        raf.write(buf, 0, n);
                        copied += n;
                    }
                    is.close();
                    // A part that changed length on disk since it was checked aborts assembly.
                    if (copied != ch.size) {
                        return null;
                    }
                    off += ch.size;
                }
                // Flushes the joined file to storage before it is hashed by verifyApk.
                raf.getFD().sync();
            } catch (Throwable e) {
                AppUtils.logError("upgrade assemble", e);
                return null;
            } finally {
                if (raf != null) {
                    try { raf.close(); } catch (Throwable ignore) {
                    }
                }
            }
            // On failure verifyApk may already have deleted the APK; the parts folder is kept for
            // a later attempt.
            if (!verifyApk(apk, info)) {
                errOut[0] = 1;
                return null;
            }
            // The parts and their marker are removed only after the joined APK has passed
            // verification.
            if (partsDir.exists()) {
                File[] files = partsDir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; ++i) {
                        if (files[i].isFile()) files[i].delete();
                    }
                }
                partsDir.delete();
            }
            makeReadable(apk);
            return apk;
        }
        // A manifest without chunks falls back to downloading the whole APK in one request.
        byte[] apkData = downloadWithBackup(info.apkUrl, info.apkUrlBackup);
        if (apkData == null || apkData.length == 0) return null;
        if (!writeFile(apk, apkData)) return null;
        if (!verifyApk(apk, info)) {
            errOut[0] = 1;
            return null;
        }
        makeReadable(apk);
        return apk;
    }
    /**
     * True only when the version code is higher and there is something to download, either chunks
     * or a full APK URL.
     */
    public static boolean hasNewerVersion(UpgradeInfo info, long currentVersionCode) {
        if (info == null || info.versionCode <= currentVersionCode) return false;
        if (!info.chunks.isEmpty()) return true;
        return !TextUtils.isEmpty(info.apkUrl);
    }
    public static void makeReadable(File f) {
        if (f == null || !f.isFile()) return;
        try { f.setReadable(true, false); } catch (Throwable ignore) {}
        try { f.setWritable(true, false); } catch (Throwable ignore) {}
        try { f.setExecutable(false, false); } catch (Throwable ignore) {}
        try {
            // chmod 644 leaves the file writable by its owner and readable by everyone else.
            Runtime.getRuntime().exec(new String[]{"chmod", "644", f.getAbsolutePath()}).waitFor();
        } catch (Throwable ignore) {}
    }

    /**
     * The backup is tried only when the primary gives no data and differs from it; an empty result
     * is returned as null.
     */
    public static byte[] downloadWithBackup(String url, String backup) {
        byte[] b = downloadBytes(url);
        if (b != null && b.length > 0) return b;
        if (!TextUtils.isEmpty(backup) && !backup.equals(url)) return downloadBytes(backup);
        return null;
    }

    /**
     * Returns null for an empty URL, a failed fetch or an empty body, so callers need only check
     * for null or empty.
     */
    public static byte[] downloadBytes(String url) {
        if (TextUtils.isEmpty(url)) return null;
        FetchResult r = HttpClient.fetch(url);
        if (r.isSuccess()) {
            byte[] body = r.body;
            if (body != null && body.length != 0) {
                return body;
            }
        }
        return null;
    }

    public static boolean isValidMd5(String md5) {
        return md5 != null && md5Pattern.matcher(md5).matches();
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved before the check; any
     * error counts as outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The separator is appended so a sibling such as "upgrade-parts2/x" does not pass as
            // inside "upgrade-parts", and the folder itself does not pass either.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean verifyApk(File file, UpgradeInfo info) {
        if (!file.isFile() || file.length() <= 0) return false;
        // The size check applies only when the manifest gives a positive size.
        if (info.apkSize > 0 && file.length() != info.apkSize) {
            AppUtils.logInfo("upgrade apk size " + file.length() + " != " + info.apkSize);
            return false;
        }
        // Without a valid expected MD5 the file passes on its size alone.
        if (!isValidMd5(info.apkMd5)) return true;
        String md5 = AppUtils.md5OfFile(file);
        if (!info.apkMd5.equalsIgnoreCase(md5)) {
            AppUtils.logInfo("upgrade apk md5 " + md5 + " != " + info.apkMd5);
            // A file whose hash does not match is deleted so it cannot be reused from cache.
            file.delete();
            return false;
        }
        return true;
    }

    /**
     * Replaces any existing file with the given bytes; returns false on any exception, which may
     * leave a partly written file.
     */
    public static boolean writeFile(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignore2) {
                }
            }
        }
    }
}

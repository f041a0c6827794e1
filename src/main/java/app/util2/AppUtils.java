/*
 * Static helpers shared across the app, grouped around a few flows. Crash handling runs
 * handleUncaught → writeCrashLog, which appends a report with recent AppLog text to crash.log;
 * later uploadCrashes → uploadFile → appendLogs gzips, signs and POSTs each pending file, while a
 * success count in the ms_crash_up preferences stops uploads at 10. Screen scaling runs
 * ensureScreenSize → smallScale/largeScale → widthPx/heightPx, caching results in static fields
 * until resetScales or a new measurement zeroes them. The rest reads ms_cfg settings, picks
 * English or Chinese texts, handles URLs and membership levels, and builds dialogs tracked in
 * static fields.
 */
package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnotor.live.App;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.net.FetchResult;



import app.primitives.HexDigitTable;
import app.primitives.IntArrayView;
import app.net.Activation;
import app.net.HttpClient;
import app.net.QuietTask;

/**
 * Holds only static members and no instance state, so everything here is shared process-wide
 * through its static fields.
 */
public abstract class AppUtils {
    public static boolean ready;
    /**
     * The one confirm dialog tracked app-wide, set by createDialog and cleared by dismissDialog;
     * dialogOwner holds a WeakReference to the Activity that showed it, so tracking it does not
     * keep that Activity alive.
     */
    public static Dialog dialog;
    public static WeakReference dialogOwner;
    /**
     * Told about failures on threads that handleUncaught classifies as playback threads by name;
     * volatile because it is read on whichever thread crashed.
     */
    public static volatile PlayThreadCrashListener crashListener;
    /**
     * uptimeMillis of the last crash message handed to the main thread; handleUncaught lets at
     * most one through per 3000 ms.
     */
    public static volatile long lastToastTime;
    public static Boolean sidebar;
    public static volatile long lastTime;
    /**
     * Seconds added to the device clock when uploadFile builds its signed timestamp, so that time
     * can follow a server clock.
     */
    public static volatile long serverTimeOffset;
    /**
     * Cached screen size in pixels; zero means not measured yet, which is what ensureScreenSize
     * checks before asking the WindowManager.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Cached ratios from smallScale, largeScale and the smaller of the two; zero means not
     * computed, and ensureScreenSize or resetScales zero them so they are derived again from a new
     * size.
     */
    public static float scaleSmall;
    public static float scaleLarge;
    public static float dpScale;
    /**
     * Decides which side is divided by 720 and which by 1280 in smallScale and largeScale; nothing
     * in this class sets it.
     */
    public static boolean portrait;
    /**
     * Tried in order by parseHttpDate: the usual HTTP date form first, then a full-weekday form
     * with a two-digit year, then a ctime-like form.
     */
    public static final String[] dateFormats = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM dd HH:mm:ss yyyy"};

    // Packet duration from the TOC byte: frame count times the frame length of the config.
    public static long packetDurationUs(byte toc, byte countByte) {
        int tocValue = toc & 0xff;
        // The low two bits give the frame count: 0 means one frame, 1 and 2 mean two, and 3 means
        // the count sits in the low six bits of the next byte.
        int frameCode = toc & 3;
        int frames;
        if (frameCode != 0) {
            frames = 2;
            if (frameCode != 1 && frameCode != 2) {
                frames = countByte & 0x3f;
            }
        } else {
            frames = 1;
        }
        // The upper five bits are the config; its low two bits pick the frame length inside a
        // band.
        int config = tocValue >> 3;
        int sizeBits = config & 3;
        // Config 16 and above gives 2500 µs shifted by the size bits, 12 to 15 give 10000 or 20000
        // µs, and below 12 gives 10, 20, 40 or 60 ms. For toc 0xFC: frame code 0 gives one frame,
        // config 31 with size bits 3 gives 2500<<3 = 20000 µs.
        return (long) frames * (config >= 16 ? 2500 << sizeBits
                : config >= 12 ? 10000 << (config & 1) : sizeBits == 3 ? 60000 : 10000 << sizeBits);
    }

    /**
     * Sums element hash codes, with null counting as 0; that is the rule Set.hashCode follows, so
     * two equal sets give the same value whatever their iteration order. Overflow simply wraps.
     */
    public static int hashCodeOfSet(Set set) {
        int hash = 0;
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            hash += (element != null ? element.hashCode() : 0);
        }

        return hash;
    }

    /**
     * Keeps printable ASCII 32 to 126 and turns every other char into '_'; null gives "".
     * uploadFile passes header values through it, so a model name with a non-ASCII char gets an
     * underscore in that place.
     */
    public static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 32 || c >= 127) c = '_';
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Zeroing the size makes the next ensureScreenSize measure again, and zeroing the scales makes
     * smallScale, largeScale, widthPx and heightPx derive them anew.
     */
    public static void resetScales() {
        screenHeight = 0;
        screenWidth = 0;
        dpScale = 0.0f;
        scaleLarge = 0.0f;
        scaleSmall = 0.0f;
    }

    public static final boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
        // True only when the parser is on a start tag whose name equals name exactly; getName is
        // non-null there, so equals has a real string to work on.
        return parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(name);
    }

    public static String lenientFormat(String template, Object... args) {
        int argIndex = 0;
        // Every argument is first turned into text in place, so the caller's args array ends up
        // holding strings. Null becomes "null", and a toString that throws logs a warning and
        // becomes a marker with the class name, identity hash and exception class.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                arg = "null";
            } else {
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String objectName = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + objectName, e);
                    arg = "<" + objectName + " threw " + e.getClass().getName() + ">";
                }
            }

            args[i] = arg;
        }

        // The capacity allows about 16 chars per argument beyond the template length.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int start = 0;
        // Fills each "%s" from left to right with the next argument; a template with more
        // placeholders than arguments keeps the extra ones as literal "%s".
        for (; argIndex < args.length; argIndex++) {
            int placeholder = template.indexOf("%s", start);
            if (placeholder == -1) {
                break;
            }
            builder.append(template, start, placeholder);
            builder.append(args[argIndex]);
            start = placeholder + 2;
        }

        builder.append(template, start, template.length());
        // Arguments left once the placeholders run out are appended in brackets: ("a %s b", 1, 2)
        // gives "a 1 b [2]" and ("x", 1) gives "x [1]".
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex]);
            for (int i = argIndex + 1; i < args.length; i++) {
                builder.append(", ");
                builder.append(args[i]);
            }

            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Returns crash.log in the app's external files dir, or in the internal files dir when there
     * is no external one; null when the context is null or both dirs are null.
     */
    public static File crashLogFile(Context context) {
        File file = null;
        if (context == null) {
            return file;
        }

        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }

        if (dir != null) {
            file = new File(dir, "crash.log");
        }

        return file;
    }

    public static ArrayList toArrayList(Iterator iterator) {
        ArrayList list = new ArrayList();
        // getClass on the iterator throws NullPointerException for a null iterator before anything
        // is built.
        iterator.getClass();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }

        return list;
    }

    /**
     * Returns epoch seconds, or 0 for null, empty or text that none of the dateFormats match; 0 is
     * the only failure signal.
     */
    public static long parseHttpDate(final String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }

        String s = value.trim();

        for (String format : AppUtils.dateFormats) {
            // A new SimpleDateFormat for each pattern on each call, so no formatter instance is
            // shared between threads; the US locale gives English day and month names, and GMT is
            // the default zone.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));

            ParsePosition pos = new ParsePosition(0);
            Date date = parser.parse(s, pos);
            // A ParsePosition lets a pattern match a prefix without throwing, and any text after
            // the matched part is ignored. "Sun, 06 Nov 1994 08:49:37 GMT" matches the first
            // pattern and gives 784111777.
            if (date != null && pos.getIndex() > 0) {
                return date.getTime() / 1000L;
            }
        }

        return 0L;
    }

    /**
     * The result is cached after the first call. In portrait it is the short side over 720,
     * otherwise the long side over 1280; 2400x1080 with portrait false gives 2400/1280 = 1.875.
     */
    public static float smallScale(Context ctx) {
        if (AppUtils.scaleSmall != 0.0f) {
            return AppUtils.scaleSmall;
        }
        ensureScreenSize(ctx);
        if (AppUtils.portrait) {
            AppUtils.scaleSmall = Math.min((float) AppUtils.screenWidth, (float) AppUtils.screenHeight) / 720.0f;
            return AppUtils.scaleSmall;
        }
        AppUtils.scaleSmall = Math.max((float) AppUtils.screenWidth, (float) AppUtils.screenHeight) / 1280.0f;
        return AppUtils.scaleSmall;
    }

    /**
     * The counterpart of smallScale with the roles swapped: in portrait the long side over 1280,
     * otherwise the short side over 720. 2400x1080 with portrait false gives 1080/720 = 1.5, and
     * on 1920x1080 both scales come to 1.5.
     */
    public static float largeScale(Context ctx) {
        if (AppUtils.scaleLarge != 0.0f) {
            return AppUtils.scaleLarge;
        }
        ensureScreenSize(ctx);
        if (AppUtils.portrait) {
            AppUtils.scaleLarge = Math.max((float) AppUtils.screenWidth, (float) AppUtils.screenHeight) / 1280.0f;
            return AppUtils.scaleLarge;
        }
        AppUtils.scaleLarge = Math.min((float) AppUtils.screenWidth, (float) AppUtils.screenHeight) / 720.0f;
        return AppUtils.scaleLarge;
    }

    /**
     * Returns the last maxBytes bytes of the file, or the whole file when it is smaller; null for
     * a null, missing or empty file, a non-positive maxBytes, or any I/O error.
     */
    public static byte[] readTail(File file, int maxBytes) {
        if (file != null && file.isFile() && file.length() > 0L && maxBytes > 0) {
            try {
                long size = file.length();
                long limit = maxBytes;
                int bytesToRead = (int) Math.min(size, limit);
                // These are the bytes before the tail: a 100 KiB file with maxBytes 65536 skips
                // 36864 and reads 65536.
                long toSkip = size > limit ? size - limit : 0L;

                byte[] rawTail = new byte[bytesToRead];
                FileInputStream stream = new FileInputStream(file);
                try {
                    // skip may move less than asked, so it loops until done or until skip makes no
                    // progress.
                    while (toSkip > 0L) {
                        long skipped = stream.skip(toSkip);
                        if (skipped <= 0L) break;
                        toSkip -= skipped;
                    }

                    int totalRead = 0;
                    // read can also return fewer bytes than asked, so it loops; if the stream ends
                    // early, the result is trimmed to the bytes actually read.
                    while (totalRead < bytesToRead) {
                        int readCount = stream.read(rawTail, totalRead, bytesToRead - totalRead);
                        if (readCount <= 0) break;
                        totalRead += readCount;
                    }

                    if (totalRead == bytesToRead) {
                        return rawTail;
                    }
                    byte[] trimmed = new byte[totalRead];
                    System.arraycopy(rawTail, 0, trimmed, 0, totalRead);
                    return trimmed;
                } finally {
                    stream.close();
                }
            } catch (Throwable ignore) {
                return null;
            }
        }

        return null;
    }

    /**
     * Logs the crash to logcat and AppLog, then appends a text report to crash.log: a timestamp
     * line, app and device info, the label, the stack trace and the last 64 KiB of the app log.
     * Errors while reading the app log or writing the report are swallowed.
     */
    public static void writeCrashLog(final Context ctx, final String label, final Throwable throwable) {
        String header = "crash: " + label;

        Log.e("MsTv", header, throwable);
        AppLog.writeEntry("E", header);

        if (throwable != null) {
            AppLog.writeEntry("E", "  " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }

        final File logFile = crashLogFile(ctx);
        if (logFile == null) {
            return;
        }

        final StringWriter writer = new StringWriter();
        final PrintWriter stream = new PrintWriter(writer);

        final String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        stream.println("==== " + ts + " ====");

        String sb;
        // On API 21 and above every supported ABI is listed, separated by commas; older systems
        // only offer the single CPU_ABI.
        if (Build.VERSION.SDK_INT >= 21
                && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            final StringBuilder sb2 = new StringBuilder();
            int i = 0;
            while (i < Build.SUPPORTED_ABIS.length) {
                if (i > 0) {
                    sb2.append(',');
                }
                sb2.append(Build.SUPPORTED_ABIS[i]);
                ++i;
            }
            sb = sb2.toString();
        } else {
            sb = Build.CPU_ABI;
        }

        String info = "app: com.hd.zhibo v3.0.8 (308) release\n"
                + "device: " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "abi: " + sb;
        stream.println(info);
        stream.println("label: " + label);

        if (throwable != null) {
            throwable.printStackTrace(stream);
        }

        // This is called before AppLog.logFile is read, so whatever it writes out is part of the
        // tail copied below.
        AppLog.flushPending();

        File appLog;
        // The file reference is read while holding AppLog.lock.
        synchronized (AppLog.lock) {
            appLog = AppLog.logFile;
        }

        String logText = "";

        if (appLog != null && appLog.exists() && appLog.length() != 0) {
            try {
                long size = appLog.length();
                // Same tail logic as readTail, capped at 65536 bytes. The bytes are decoded as
                // UTF-8, so a tail that starts inside a multi-byte char begins with a replacement
                // char.
                int tail = (int) Math.min(size, 65536L);
                long left = (size > 65536L) ? size - 65536L : 0L;

                byte[] buf = new byte[tail];
                FileInputStream is = new FileInputStream(appLog);
                try {
                    while (left > 0L) {
                        long skipped = is.skip(left);
                        if (skipped <= 0L) {
                            break;
                        }
                        left -= skipped;
                    }

                    int got = 0;
                    while (got < tail) {
                        int read = is.read(buf, got, tail - got);
                        if (read <= 0) {
                            break;
                        }
                        got += read;
                    }

                    logText = new String(buf, 0, got, StandardCharsets.UTF_8);
                } finally {
                    is.close();
                }
            } catch (Throwable ignore) {
                logText = "";
            }
        }

        if (!logText.isEmpty()) {
            stream.println("==== recent app log ====");
            stream.print(logText);

            // Keeps the end marker on its own line when the log text has no final newline.
            if (!logText.endsWith("\n")) {
                stream.println();
            }

            stream.println("==== end app log ====");
        }

        stream.flush();

        try {
            // The file is dropped once it is over 131072 bytes, before this report is appended, so
            // it holds at most about that much plus the newest report.
            if (logFile.length() > 131072L) {
                logFile.delete();
            }

            final FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                fos.write(writer.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Saturates instead of wrapping: 3000000000L gives 2147483647 and -3000000000L gives
     * -2147483648.
     */
    public static int clampToInt(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (value < Integer.MIN_VALUE ? Integer.MIN_VALUE : ((int) value));
    }

    /**
     * The values are design units: left and right go through widthPx, top and bottom through
     * heightPx. A null view is ignored.
     */
    public static void setPaddingDp(final View view, final int l, final int t, final int r, final int bot) {
        if (view == null) {
            return;
        }
        final Context ctx = view.getContext();
        view.setPadding(AppUtils.widthPx(ctx, l), AppUtils.heightPx(ctx, t), AppUtils.widthPx(ctx, r), AppUtils.heightPx(ctx, bot));
    }

    /**
     * Only positive sizes are set, so 0 or the negative MATCH_PARENT and WRAP_CONTENT constants
     * leave that side as it was. Nothing happens without layout params, and setLayoutParams makes
     * the view take the new size.
     */
    public static void setSizeDp(final View view, final int width, final int height) {
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        final Context ctx = view.getContext();
        if (width > 0) {
            params.width = AppUtils.widthPx(ctx, width);
        }
        if (height > 0) {
            params.height = AppUtils.heightPx(ctx, height);
        }
        view.setLayoutParams(params);
    }

    public static void setTextSizeDp(final TextView tv, final int dps) {
        if (tv == null) {
            return;
        }
        // Pixels, because widthPx has already scaled the size.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) AppUtils.widthPx(tv.getContext(), dps));
    }

    // Mixes the bits of a hash code.
    public static int scrambleHash(int v) {
        // Multiplies by one constant, rotates left by 15, then multiplies by another; each product
        // is truncated to int, so the result matches wrapping 32-bit multiplication.
        return (int) (Integer.rotateLeft((int) (((long) v) * -862048943L), 15) * 461845907L);
    }

    /**
     * Returns the same String when it has no 'A' to 'Z'. Otherwise it copies once and, from the
     * first upper-case letter on, flips bit 5 (value 32) of each such letter, so "AbC" gives
     * "abc"; other chars, non-ASCII letters included, are kept.
     */
    public static String toLowerAscii(String text) {
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] chars = text.toCharArray();
                while (i < length) {
                    if (chars[i] >= 'A' && chars[i] <= 'Z') {
                        chars[i] = (char) (chars[i] ^ 32);
                    }

                    ++i;
                }

                return String.valueOf(chars);
            }
        }

        return text;
    }

    /**
     * Uploads pending crash files from the dir crashLogFile uses and stops once the per-install
     * success count in ms_crash_up reaches 10. crash.log goes up as kind "java" and files named
     * native-crash-* in the crash subdir as "native"; each is deleted only when uploadFile reports
     * success. The context must be non-null.
     */
    public static void uploadCrashes(Context context, String url, String secret) {
        String message;
        if (context.getSharedPreferences("ms_crash_up", Context.MODE_PRIVATE).getInt("ok_count", 0) >= 10) {
            message = "CrashReporter skip: already uploaded 10 times this install";
        } else {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }

            if (dir == null) {
                AppUtils.logInfo("CrashReporter skip: no files dir");
                return;
            }

            File crashLog = new File(dir, "crash.log");
            int pending;
            if (crashLog.exists() && crashLog.length() > 0L) {
                if (AppUtils.uploadFile(context, crashLog, "java", url, secret)) {
                    crashLog.delete();
                }
                // crash.log counts as pending even when its upload fails; the count only decides
                // whether the nothing-pending line is logged.
                pending = 1;
            } else {
                pending = 0;
            }

            // The cap is checked again after each upload, since a success raises the count and may
            // reach it.
            if (context.getSharedPreferences("ms_crash_up", Context.MODE_PRIVATE).getInt("ok_count", 0) >= 10) {
                return;
            }

            File[] files = new File(dir, "crash").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (context.getSharedPreferences("ms_crash_up", Context.MODE_PRIVATE).getInt("ok_count", 0) >= 10) {
                        AppUtils.logInfo("CrashReporter stop mid-scan: hit 10 uploads");
                        return;
                    }

                    if (file != null && file.isFile() && file.getName().startsWith("native-crash-")) {
                        ++pending;
                        if (AppUtils.uploadFile(context, file, "native", url, secret)) {
                            file.delete();
                        }
                    }
                }
            }

            // When something was found, no summary line is logged here.
            if (pending != 0) {
                return;
            }

            message = "CrashReporter nothing pending (need crash.log or native-crash-*)";
        }

        AppUtils.logInfo(message);
    }

    /**
     * Mirror of toLowerAscii: only 'a' to 'z' change, so "aB1" gives "AB1", and a string without
     * them comes back unchanged.
     */
    public static String toUpperAscii(String text) {
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z') {
                char[] chars = text.toCharArray();
                while (i < length) {
                    if (chars[i] >= 'a' && chars[i] <= 'z') {
                        chars[i] = (char) (chars[i] ^ 32);
                    }

                    ++i;
                }

                return String.valueOf(chars);
            }
        }

        return text;
    }

    /**
     * ThreadDeath is rethrown so a stopping thread is not turned into a crash report. The
     * application context is passed on, so the message task built in handleUncaught holds no
     * reference to a given Activity.
     */
    public static void reportCrash(Context context, String where, Throwable e) {
        if (e instanceof ThreadDeath) {
            throw (ThreadDeath) e;
        }
        Context ctx = context != null ? context.getApplicationContext() : null;
        AppUtils.handleUncaught(ctx, Thread.currentThread(), e, where);
    }

    /**
     * Accepts an optional '-' followed by chars whose table value is 0 to 9. It returns null for
     * empty text, a lone "-", any other char, or a value outside int range; null text throws
     * NullPointerException.
     */
    public static Integer parseIntOrNull(String text) {
        Objects.requireNonNull(text);
        Long parsed = null;
        if (!text.isEmpty()) {
            int index = text.charAt(0) == '-' ? 1 : 0;
            boolean negative = index == 1;
            if (index != text.length()) {
                char first = text.charAt(index++);
                int digit = first < '\u0080' ? HexDigitTable.DIGIT_VALUES[first] : -1;
                if (digit >= 0 && digit < 10) {
                    // The value is built up as a negative number, because the long range reaches
                    // one further below zero than above it. Each digit value d turns a into 10·a −
                    // d, so digits 1, 2, 3 give −1, −12, −123.
                    long accumulator = -digit;
                    long limit = Long.MIN_VALUE / 10;
                    boolean valid = true;
                    while (index < text.length()) {
                        char c = text.charAt(index++);
                        int next = c < '\u0080' ? HexDigitTable.DIGIT_VALUES[c] : -1;
                        // An accumulator below Long.MIN_VALUE / 10 means the next times-ten would
                        // overflow.
                        if (next < 0 || next >= 10 || accumulator < limit) {
                            valid = false;
                            break;
                        }

                        long multiplied = accumulator * 10;
                        // Rejects the step when multiplied − next would fall below Long.MIN_VALUE.
                        if (multiplied < next + Long.MIN_VALUE) {
                            valid = false;
                            break;
                        }

                        accumulator = multiplied - next;
                    }

                    if (valid) {
                        if (negative) {
                            parsed = accumulator;
                        } else if (accumulator != Long.MIN_VALUE) {
                            parsed = -accumulator;
                        }
                    }
                }
            }
        }

        // Only values that survive the long-to-int round trip are returned: "2147483648" parses as
        // a long but its intValue is −2147483648, so it gives null, while "-2147483648" fits.
        return parsed != null && parsed.longValue() == parsed.intValue() ? Integer.valueOf(parsed.intValue()) : null;
    }

    /**
     * Writes the crash report, decides from the thread's name whether it was a playback thread and
     * tells crashListener if so, then sends a short message to the main thread at most once per
     * 3000 ms. Each step catches its own Throwable, so one failing step does not stop the next.
     */
    public static void handleUncaught(Context context, Thread thread, Throwable error, String label) {
        String threadName = thread != null ? thread.getName() : "?";
        // A null label becomes "uncaught on thread <name>", with "?" when the thread is null.
        String message = label == null ? "uncaught on thread " + threadName : label;
        try {
            AppUtils.writeCrashLog(context, message, error);
        } catch (Throwable ignore) {
        }

        boolean playThread = false;
        if (thread != null) {
            String name = thread.getName();
            // Matching is by substring, except "Loader:", which must start the name; a thread
            // named e.g. "ExoPlayer:Playback" counts as playback.
            if (name != null && (name.contains("ExoPlayer") || name.contains("MediaCodec") || name.startsWith("Loader:")
                    || name.contains("Cronet") || name.contains("HttpSniff") || name.contains("HlsTsBridge")
                    || name.contains("Media3") || name.contains("AudioTrack") || name.contains("SimpleDecoder"))) {
                playThread = true;
            }
        }

        // The volatile field is copied once, so the null check and the call see the same listener.
        PlayThreadCrashListener listener = AppUtils.crashListener;
        if (playThread && listener != null) {
            try {
                listener.onPlayThreadCrash(error);
            } catch (Throwable ignore) {
            }
        }

        // The first text is used for playback threads and the second for all others.
        String toast = playThread ? "无法播放" : "出现异常，已记录";
        if (context != null && toast.length() != 0) {
            long now = SystemClock.uptimeMillis();
            // Uses uptimeMillis, which does not jump with wall-clock changes; a message within
            // 3000 ms of the last one is dropped.
            if (now - AppUtils.lastToastTime >= 3000L) {
                AppUtils.lastToastTime = now;
                Runnable task = new UpdateTask(context, toast, 0);
                try {
                    // On the main thread the task runs at once; on other threads it is posted to a
                    // main-looper Handler, because the UI may only be touched from the main
                    // thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        task.run();
                    } else {
                        new Handler(Looper.getMainLooper()).post(task);
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Signs and POSTs one crash file, gzip-compressed with the recent logs appended. Returns true
     * when the server accepted it or the file had nothing to send. Returns false when the cap of
     * 10 is reached, the device id is not 40 chars, signing fails, the reply is not a success, or
     * anything throws.
     */
    public static boolean uploadFile(Context context, File file, String kind, String url, String secret) {
        String responseText = "";
        if (context.getSharedPreferences("ms_crash_up", Context.MODE_PRIVATE).getInt("ok_count", 0) >= 10) {
            return false;
        }

        String deviceId = "";
        try {
            App app = App.instance;
            // The id is trimmed and lower-cased before its length is checked and before it goes
            // into the signature, the URL and the header.
            deviceId = app != null && app.deviceId != null ? app.deviceId.trim().toLowerCase() : "";
        } catch (Throwable ignore) {
        }

        if (deviceId == null || deviceId.length() != 40) {
            AppUtils.logInfo("CrashReporter skip: no device uuid yet");
            return false;
        }

        byte[] data = null;
        try {
            long length = file.length();
            if (length > 0L) {
                // Only the first 786432 bytes (768 KiB) are read; the rest of a larger file is not
                // sent.
                int size = (int) Math.min(length, 768 * 1024);
                byte[] buffer = new byte[size];
                FileInputStream stream = new FileInputStream(file);
                byte[] result;
                try {
                    int total = 0;
                    while (total < size) {
                        int read = stream.read(buffer, total, size - total);
                        if (read <= 0) {
                            break;
                        }

                        total += read;
                    }

                    if (total == size) {
                        result = buffer;
                    } else {
                        result = new byte[total];
                        System.arraycopy(buffer, 0, result, 0, total);
                    }
                } finally {
                    stream.close();
                }
                data = result;
            }
        } catch (Throwable ignore) {
        }

        try {
            // An empty or unreadable file yields true, so uploadCrashes deletes it as if it had
            // been sent.
            if (data == null || data.length == 0) {
                return true;
            }

            byte[] content = AppUtils.appendLogs(context, data);
            // The buffer starts at a quarter of the input, at least 64 bytes, and grows as needed.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, content.length / 4));
            OutputStream gzip = new GZIPOutputStream(buffer);
            try {
                gzip.write(content);
            } finally {
                // close writes the gzip trailer, so the bytes are taken only after it.
                gzip.close();
            }

            byte[] compressed = buffer.toByteArray();
            // Epoch seconds shifted by serverTimeOffset; the same value is signed and sent as t,
            // so both ends can work out the same hour window.
            long timestamp = System.currentTimeMillis() / 1000L + AppUtils.serverTimeOffset;
            String signature = "";
            try {
                // The key part is a 16-char window of the secret that moves every hour
                long hour = timestamp / 3600L;
                int span = secret.length() - 16;
                String keyPart;
                if (span <= 0) {
                    // A secret of 16 chars or fewer is used whole.
                    keyPart = secret;
                } else {
                    long range = span;
                    // The double modulo keeps the offset in 0..span−1, even for a negative hour. A
                    // 40-char secret gives span 24; hour 480005 gives offset 5, so chars 5 to 20
                    // are used.
                    int offset = (int) ((hour % range + range) % range);
                    keyPart = secret.substring(offset, offset + 16);
                }
                // The signature is the lowercase hex MD5 of device id, timestamp digits and key
                // part joined together; an exception here, such as a null secret, leaves it empty.
                signature = AppUtils.md5String(deviceId + timestamp + keyPart);
            } catch (Throwable ignore) {
            }

            if (signature.isEmpty()) {
                AppUtils.logInfo("CrashReporter skip: sign failed");
                return false;
            }

            StringBuilder requestUrl = new StringBuilder();
            requestUrl.append(url);
            // Parameters start with '&' when the url already has a query.
            requestUrl.append(url.indexOf('?') >= 0 ? "&" : "?");
            // uuid, sign and name are URL-encoded; kind is appended as given.
            requestUrl.append("uuid=");
            String encodedId = "";
            try {
                encodedId = URLEncoder.encode(deviceId, "UTF-8");
            } catch (Throwable ignore) {
            }

            requestUrl.append(encodedId);
            requestUrl.append("&t=");
            requestUrl.append(timestamp);
            requestUrl.append("&sign=");
            String encodedSignature = "";
            try {
                encodedSignature = URLEncoder.encode(signature, "UTF-8");
            } catch (Throwable ignore) {
            }

            requestUrl.append(encodedSignature);
            requestUrl.append("&kind=");
            requestUrl.append(kind);
            requestUrl.append("&name=");
            String fileName = file.getName();
            if (fileName == null) {
                fileName = "";
            }

            String encodedName = "";
            try {
                encodedName = URLEncoder.encode(fileName, "UTF-8");
            } catch (Throwable ignore) {
            }

            requestUrl.append(encodedName);
            String target = requestUrl.toString();

            // Eight headers stored as name/value pairs in sixteen slots; each value goes through
            // normalize, so it holds only printable ASCII.
            String[] headers = new String[16];
            headers[0] = "Content-Type";
            headers[1] = "application/gzip";
            headers[2] = "X-Kind";
            headers[3] = kind;
            headers[4] = "X-Model";
            headers[5] = AppUtils.normalize(Build.MANUFACTURER + " " + Build.MODEL);
            headers[6] = "X-Android";
            int sdk = Build.VERSION.SDK_INT;
            headers[7] = AppUtils.normalize("Android " + Build.VERSION.RELEASE + " (API " + sdk + ")");
            headers[8] = "X-Abi";
            String abi;
            if (sdk >= 21 && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                StringBuilder abis = new StringBuilder();
                for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
                    if (i > 0) {
                        abis.append(',');
                    }

                    abis.append(Build.SUPPORTED_ABIS[i]);
                }
                abi = abis.toString();
            } else {
                abi = Build.CPU_ABI;
            }

            headers[9] = AppUtils.normalize(abi);
            headers[10] = "X-App";
            headers[11] = AppUtils.normalize("com.hd.zhibo 3.0.8 (308)");
            headers[12] = "X-Channel";
            headers[13] = AppUtils.normalize("");
            headers[14] = "X-Uuid";
            headers[15] = AppUtils.normalize(deviceId);

            FetchResult result = HttpClient.request("POST", target, headers, compressed);
            int code = result.code;
            byte[] body = result.body;
            if (body != null) {
                // Decoded with the platform default charset.
                responseText = new String(body);
            }

            // Success needs a 2xx code and a body that isSuccessResponse accepts, so a 200 whose
            // JSON carries another code counts as a failure.
            boolean ok = code >= 200 && code < 300 && AppUtils.isSuccessResponse(responseText);
            // Newlines are flattened and the body is cut to 120 chars plus an ellipsis, to keep
            // the log line short.
            String flat = responseText.replace('\n', ' ').trim();
            if (flat.length() > 120) {
                flat = flat.substring(0, 120) + "\u2026";
            }

            AppUtils.logInfo("CrashReporter upload " + kind + " " + file.getName() + " -> " + code + " (" + content.length
                    + "b/" + compressed.length + "gz) body=" + flat);
            if (ok) {
                // Only successful uploads raise the counter that stops uploads at 10.
                AppUtils.incrementUploadCount(context);
            }

            return ok;
        } catch (Throwable e) {
            AppUtils.logError("CrashReporter upload failed " + file.getName(), e);
            return false;
        }
    }

    public static void replaceSpan(SpannableStringBuilder builder, Object span, int start, int end) {
        for (Object existing : builder.getSpans(start, end, span.getClass())) {
            // Only spans of the same class, with the same range and these flags, are removed
            // first, so repeated calls don't stack duplicates.
            if (builder.getSpanStart(existing) == start && builder.getSpanEnd(existing) == end
                    && builder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                builder.removeSpan(existing);
            }
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE means text inserted at either edge of the range is not covered
        // by the span.
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * No values gives the shared empty list; otherwise an IntArrayView over the whole array, from
     * 0 to its length.
     */
    public static List asIntList(int... values) {
        return values.length == 0 ? Collections.emptyList() : new IntArrayView(0, values.length, values);
    }

    /**
     * Judges a reply body by substrings after lower-casing. Empty means success; "code":200 or
     * "ok":true, with or without a space, means success; any other "code": means failure. So
     * {"code":404} gives false and {"msg":"x"} gives true. A null body throws.
     */
    public static boolean isSuccessResponse(String body) {
        if (body.isEmpty()) {
            return true;
        }

        String lower = body.toLowerCase();
        if (!lower.contains("\"code\":200") && !lower.contains("\"code\": 200") && !lower.contains("\"ok\":true")
                && !lower.contains("\"ok\": true")) {
            if (!lower.contains("\"code\":403") && !lower.contains("\"code\":400") && !lower.contains("\"code\":500")) {
                return !lower.contains("\"code\":");
            }

            return false;
        }

        return true;
    }

    /**
     * A read-modify-write of ok_count. apply stores to disk asynchronously, but the in-memory
     * value changes at once, so the next getInt sees it.
     */
    public static void incrementUploadCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ms_crash_up", Context.MODE_PRIVATE);
        int count = preferences.getInt("ok_count", 0) + 1;
        preferences.edit().putInt("ok_count", count).apply();
        AppUtils.logInfo("CrashReporter upload ok count=" + count + "/10");
    }

    /**
     * Checks only the first count entries and names the index of the first null; a count larger
     * than the array throws ArrayIndexOutOfBoundsException.
     */
    public static void checkNoNulls(int count, Object[] values) {
        for (int i = 0; i < count; ++i) {
            if (values[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
    }

    public static void checkNonNegativeLong(String name, long value) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }

    public static void checkNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
    }

    /**
     * Closes the tracked dialog unless owner is given and the dialog belongs to a different
     * Activity that is still reachable. A null owner closes it whoever showed it, and a cleared
     * weak reference counts as no owner. It is synchronized on the class, so two callers can't
     * dismiss and clear at once.
     */
    public static synchronized void dismissDialog(Activity owner) {
        if (AppUtils.dialog == null) {
            return;
        }

        Reference ownerRef = AppUtils.dialogOwner;
        Activity shown = null;
        if (ownerRef != null) {
            shown = (Activity) ownerRef.get();
        }

        if (owner != null && shown != null && shown != owner) {
            return;
        }

        try {
            // dismiss is wrapped in a catch; the fields are cleared either way.
            AppUtils.dialog.dismiss();
        } catch (Throwable ignore) {
        }

        AppUtils.dialog = null;
        AppUtils.dialogOwner = null;
    }

    /**
     * Appends the tail of the app log (64 KiB) and of play.log (48 KiB) to a crash report, each
     * between marker lines. A section is skipped when the report already contains its opening
     * marker, as writeCrashLog's reports do for the app log. The input comes back unchanged when
     * it is empty or on any error.
     */
    public static byte[] appendLogs(Context context, byte[] data) {
        if (data.length == 0) {
            return data;
        }

        AppLog.flushPending();

        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Throwable e) {
            return data;
        }

        boolean hasAppLog = text.contains("==== recent app log ====");
        boolean hasPlayLog = text.contains("==== play log ====");
        // Room for the input plus both tails: 64 + 48 = 112 KiB.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 112 * 1024);
        try {
            out.write(data);
            if (!hasAppLog) {
                File logFile;
                synchronized (AppLog.lock) {
                    logFile = AppLog.logFile;
                }

                byte[] tail = AppUtils.readTail(logFile, 64 * 1024);
                if (tail != null && tail.length > 0) {
                    out.write("\n==== recent app log ====\n".getBytes("UTF-8"));
                    out.write(tail);
                    out.write("\n==== end app log ====\n".getBytes("UTF-8"));
                }
            }

            if (!hasPlayLog) {
                // play.log is looked for in the same dir as crash.log. With no context or dir,
                // readTail gets null and returns null, so the section is skipped.
                File playLog = null;
                if (context != null) {
                    File dir = context.getExternalFilesDir(null);
                    if (dir == null) {
                        dir = context.getFilesDir();
                    }

                    if (dir != null) {
                        playLog = new File(dir, "play.log");
                    }
                }

                byte[] tail = AppUtils.readTail(playLog, 48 * 1024);
                if (tail != null && tail.length > 0) {
                    out.write("\n==== play log ====\n".getBytes("UTF-8"));
                    out.write(tail);
                    out.write("\n==== end play log ====\n".getBytes("UTF-8"));
                }
            }

            return out.toByteArray();
        } catch (Throwable ignore) {
        }

        return data;
    }

    /**
     * Measures the screen once: on API 30 and above from the maximum window bounds, before that
     * from the display's real size, and from the display metrics when either gives a side of zero
     * or less. A new measurement zeroes the three scale caches so they follow the new size.
     */
    public static void ensureScreenSize(Context context) {
        if (AppUtils.screenWidth != 0 && AppUtils.screenHeight != 0) {
            return;
        }

        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
            AppUtils.screenWidth = Math.abs(bounds.width());
            AppUtils.screenHeight = Math.abs(bounds.height());
        } else {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            AppUtils.screenWidth = size.x;
            AppUtils.screenHeight = size.y;
        }

        if (AppUtils.screenWidth <= 0 || AppUtils.screenHeight <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            AppUtils.screenWidth = metrics.widthPixels;
            AppUtils.screenHeight = metrics.heightPixels;
        }

        AppUtils.dpScale = 0;
        AppUtils.scaleLarge = 0;
        AppUtils.scaleSmall = 0;
    }

    public static boolean equalNullable(Object a, Object b) {
        // a == b also covers both being null; otherwise a's equals decides, so a non-null a with a
        // null b gives false.
        return a == b || a != null && a.equals(b);
    }

    /**
     * first must be non-null, because its length is taken before the identity check.
     */
    public static boolean equalsIgnoreCaseAscii(String first, String second) {
        int length = first.length();
        if (first == second) {
            return true;
        }
        if (length != second.length()) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            char a = first.charAt(i);
            char b = second.charAt(i);
            if (a != b) {
                // (c | 32) − 97 maps both 'A'..'Z' and 'a'..'z' to 0..25; any other char lands at
                // 26 or above, or wraps below zero to a large char. 'Q' and 'q' both give 16 and
                // match, while '[' (91) and '{' (123) differ only in bit 5 but give 26 and are
                // rejected.
                char offset = (char) ((a | 32) - 97);
                if (offset >= 26 || offset != (char) ((b | 32) - 97)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Follows the Set equality contract: same size, and this set contains every element of the
     * other. A NullPointerException or ClassCastException from containsAll, for example from a set
     * that rejects null lookups, is read as not equal.
     */
    public static boolean setEquals(Set set, Object other) {
        boolean equal = true;
        if (set == other) {
            return equal;
        }

        if (other instanceof Set) {
            Set otherSet = (Set) other;

            try {
                if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                    return equal;
                }

                return false;
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Converts design units to pixels for vertical sizes. When smallScale and largeScale are
     * within 0.15 of each other, the large one is used; otherwise their minimum, cached in
     * dpScale. 2400x1080 in landscape gives 1.875 and 1.5, so 100 becomes 150.
     */
    public static int heightPx(Context context, int value) {
        float scale = AppUtils.dpScale;
        if (scale == 0.0f) {
            scale = Math.min(AppUtils.smallScale(context), AppUtils.largeScale(context));
            AppUtils.dpScale = scale;
        }

        float factor = Math.abs(AppUtils.smallScale(context) - AppUtils.largeScale(context)) < 0.15f ? AppUtils.largeScale(context) : scale;
        return Math.round(factor * ((float) value));
    }

    /**
     * The horizontal counterpart of heightPx: close scales use smallScale, scales further apart
     * use the cached minimum. On 1920x1080 both scales are 1.5, so 48 becomes 72.
     */
    public static int widthPx(Context context, int value) {
        float scale = AppUtils.dpScale;
        if (scale == 0.0f) {
            scale = Math.min(AppUtils.smallScale(context), AppUtils.largeScale(context));
            AppUtils.dpScale = scale;
        }

        float factor = Math.abs(AppUtils.smallScale(context) - AppUtils.largeScale(context)) < 0.15f ? AppUtils.smallScale(context) : scale;
        return Math.round(factor * ((float) value));
    }

    /**
     * Reads the first four bytes as a big-endian int and ignores any after them; {1, 2, 3, 4}
     * gives 0x01020304 = 16909060. Byte 0 needs no mask, because shifting it by 24 drops its
     * sign-extended bits.
     */
    public static int readIntBigEndian(byte[] bytes) {
        boolean longEnough = bytes.length >= 4;
        int length = bytes.length;
        if (!longEnough) {
            // The message reads, for example, "array too small: 2 < 4".
            throw new IllegalArgumentException(AppUtils.lenientFormat("array too small: %s < %s", Integer.valueOf(length),
                    Integer.valueOf(4)));
        }

        return bytes[3] & 255 | (bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8);
    }

    /**
     * Returns the value of the first attribute whose name equals name exactly, or null when none
     * does.
     */
    public static String attributeValue(XmlPullParser parser, String name) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            if (parser.getAttributeName(i).equals(name)) {
                return parser.getAttributeValue(i);
            }
        }

        return null;
    }

    /**
     * A List answers directly through get(size − 1) and throws NoSuchElementException when empty.
     * Other collections are walked to the end; an empty one throws the same exception from its
     * iterator's first next.
     */
    public static Object lastElement(AbstractCollection collection) {
        if (collection instanceof List) {
            List list = (List) collection;
            if (list.isEmpty()) {
                throw new NoSuchElementException();
            }

            return list.get(list.size() - 1);
        }

        Iterator iterator = collection.iterator();
        Object element;
        do {
            element = iterator.next();
        }
        while (iterator.hasNext());

        return element;
    }

    // ===== Start-up, settings, language, device and URL helpers =====

    /** Set once the uncaught-exception handler is installed. */
    public static boolean installed;
    /** Set when the screen metrics must be measured again. */
    public static boolean stale;
    /** "en" or "zh-CN". */
    public static volatile String language = "zh-CN";
    /** Cache of the "hide_builtin" setting; null until read. */
    public static Boolean builtinHidden;
    /**
     * A cached thread pool created when the class loads and used by refreshDailyData; it starts a
     * new thread whenever no idle one is free.
     */
    public static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();
    public static volatile long zapStartMs;
    public static volatile long zapLastMs;
    public static volatile boolean zapActive;
    public static volatile int zapCount;

    /**
     * Each log helper writes to logcat under the tag MsTv and to AppLog with a one-letter level;
     * logError adds the stack trace text when t is non-null.
     */
    public static void logInfo(String msg) {
        Log.i("MsTv", msg);
        AppLog.writeEntry("I", msg);
    }

    public static void logWarn(String msg) {
        Log.w("MsTv", msg);
        AppLog.writeEntry("W", msg);
    }

    public static void logError(String msg, Throwable t) {
        Log.e("MsTv", msg, t);
        AppLog.writeEntry("E", msg + (t == null ? "" : ": " + Log.getStackTraceString(t)));
    }

    /**
     * Needs App.instance to be set, or it throws NullPointerException. prefs(ctx) opens the same
     * ms_cfg file through any given context.
     */
    public static SharedPreferences getPrefs() {
        return App.instance.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
    }

    // ----- language -----

    public static String getSavedLanguage(Context ctx) {
        return prefs(ctx).getString("lang", "");
    }

    public static void saveLanguage(Context ctx, String lang) {
        prefs(ctx).edit().putString("lang", lang).apply();
    }

    public static void applyLanguage(Context ctx, String lang) {
        // Anything but "en", an empty saved value included, selects Simplified Chinese. Both the
        // default Locale and the given context's resource configuration are updated.
        Locale locale = "en".equals(lang) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration(ctx.getResources().getConfiguration());
        config.setLocale(locale);
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }

    /** The texts live beside each call as an English and a Chinese pair; this picks the language. */
    public static void initI18n(Context ctx) {
        String saved = getSavedLanguage(ctx);
        // language is volatile, so a change here is seen by localize on other threads; only a
        // saved "en" gives English.
        language = "en".equals(saved) ? "en" : "zh-CN";
    }

    public static String localize(String key, String en, String zh) {
        // Returns en only when language is exactly "en", and zh otherwise.
        return "en".equals(language) ? en : zh;
    }

    public static String localizeFormat(String key, String en, String zh, Object... args) {
        // Formats with Locale.US, so numbers keep ASCII digits and a dot whichever language is
        // chosen.
        return String.format(Locale.US, localize(key, en, zh), args);
    }

    // ----- settings in ms_cfg -----

    /** 0 off, 1 hardware tunnel, 2 GL auto, 3 GL force. */
    public static int getDeintMode(Context ctx) {
        return prefs(ctx).getInt("deint_mode", 0);
    }

    public static boolean isZapInverted(Context ctx) {
        return prefs(ctx).getBoolean("zap_invert", false);
    }

    public static boolean isBuiltinHidden(Context ctx) {
        // Read from prefs only once; a later change to hide_builtin is seen only after
        // builtinHidden is set back to null.
        if (builtinHidden == null) builtinHidden = prefs(ctx).getBoolean("hide_builtin", false);
        return builtinHidden;
    }

    public static String getAspectRatio(Context ctx) {
        return prefs(ctx).getString("aspect", "16:9");
    }

    public static void setAspectRatio(Context ctx, String mode) {
        prefs(ctx).edit().putString("aspect", mode).apply();
    }

    /** "off", "auto" or a language code. */
    public static String getSubtitleMode(Context ctx) {
        return prefs(ctx).getString("subtitle_pref", "auto");
    }


    public static String readSplashUrl(Context ctx) {
        return prefs(ctx).getString("splash_url", "");
    }

    public static String getServerAddress(Context ctx) {
        return prefs(ctx).getString("server_host", "");
    }

    public static void saveServer(Context ctx, String host) {
        prefs(ctx).edit().putString("server_host", host).apply();
    }

    /** The config URL of the saved server: its own path, or /config.json on a bare host; "" without one. */
    public static String configBase(Context ctx) {
        String url = normalizeUrl(getServerAddress(ctx));
        if (url.isEmpty()) return "";
        String path = android.net.Uri.parse(url).getPath();
        return path == null || path.isEmpty() || "/".equals(path) ? url.replaceAll("/+$", "") + "/config.json" : url;
    }

    public static String today() {
        // Uses the device's default time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static boolean shouldRefreshDaily() {
        // True until refreshDailyData stores today's date.
        return !today().equals(getPrefs().getString("daily_refresh_day", ""));
    }

    public static void refreshDailyData() {
        // The day is stored before the task runs, so a task that fails is not retried until the
        // next day.
        getPrefs().edit().putString("daily_refresh_day", today()).apply();
        executor.execute(new QuietTask());
    }

    // ----- device -----

    public static String readSysFile(String path) {
        try {
            // The whole file is read and trimmed; any failure, such as a missing file or no
            // permission, gives "".
            byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
            return new String(data, StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /** The interface's MAC from sysfs, lower case, or "" when missing or not a real address. */
    public static String getInterfaceAddress(String ifname) {
        // For ifname "wlan0" it reads /sys/class/net/wlan0/address.
        String mac = readSysFile("/sys/class/net/" + ifname + "/address").toLowerCase(Locale.US);
        return isValidMac(mac) ? mac : "";
    }

    /**
     * Writes each byte as two lowercase hex digits, separated by colons; six bytes give the
     * aa:bb:cc:dd:ee:ff form, and an empty array gives "".
     */
    public static String macToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** Rejects empty, all-zero, broadcast and the fixed 02:00:00:00:00:00 that Android hands out. */
    public static boolean isValidMac(String mac) {
        // The pattern ignores case and the text is lower-cased before the three comparisons, so
        // upper-case forms of those values are rejected too.
        if (mac == null || !mac.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) return false;
        String m = mac.toLowerCase(Locale.US);
        return !m.equals("00:00:00:00:00:00") && !m.equals("ff:ff:ff:ff:ff:ff") && !m.equals("02:00:00:00:00:00");
    }

    public static String getHardwareId(Context ctx) {
        // Secure.ANDROID_ID, with "" in place of null.
        String id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceHwInfo(Context ctx) {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.HARDWARE + "|" + Build.VERSION.SDK_INT;
    }

    public static String deviceId(Context ctx) {
        return App.instance != null ? App.instance.deviceId : "";
    }

    public static boolean isTv(Context ctx) {
        android.app.UiModeManager ui = (android.app.UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // Counts as a TV when the UI mode says television or the system has the leanback feature.
        return ui != null && ui.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || ctx.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    public static boolean hasTouchScreen(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
    }

    public static boolean isPhone(Context ctx) {
        // A phone here is any touch device that isTv does not treat as a TV, tablets included.
        return !isTv(ctx) && hasTouchScreen(ctx);
    }

    public static boolean supportsGestures(Context ctx) {
        return hasTouchScreen(ctx);
    }

    public static boolean allowPhoneAutoZap(Context ctx) {
        return prefs(ctx).getBoolean("phone_auto_zap", false);
    }

    // ----- start-up hooks -----

    /** Starts the app after boot when "launch on boot" (app_start) is on. */
    public static void onBoot(Context ctx) {
        // Does nothing unless app_start is on. FLAG_ACTIVITY_NEW_TASK is required when an Activity
        // is started from a non-Activity context.
        if (!prefs(ctx).getBoolean("app_start", false)) return;
        android.content.Intent intent = new android.content.Intent(ctx, com.galnotor.live.ui.SplashActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void onConnectivityChanged(App app) {
        logInfo("network changed");
    }

    public static void onNativeReady(App app) {
        logInfo("native ready uuid=" + app.deviceId);
        Activation.startActivation();
    }

    public static void refreshState() {
        logInfo("daily state refresh");
    }

    // ----- data, URLs, files -----

    public static String readAsset(Context ctx, String path) {
        // Reads the whole asset into memory as UTF-8. try-with-resources closes the stream, and
        // any failure, a missing asset included, gives "".
        try (java.io.InputStream in = ctx.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Replaces the file's content rather than appending. The stream is closed even when write
     * throws, and the IOException reaches the caller.
     */
    public static void writeBytes(File file, byte[] data) throws java.io.IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static org.json.JSONObject parseJson(String text) {
        try {
            // Null text and malformed JSON both give null, so callers can't tell them apart.
            return text == null ? null : new org.json.JSONObject(text);
        } catch (Throwable t) {
            return null;
        }
    }

    /** GETs a JSON object; the HTTP status goes into state.count. Null on any failure. */
    public static org.json.JSONObject fetchConfig(String url, app.cache.StoreState state) {
        FetchResult r = HttpClient.fetch(url);
        // state is written before the check, so the caller sees the status even when parsing
        // fails. The result is null unless isSuccess holds and the body decodes to a JSON object.
        state.count = r.code;
        return r.isSuccess() ? parseJson(decodeText(r.body)) : null;
    }

    /** Text of a list or page: UTF-8 (BOM dropped), or GBK when it is not valid UTF-8. */
    public static String decodeText(byte[] data) {
        if (data == null) return "";
        // Skips a leading UTF-8 BOM (EF BB BF). The strict decoder throws on malformed input
        // instead of substituting, which triggers the GBK fallback; that fallback decodes the
        // whole array, BOM bytes included.
        int off = data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf ? 3 : 0;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data, off, data.length - off)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return new String(data, java.nio.charset.Charset.forName("GBK"));
        }
    }

    /** "http(s)://host[:port][/path]" from what was typed; "" when it is no usable URL. */
    public static String normalizeUrl(String text) {
        String url = text == null ? "" : text.trim();
        if (url.isEmpty()) return "";
        if (!url.contains("://")) url = "http://" + url;
        android.net.Uri uri = android.net.Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !host.matches("[A-Za-z0-9.\\-]+") || host.startsWith(".") || host.endsWith(".")
                || url.contains(" ")) return "";
        return url;
    }

    public static String withLangParam(String url, String key, String value) {
        if (url == null || url.isEmpty()) return "";
        // The parameter goes after any existing query and before any #fragment: "a/b?x=1#top" with
        // lang=en becomes "a/b?x=1&lang=en#top". An existing parameter with the same name is left
        // in place.
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String base = hash < 0 ? url : url.substring(0, hash);
        return base + (base.contains("?") ? "&" : "?") + key + "=" + android.net.Uri.encode(value) + fragment;
    }

    public static String originOf(String url) {
        android.net.Uri uri = android.net.Uri.parse(url == null ? "" : url);
        if (uri.getScheme() == null || uri.getHost() == null) return "";
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    /** The JSON twin of a .gz catalog URL: the same path ending in .json. */
    public static String jsonUrlFor(String listUrl) {
        int q = listUrl.indexOf('?');
        String path = q < 0 ? listUrl : listUrl.substring(0, q);
        String query = q < 0 ? "" : listUrl.substring(q);
        return (path.endsWith(".gz") ? path.substring(0, path.length() - 3) : path).replaceAll("\\.db$", "") + ".json" + query;
    }

    /** The lines of a channel, kept in one text field separated by '#'. */
    public static ArrayList parseUrls(String text) {
        ArrayList urls = new ArrayList();
        if (text == null) return urls;
        // Splits on '#' and newlines, trims each part and drops empty ones, so "a", "#", a
        // newline, "#", "b " gives [a, b].
        for (String part : text.split("[#\\n]")) {
            String url = part.trim();
            if (!url.isEmpty()) urls.add(url);
        }
        return urls;
    }

    /**
     * Joins the items with '#', the separator parseUrls splits on; an empty list gives "".
     */
    public static String joinUrls(List urls) {
        StringBuilder sb = new StringBuilder();
        for (Object url : urls) {
            if (sb.length() > 0) sb.append('#');
            sb.append(url);
        }
        return sb.toString();
    }

    public static boolean containsUrl(String url, List urls) {
        // Exact equals match; a null list gives false.
        return urls != null && urls.contains(url);
    }

    public static String md5Hex(byte[] data) {
        try {
            // Lowercase hex, two digits per digest byte, 32 chars in all; "" if MD5 is not
            // available.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String md5String(String text) {
        // Hashes the UTF-8 bytes of the text; uploadFile signs with this.
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5OfFile(File file) {
        try {
            // Reads the whole file into memory; "" on any read failure.
            return md5Hex(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (Throwable t) {
            return "";
        }
    }

    public static int getColor(Context ctx, int resId) {
        // Resolves the color against the context's theme, which matters for color resources that
        // depend on the theme.
        return ctx.getResources().getColor(resId, ctx.getTheme());
    }

    // ===== Account, access and the player's labels =====

    public static boolean isLoggedIn() {
        // Logged in means the account text parses as a JSON object.
        return getUserInfo() != null;
    }

    /** The signed-in account as the sign-in service gives it: email, level, vip_expire, svip_expire, token. */
    public static org.json.JSONObject getUserInfo() {
        String account = com.galnotor.live.pcdn.Pcdn.account();
        // Null when the account text is null, empty or not a JSON object.
        return account == null || account.isEmpty() ? null : parseJson(account);
    }

    public static String memberToken() {
        org.json.JSONObject user = getUserInfo();
        // "" when not logged in or when the account has no token.
        return user == null ? "" : user.optString("token", "");
    }

    public static void clearAccount() {
        com.galnotor.live.pcdn.Pcdn.accountLogout();
    }

    /** 0 normal, 1 VIP, 2 SVIP; a paid level counts only until its expiry (epoch seconds). */
    public static int memberLevel() {
        org.json.JSONObject user = getUserInfo();
        if (user == null) return 0;
        // Expiry fields are compared as epoch seconds against this value.
        long now = System.currentTimeMillis() / 1000L;
        String level = user.optString("level", "normal");
        if ("svip".equalsIgnoreCase(level) && user.optLong("svip_expire", 0L) > now) return 2;
        // An svip account whose svip_expire has passed still counts as VIP while either expiry
        // lies ahead. Level svip with svip_expire past and vip_expire in the future gives 1; with
        // both past it gives 0.
        if (("vip".equalsIgnoreCase(level) || "svip".equalsIgnoreCase(level))
                && Math.max(user.optLong("vip_expire", 0L), user.optLong("svip_expire", 0L)) > now) return 1;
        return 0;
    }

    /** The membership gate: a channel above the account's level does not play, and says why. */
    public static boolean canPlay(Activity activity, app.config.Channel channel) {
        // A null channel, or one whose level is at or below memberLevel, plays. Otherwise level 2
        // or above asks for SVIP and level 1 for VIP.
        if (channel == null || channel.level <= memberLevel()) return true;
        ToastUtil.showToast(activity, channel.level >= 2
                ? localize("access.svip", "This channel needs SVIP membership", "该频道需要 SVIP 会员")
                : localize("access.vip", "This channel needs VIP membership", "该频道需要 VIP 会员"));
        return false;
    }

    /** Closes the player screen, if one is open. */
    public static void closePlayer() {
        Object player = app.httpd.RemoteSession.player;
        // The instanceof check also covers a null player.
        if (player instanceof Activity) ((Activity) player).finish();
    }

    public static boolean isAlive(Activity activity) {
        // Used before building dialogs, so none is attached to a finishing or destroyed Activity.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static String channelName(app.config.Channel channel) {
        // Uses the English name only when the language is en and that name is non-empty;
        // englishName must not be null.
        return "en".equals(language) && !channel.englishName.isEmpty() ? channel.englishName : channel.name;
    }

    public static String categoryLabel(app.config.ChannelCategory category) {
        return "en".equals(language) && !category.englishName.isEmpty() ? category.englishName : category.categoryName;
    }

    /** A stream line without its "$tag" and stray whitespace. */
    public static String cleanUrl(String url) {
        if (url == null) return "";
        // Removes carriage returns, cuts at the first '$' and trims: "live.m3u8$HD" followed by a
        // carriage return gives "live.m3u8".
        String line = url.replace("\r", "").trim();
        int dollar = line.indexOf('$');
        return (dollar >= 0 ? line.substring(0, dollar) : line).trim();
    }

    /** Short form of a URL for the screen: host and last path segment. */
    public static String displayUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(cleanUrl(url));
        String host = uri.getHost();
        if (host == null) return cleanUrl(url);
        String last = uri.getLastPathSegment();
        return host + (last == null ? "" : "/…/" + last);
    }

    public static void checkElementIndex(int index, int size) {
        // Valid indexes run from 0 to size − 1.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + " size " + size);
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        // start and end may equal size, and an empty range with start == end is allowed.
        if (start < 0 || end < start || end > size) throw new IndexOutOfBoundsException(start + ".." + end + " size " + size);
    }

    // ===== Dialogs =====

    /** The settings panel in the player, and the panel it holds. */
    public static Dialog currentDialog;
    /**
     * Set together with currentDialog in openSettings.
     */
    public static app.listeners.MainPanel gridPanel;
    /** The "no channels" dialog with the LAN QR. */
    public static Dialog infoDialog;
    public static Dialog noticeDialog;

    public static boolean isDialogShowing() {
        // The field is read once into a local, so the null check and isShowing see the same
        // dialog.
        Dialog d = dialog;
        return d != null && d.isShowing();
    }

    public static boolean isMenuShowing() {
        Dialog d = currentDialog;
        return d != null && d.isShowing();
    }

    /** Track choices are applied by the player itself; an open settings panel shows them again. */
    public static void applyTrackSelection() {
        app.listeners.MainPanel panel = gridPanel;
        if (panel != null && panel.isShowing()) panel.updateTrackLabels();
    }

    public static void dismissMenu() {
        Dialog d = currentDialog;
        // currentDialog itself is not cleared here.
        if (d != null) d.dismiss();
    }

    public static void styleDialog(Dialog d) {
        android.view.Window w = d.getWindow();
        if (w == null) return;
        // A transparent window background lets the layout's own panel shape show; the window wraps
        // its content and dims what is behind it by 0.6.
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setDimAmount(0.6f);
    }

    /** The panel gets the given width, but never more than the screen less 48. */
    public static void setPanelWidth(Dialog d, int panelId, int dp) {
        // On 1920x1080 both scales are 1.5, so 640 gives 960 px, well under 1920 − 72. On a narrow
        // screen the screen width less 48 units wins. Nothing happens when the panel or its layout
        // params are missing.
        View panel = d.findViewById(panelId);
        if (panel == null || panel.getLayoutParams() == null) return;
        ensureScreenSize(d.getContext());
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        lp.width = Math.min(widthPx(d.getContext(), dp), screenWidth - widthPx(d.getContext(), 48));
        panel.setLayoutParams(lp);
    }

    /** Caps the scrolling part at a share of the screen, leaving room for the footer. */
    public static void fitPanel(Dialog d, int scrollId, int footerId, float ratio) {
        View scroll = d.findViewById(scrollId);
        // post runs the adjuster on a later main-thread turn, after the current layout pass;
        // nothing happens without the scroll view.
        if (scroll != null) scroll.post(new app.listeners.ScrollHeightAdjuster(scroll, ratio, d.findViewById(footerId)));
    }

    /** Scales a dialog's texts and padding to the screen. */
    public static void bindDialogViews(Activity activity, View root, android.widget.ImageView icon, TextView title, TextView body, TextView footer) {
        // Padding and text sizes are design units scaled by widthPx and heightPx. The helpers skip
        // null views; the icon is sized only when present.
        setPaddingDp(root, 24, 20, 24, 20);
        setTextSizeDp(title, 22);
        setTextSizeDp(body, 16);
        setTextSizeDp(footer, 14);
        if (icon != null) setSizeDp(icon, 64, 64);
    }

    /** A title, a scrolling text and up to two buttons; the dialog is shown and kept as the app's dialog. */
    public static Dialog createDialog(Activity activity, String title, String body, String positive, app.listeners.Task onPositive,
                                      String negative, app.listeners.Task onNegative, boolean cancelable) {
        // Returns null without a live Activity.
        if (!isAlive(activity)) return null;
        Dialog d = new Dialog(activity, com.hd.zhibo.R.style.ModalTheme);
        d.setContentView(com.hd.zhibo.R.layout.dialog_confirm);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(false);
        styleDialog(d);
        setPanelWidth(d, com.hd.zhibo.R.id.confirm_panel, 640);
        TextView titleView = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_title);
        TextView bodyView = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_body);
        TextView yes = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_positive);
        TextView no = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_negative);
        titleView.setText(title);
        bodyView.setText(body);
        yes.setText(positive);
        yes.setOnClickListener(new app.listeners.DismissClickListener(d, onPositive, 0));
        // A null negative label hides the second button.
        if (negative == null) {
            no.setVisibility(View.GONE);
        } else {
            no.setText(negative);
            no.setOnClickListener(new app.listeners.DismissClickListener(d, onNegative, 1));
        }
        d.setOnKeyListener(new app.listeners.DismissOnBackListener(cancelable, d, onNegative));
        d.setOnShowListener(new app.listeners.RunOnShowListener(new app.listeners.UiUpdateTask(yes, d, 10)));
        d.setOnDismissListener(new app.listeners.DialogDismissListener(d, false, activity, 0));
        // Any earlier tracked dialog is closed first, whichever Activity owns it, before this one
        // becomes dialog with a weak reference to its Activity.
        dismissDialog(null);
        dialog = d;
        dialogOwner = new WeakReference<>(activity);
        d.show();
        // fitPanel is called after show, so the adjuster it posts works on a window that is
        // already showing.
        fitPanel(d, com.hd.zhibo.R.id.confirm_scroll, com.hd.zhibo.R.id.confirm_footer, 0.6f);
        View root = d.findViewById(com.hd.zhibo.R.id.confirm_panel);
        root.post(new app.listeners.ShowIfCurrentRunnable(d, activity, root, null, titleView, bodyView, null));
        return d;
    }

    /** Rows for the items into a list; the checked row is marked; returns the row to focus first. */
    public static TextView buildChoiceList(Activity activity, android.widget.LinearLayout list, CharSequence[] items, int checked,
                                           boolean[] enabled, app.listeners.TrackSelectListener listener) {
        // Clears the list and builds one row per item. enabled may be null, meaning all rows are
        // enabled; otherwise it needs at least as many entries as items.
        if (list == null) return null;
        list.removeAllViews();
        TextView first = null;
        for (int i = 0; i < items.length; i++) {
            TextView row = (TextView) android.view.LayoutInflater.from(activity).inflate(com.hd.zhibo.R.layout.item_choice, list, false);
            row.setText(items[i]);
            boolean on = enabled == null || enabled[i];
            row.setEnabled(on);
            row.setFocusable(on);
            row.setSelected(i == checked);
            if (on) row.setOnClickListener(new app.listeners.OptionClickListener(list, i, listener));
            list.addView(row);
            // The row to focus is the first enabled row, replaced by the checked row when that row
            // is enabled. With 3 items, checked 2 and enabled {false, true, true} it is row 2;
            // with checked 0 it stays at row 1. Null when no row is enabled.
            if (on && (first == null || i == checked)) first = row;
        }
        return first;
    }

    public static View lastFocusable(ViewGroup group) {
        if (group == null) return null;
        // Walks the direct children from the last one back. A focusable child without an id gets a
        // generated one, so it can be referred to by id.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.isFocusable()) {
                if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
                return child;
            }
        }
        return null;
    }

    /** A list to pick one item from; a pick closes the dialog and tells the callback its index. */
    public static Dialog showChoiceDialog(Activity activity, String title, CharSequence[] items, int checked, app.listeners.IntCallback callback) {
        if (!isAlive(activity)) return null;
        Dialog d = new Dialog(activity, com.hd.zhibo.R.style.ModalTheme);
        d.setContentView(com.hd.zhibo.R.layout.dialog_choice);
        d.setCancelable(true);
        styleDialog(d);
        setPanelWidth(d, com.hd.zhibo.R.id.choice_panel, 480);
        ((TextView) d.findViewById(com.hd.zhibo.R.id.choice_title)).setText(title);
        android.widget.LinearLayout list = (android.widget.LinearLayout) d.findViewById(com.hd.zhibo.R.id.choice_list);
        TextView focus = null;
        for (int i = 0; i < items.length; i++) {
            TextView row = (TextView) android.view.LayoutInflater.from(activity).inflate(com.hd.zhibo.R.layout.item_choice, list, false);
            row.setText(items[i]);
            row.setSelected(i == checked);
            row.setOnClickListener(new app.listeners.OptionClickListener(d, callback, i));
            list.addView(row);
            // Focus starts at the first row and moves to the checked one; checked -1 leaves it on
            // the first.
            if (focus == null || i == checked) focus = row;
        }
        d.setOnKeyListener(new app.listeners.BackKeyListener(d, 0));
        d.show();
        // The title view is passed as the footer.
        fitPanel(d, com.hd.zhibo.R.id.choice_scroll, com.hd.zhibo.R.id.choice_title, 0.6f);
        if (focus != null) focus.requestFocus();
        return d;
    }

    /** Folders and channel-list files (txt, m3u, m3u8) under dir, parent first; a pick goes on through the holder. */
    public static void showFilePicker(Activity activity, File dir, app.dialogs.DialogHolder holder) {
        // files and names grow together, so index i in the dialog maps to files.get(i) in the
        // listener.
        ArrayList files = new ArrayList();
        ArrayList<CharSequence> names = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null) {
            files.add(parent);
            names.add("..");
        }
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorted in File order, which compares path names.
            Arrays.sort(list);
            for (File f : list) {
                String n = f.getName().toLowerCase(Locale.US);
                // Extensions are matched after lower-casing, so LIST.M3U counts too; directories
                // are shown with a trailing '/'.
                if (f.isDirectory() || n.endsWith(".txt") || n.endsWith(".m3u") || n.endsWith(".m3u8")) {
                    files.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        showChoiceDialog(activity, dir.getAbsolutePath(), names.toArray(new CharSequence[0]), -1,
                new app.listeners.FileItemClickListener(files, activity, holder));
    }

    /** The settings panel over the given screen, opened on a tab ("account", "custom" or settings). */
    public static void openSettings(Activity activity, String tab) {
        if (!isAlive(activity)) return;
        // Closes an open settings panel first, so only one is current.
        dismissMenu();
        Dialog d = new Dialog(activity, com.hd.zhibo.R.style.ModalTheme);
        d.setContentView(com.hd.zhibo.R.layout.activity_settings);
        styleDialog(d);
        // A one-element array shared by the import task and the dismiss listener, as a mutable
        // flag both can see.
        boolean[] flags = new boolean[1];
        app.listeners.MainPanel panel = new app.listeners.MainPanel(activity, d.findViewById(com.hd.zhibo.R.id.settings_root), tab,
                new app.listeners.ImportResultTask(d, flags), d);
        d.setOnKeyListener(new app.listeners.DialogKeyListener(panel));
        d.setOnDismissListener(new app.listeners.SettingsDismissListener(d, panel, activity, flags));
        // Stored before show, so isMenuShowing and applyTrackSelection find this panel.
        currentDialog = d;
        gridPanel = panel;
        d.show();
        // Posted on the decor view, so the update runs on a later main-thread turn after show.
        d.getWindow().getDecorView().post(new app.listeners.UiUpdateTask(panel, d, 7));
    }

    /** Touch devices: the menu is the settings panel. */
    public static void showPhoneMenu(Activity activity) {
        openSettings(activity, "settings");
    }

    /** No channels yet: where to set a server, and the LAN page's QR to send a list from a phone. */
    public static void showFallback(Activity activity) {
        // Skips when the Activity is gone or the fallback dialog is already showing.
        if (!isAlive(activity) || (infoDialog != null && infoDialog.isShowing())) return;
        Dialog d = new Dialog(activity, com.hd.zhibo.R.style.ModalTheme);
        d.setContentView(com.hd.zhibo.R.layout.dialog_confirm);
        styleDialog(d);
        setPanelWidth(d, com.hd.zhibo.R.id.confirm_panel, 640);
        ((TextView) d.findViewById(com.hd.zhibo.R.id.confirm_title)).setText(
                localize("emptyHome.title", "No channels yet", "还没有频道"));
        TextView body = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_body);
        // The body starts with a waiting text; the body and image views are handed to the thread
        // started below.
        body.setText(localize("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
        android.widget.ImageView qr = (android.widget.ImageView) d.findViewById(com.hd.zhibo.R.id.confirm_image);
        TextView setServer = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_positive);
        setServer.setText(localize("emptyHome.setServer", "Set server", "去设置"));
        setServer.setOnClickListener(new app.listeners.DialogActionListener(d, activity, 1));
        TextView settings = (TextView) d.findViewById(com.hd.zhibo.R.id.confirm_negative);
        settings.setText(localize("emptyHome.settings", "Settings", "去填写"));
        settings.setOnClickListener(new app.listeners.DialogActionListener(d, activity, 0));
        d.setOnKeyListener(new app.listeners.BackKeyListener(d, 0));
        infoDialog = d;
        d.show();
        setServer.requestFocus();
        // The QR work runs on its own named thread, off the main thread.
        new Thread(new app.listeners.ImageLoadTask2(activity, d, body, qr, 0), "ms-lan-qr").start();
    }
}

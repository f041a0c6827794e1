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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnotor.live.App;

import media.BitReader;
import media.ByteReader;
import media.MediaLog;
import media.PsshData;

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

import fetch.FetchResult;

import collect.NumberCollection;
import collect.CombinedSet;
import collect.FilteredSet;
import collect.FilteredSortedSet;
import collect.ValueSet;
import collect.ValueList;
import collect.ValueListIterator;

import extractor.TrackOutput;

import app.primitives.HexDigitTable;
import app.primitives.IntArrayView;
import common.CommonUtils;
import common.LogUtils;
import http.HttpClient;
import version.VersionUtil;
import predicates.Matcher;
import predicates.CompositeMatcher;
import rules.ElementRule;

public abstract class AppUtils {
    public static boolean ready;
    public static Dialog dialog;
    /**
     * Held weakly so the activity showing the dialog can be collected. dismissDialog treats a
     * cleared reference as no owner.
     */
    public static WeakReference dialogOwner;
    public static volatile CrashListener crashListener;
    public static volatile long lastToastTime;
    public static Boolean sidebar;
    public static volatile long lastTime;
    /**
     * Added to local epoch seconds when uploads are signed.
     */
    public static volatile long serverTimeOffset;
    public static int screenWidth;
    public static int screenHeight;
    public static float scaleSmall;
    public static float scaleLarge;
    public static float dpScale;
    public static boolean portrait;
    /**
     * Order matters: parseHttpDate returns the first format that matches.
     */
    public static final String[] dateFormats = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM dd HH:mm:ss yyyy"};

    // Packet duration from the TOC byte: frame count times the frame length of the config.
    public static long packetDurationUs(byte toc, byte countByte) {
        int tocValue = toc & 0xff;
        int frameCode = toc & 3;
        int frames;
        // Frame code 0 is one frame, 1 and 2 are two frames, and 3 takes the count from the low 6
        // bits of the second byte.
        if (frameCode != 0) {
            frames = 2;
            if (frameCode != 1 && frameCode != 2) {
                frames = countByte & 0x3f;
            }
        } else {
            frames = 1;
        }
        int config = tocValue >> 3;
        int sizeBits = config & 3;
        // Frame length in microseconds: config 16 and up gives 2500 << (config & 3), 12 to 15
        // gives 10000 or 20000 by the low bit, and below 12 gives 10000, 20000, 40000 or 60000.
        // Toc 0x8B (config 17, code 3) with count byte 5 gives 5 × 5000 = 25000.
        return (long) frames * (config >= 16 ? 2500 << sizeBits
                : config >= 12 ? 10000 << (config & 1) : sizeBits == 3 ? 60000 : 10000 << sizeBits);
    }

    /**
     * The sum of element hash codes, with null as 0. It is order-independent as Set.hashCode
     * requires, and overflow wraps.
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
     * Every char outside printable ASCII 32..126 becomes '_', and null becomes "", so the result
     * is fit for an HTTP header value. "é" gives "_".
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

    public static CombinedSet combineSets(ValueSet first, ValueSet second) {
        if (first == null) {
            throw new NullPointerException("set1");
        }
        if (second == null) {
            throw new NullPointerException("set2");
        }

        return new CombinedSet(first, second);
    }

    /**
     * Zero means unknown for all these fields, so the next lookup measures again.
     */
    public static void resetScales() {
        screenHeight = 0;
        screenWidth = 0;
        dpScale = 0.0f;
        scaleLarge = 0.0f;
        scaleSmall = 0.0f;
    }

    public static final boolean isStartTag(XmlPullParser xmlPullParser, String str) throws XmlPullParserException {
        // 2 is XmlPullParser.START_TAG.
        return xmlPullParser.getEventType() == 2 && xmlPullParser.getName().equals(str);
    }

    /**
     * Each %s takes the next argument. Extra arguments go in brackets at the end, and extra %s
     * stay literal: ("x %s", 1, 2) gives "x 1 [2]", and ("%s %s", 1) gives "1 %s". args is
     * overwritten in place with strings. A toString failure becomes a bracketed placeholder and is
     * logged rather than thrown.
     */
    public static String lenientFormat(String template, Object... args) {
        int argIndex = 0;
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

        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int start = 0;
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
     * The same path uploadCrashes reads: crash.log in the external files dir, else the internal
     * one. Returns null without a context or when neither dir exists.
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
        // getClass() makes a null iterator throw at once.
        iterator.getClass();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }

        return list;
    }

    /**
     * Returns null when the buffer is under 32 bytes or its sizes, type or version don't match.
     * keyIds is null for version 0.
     */
    public static PsshData parsePssh(byte[] atom) {
        ByteReader reader = new ByteReader(atom);
        // 32 bytes is the fixed minimum: 4 for size, 4 for type, 4 for version and flags, 16 for
        // the system id and 4 for the data size.
        if (reader.limit < 32) {
            return null;
        }

        reader.setPosition(0);
        int bytesLeft = reader.bytesLeft();
        int atomSize = reader.readInt();
        // The declared size must equal the whole buffer, not just fit inside it.
        if (atomSize != bytesLeft) {
            MediaLog.warn("PsshAtomUtil", "Advertised atom size (" + atomSize + ") does not match buffer size: " + bytesLeft);
            return null;
        }

        int atomType = reader.readInt();
        // 1886614376 is the "pssh" box type
        if (atomType != 1886614376) {
            LogUtils.warn("Atom type is not pssh: ", atomType, "PsshAtomUtil");
            return null;
        }

        int version = VersionUtil.versionOf(reader.readInt());
        if (version > 1) {
            LogUtils.warn("Unsupported pssh version: ", version, "PsshAtomUtil");
            return null;
        }

        UUID systemId = new UUID(reader.readLong(), reader.readLong());
        UUID[] keyIds;
        if (version == 1) {
            int keyIdCount = reader.readUnsignedInt();
            keyIds = new UUID[keyIdCount];
            for (int i = 0; i < keyIdCount; i++) {
                keyIds[i] = new UUID(reader.readLong(), reader.readLong());
            }
        } else {
            keyIds = null;
        }

        int dataSize = reader.readUnsignedInt();
        int remaining = reader.bytesLeft();
        // The data must use up exactly the remaining bytes; trailing bytes are rejected.
        if (dataSize != remaining) {
            MediaLog.warn("PsshAtomUtil", "Atom data size (" + dataSize + ") does not match the bytes left: " + remaining);
            return null;
        }

        byte[] data = new byte[dataSize];
        reader.readBytes(data, 0, dataSize);
        return new PsshData(systemId, version, data, keyIds);
    }

    /**
     * Returns seconds since the epoch read as GMT, or 0 for null, empty or unmatched text. Formats
     * are tried in dateFormats order, and text after a matched date is ignored. Locale.US keeps
     * English day and month names parseable under any device locale.
     */
    public static long parseHttpDate(final String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }

        String s = value.trim();

        for (String format : AppUtils.dateFormats) {
            // SimpleDateFormat isn't thread-safe, so each attempt makes its own.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));

            ParsePosition pos = new ParsePosition(0);
            Date date = parser.parse(s, pos);
            if (date != null && pos.getIndex() > 0) {
                return date.getTime() / 1000L;
            }
        }

        return 0L;
    }

    /**
     * Scale against a 1280×720 reference: in portrait the short side over 720, in landscape the
     * long side over 1280. Landscape 1920×1080 gives 1.5. The value is cached; 0 means not yet
     * computed, so a failed measurement is retried on the next call.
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
     * The other axis: in portrait the long side over 1280, in landscape the short side over 720.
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

    // Reads a value from up to three bit fields; each following field is read only when the previous one is all ones.
    public static int readVariableLength(BitReader reader, int firstBits, int secondBits, int thirdBits) {
        // Widths above 31 would overflow 1 << bits.
        CommonUtils.checkArgument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31);

        int firstMax = (1 << firstBits) - 1;
        int secondMax = (1 << secondBits) - 1;
        // Throws early if the largest possible sum, firstMax + secondMax + 2^thirdBits, overflows
        // int.
        CommonUtils.checkedAdd(CommonUtils.checkedAdd(firstMax, secondMax), 1 << thirdBits);

        // -1 means too few bits. A caller that adds 1 to the result then gets 0.
        if (reader.bitsLeft() < firstBits) {
            return -1;
        }

        int value = reader.readBits(firstBits);
        if (value == firstMax) {
            if (reader.bitsLeft() < secondBits) {
                return -1;
            }

            int second = reader.readBits(secondBits);
            // With widths 5, 8 and 16, a first field of 31 reads 8 more bits, and 10 there gives
            // 41.
            value += second;
            if (second == secondMax) {
                if (reader.bitsLeft() < thirdBits) {
                    return -1;
                }

                value += reader.readBits(thirdBits);
            }
        }

        return value;
    }

    /**
     * Returns up to the last maxBytes of the file, or fewer if the stream ends early. Returns null
     * for a null, missing or empty file, for maxBytes <= 0 and on any I/O error. A 102400-byte
     * file with maxBytes 65536 skips 36864 bytes and returns 65536.
     */
    public static byte[] readTail(File file, int maxBytes) {
        if (file != null && file.isFile() && file.length() > 0L && maxBytes > 0) {
            try {
                long size = file.length();
                long limit = maxBytes;
                int bytesToRead = (int) Math.min(size, limit);
                long toSkip = size > limit ? size - limit : 0L;

                byte[] rawTail = new byte[bytesToRead];
                FileInputStream stream = new FileInputStream(file);
                try {
                    // skip() may skip fewer bytes than asked. A non-positive result stops the loop
                    // instead of spinning.
                    while (toSkip > 0L) {
                        long skipped = stream.skip(toSkip);
                        if (skipped <= 0L) break;
                        toSkip -= skipped;
                    }

                    int totalRead = 0;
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
     * Appends one block to crash.log: timestamp, device info, label, stack trace and up to 64 KiB
     * of the app log tail. All file errors are swallowed because this runs while a crash is being
     * handled.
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
        // Before API 21 only the single CPU_ABI is available.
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

        // Pending entries are flushed first so the tail includes the lines just written above.
        AppLog.flushPending();

        File appLog;
        synchronized (AppLog.lock) {
            appLog = AppLog.logFile;
        }

        String logText = "";

        if (appLog != null && appLog.exists() && appLog.length() != 0) {
            try {
                long size = appLog.length();
                // Only the last 65536 bytes are read. A 100000-byte log skips 34464 bytes. skip()
                // may skip fewer bytes than asked, hence the loop.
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

                    // A tail that starts in the middle of a character decodes with a replacement
                    // character instead of failing.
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

            if (!logText.endsWith("\n")) {
                stream.println();
            }

            stream.println("==== end app log ====");
        }

        stream.flush();

        try {
            // Above 128 KiB the file is deleted, so the append below starts a new file holding
            // only this block.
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

    public static int clampToInt(long value) {
        return value > 2147483647L ? 2147483647 : (value < -2147483648L ? -2147483648 : ((int) value));
    }

    public static void setPaddingDp(final View view, final int l, final int t, final int r, final int bot) {
        if (view == null) {
            return;
        }
        final Context ctx = view.getContext();
        // Horizontal padding scales by widthPx and vertical padding by heightPx.
        view.setPadding(AppUtils.widthPx(ctx, l), AppUtils.heightPx(ctx, t), AppUtils.widthPx(ctx, r), AppUtils.heightPx(ctx, bot));
    }

    public static void setSizeDp(final View view, final int width, final int height) {
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        final Context ctx = view.getContext();
        // Only positive sizes are applied, so 0 and the negative layout constants keep the current
        // value.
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
        // Unit 0 is pixels, because widthPx has already scaled the size.
        tv.setTextSize(0, (float) AppUtils.widthPx(tv.getContext(), dps));
    }

    /**
     * Skips a fixed 11 bits, then reads both flags before either of the optional 5- and 6-bit
     * fields they enable.
     */
    public static void skipHrdFlags(BitReader reader) {
        reader.skipBits(3);
        reader.skipBits(8);
        boolean firstFlag = reader.readFlag();
        boolean secondFlag = reader.readFlag();
        if (firstFlag) {
            reader.skipBits(5);
        }

        if (secondFlag) {
            reader.skipBits(6);
        }
    }

    // Skips a layout block whose entries carry angles in coarse or fine steps.
    public static void skipLayoutConfig(BitReader reader) {
        int mode = reader.readBits(2);
        int angleBits = 6;
        if (mode == 0) {
            reader.skipBits(6);
            return;
        }

        int extraBits = 5;
        // On short input readVariableLength returns -1, so count becomes 0 and nothing more is
        // skipped.
        int count = readVariableLength(reader, 5, 8, 16) + 1;
        // Mode 3 consumes only the mode bits and the count field.
        if (mode == 1) {
            reader.skipBits(count * 7);
        } else if (mode == 2) {
            boolean fine = reader.readFlag();
            // Coarse angles step by 5 and use 5- and 6-bit fields. Fine angles step by 1 and use
            // 7- and 8-bit fields. A coarse field of 18 gives angle 90.
            int step = fine ? 1 : 5;
            if (fine) {
                extraBits = 7;
                angleBits = 8;
            }

            for (int i = 0; i < count; i++) {
                int angle;
                if (reader.readFlag()) {
                    reader.skipBits(7);
                    angle = 0;
                } else {
                    if (reader.readBits(2) == 3 && reader.readBits(extraBits) * step != 0) {
                        reader.skipBit();
                    }
                    angle = reader.readBits(angleBits) * step;
                    if (angle != 0 && angle != 180) {
                        reader.skipBit();
                    }
                    reader.skipBit();
                }

                if (angle != 0 && angle != 180 && reader.readFlag()) {
                    // A set flag makes this entry take the next index as well, so it counts twice
                    // toward count.
                    i++;
                }
            }
        }
    }

    /**
     * Both phases walk backwards so that removals don't shift indexes still to be visited.
     * Elements after index to are removed when they match, then every element in [from, to) is
     * removed unconditionally. The element at index to is kept and never tested.
     */
    public static void removeMatching(List list, Matcher matcher, int from, int to) {
        for (int i = list.size() - 1; i > to; i--) {
            if (matcher.matches(list.get(i))) {
                list.remove(i);
            }
        }

        for (int i = to - 1; i >= from; i--) {
            list.remove(i);
        }
    }

    // Mixes the bits of a hash code.
    public static int scrambleHash(int v) {
        // The long multiply truncated to int gives the same bits as a wrapping int multiply.
        return (int) (Integer.rotateLeft((int) (((long) v) * -862048943L), 15) * 461845907L);
    }

    public static int[] toIntArray(NumberCollection collection) {
        // The IntArrayView path copies only its [start, end) window.
        if ((Object) collection instanceof IntArrayView) {
            IntArrayView view = (IntArrayView) (Object) collection;
            return Arrays.copyOfRange(view.values, view.start, view.end);
        }

        Object[] boxed = collection.toArray(NumberCollection.EMPTY_ARRAY);
        int length = boxed.length;
        int[] result = new int[length];
        for (int i = 0; i < length; ++i) {
            Object value = boxed[i];
            // getClass() throws on a null element before unboxing. intValue truncates wider
            // numbers.
            value.getClass();
            result[i] = ((Number) value).intValue();
        }

        return result;
    }

    /**
     * Only A–Z change; XOR 32 flips the case bit, so "AbC" gives "abc". Text with no uppercase
     * returns the same instance. The result doesn't depend on the default locale.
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

    public static void uploadCrashes(Context context, String url, String secret) {
        String message;
        // Uploads stop after 10 successes per install. The stored count is read again before every
        // file because each successful upload raises it.
        if (context.getSharedPreferences("ms_crash_up", 0).getInt("ok_count", 0) >= 10) {
            message = "CrashReporter skip: already uploaded 10 times this install";
        } else {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }

            if (dir == null) {
                CommonUtils.logInfo("CrashReporter skip: no files dir");
                return;
            }

            File crashLog = new File(dir, "crash.log");
            int pending;
            if (crashLog.exists() && crashLog.length() > 0L) {
                if (AppUtils.uploadFile(context, crashLog, "java", url, secret)) {
                    // The file is deleted only when uploadFile returns true; a failed file is
                    // retried on a later call.
                    crashLog.delete();
                }
                // pending counts files found, not files uploaded. It only decides whether "nothing
                // pending" is logged.
                pending = 1;
            } else {
                pending = 0;
            }

            if (context.getSharedPreferences("ms_crash_up", 0).getInt("ok_count", 0) >= 10) {
                return;
            }

            // Native crash files sit in a "crash" subfolder and must start with "native-crash-".
            File[] files = new File(dir, "crash").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (context.getSharedPreferences("ms_crash_up", 0).getInt("ok_count", 0) >= 10) {
                        CommonUtils.logDebug("CrashReporter stop mid-scan: hit 10 uploads");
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

            if (pending != 0) {
                return;
            }

            message = "CrashReporter nothing pending (need crash.log or native-crash-*)";
        }

        CommonUtils.logDebug(message);
    }

    /**
     * Mirror of toLowerAscii: only a–z change, and text without them comes back as the same
     * instance.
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

    public static void reportCrash(Context context, String where, Throwable e) {
        // ThreadDeath is rethrown so the thread stop goes ahead instead of being reported as a
        // crash.
        if (e instanceof ThreadDeath) {
            throw (ThreadDeath) e;
        }
        // The application context is passed on, so no Activity reaches the toast task.
        Context ctx = context != null ? context.getApplicationContext() : null;
        AppUtils.handleUncaught(ctx, Thread.currentThread(), e, where);
    }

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
                    long accumulator = -digit;
                    long limit = Long.MIN_VALUE / 10;
                    boolean valid = true;
                    while (index < text.length()) {
                        char c = text.charAt(index++);
                        int next = c < '\u0080' ? HexDigitTable.DIGIT_VALUES[c] : -1;
                        if (next < 0 || next >= 10 || accumulator < limit) {
                            valid = false;
                            break;
                        }

                        long multiplied = accumulator * 10;
                        // The accumulator is kept negative so that Long.MIN_VALUE fits.
                        // "accumulator < limit" catches overflow of the multiply by 10, and this
                        // test catches overflow when the digit is subtracted.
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

        // Values that parse as long but fall outside int range give null: "2147483648" gives null,
        // while "-2147483648" gives Integer.MIN_VALUE. Empty text, a lone "-", a leading "+" and
        // any non-digit also give null.
        return parsed != null && parsed.longValue() == parsed.intValue() ? Integer.valueOf(parsed.intValue()) : null;
    }

    public static void handleUncaught(Context context, Thread thread, Throwable error, String label) {
        String threadName = thread != null ? thread.getName() : "?";
        String message = label == null ? "uncaught on thread " + threadName : label;
        // Crash logging is wrapped so that a failure while writing still lets the listener and the
        // toast run.
        try {
            AppUtils.writeCrashLog(context, message, error);
        } catch (Throwable ignore) {
        }

        // A thread counts as playback only when its name contains one of these fragments. Only
        // then is crashListener told, and the toast text differs.
        boolean playThread = false;
        if (thread != null) {
            String name = thread.getName();
            if (name != null && (name.contains("ExoPlayer") || name.contains("MediaCodec") || name.startsWith("Loader:")
                    || name.contains("Cronet") || name.contains("HttpSniff") || name.contains("HlsTsBridge")
                    || name.contains("Media3") || name.contains("AudioTrack") || name.contains("SimpleDecoder"))) {
                playThread = true;
            }
        }

        // The volatile field is read once, so the null check and the call use the same listener.
        CrashListener listener = AppUtils.crashListener;
        if (playThread && listener != null) {
            try {
                listener.onPlayThreadCrash(error);
            } catch (Throwable ignore) {
            }
        }

        String toast = playThread ? "无法播放" : "出现异常，已记录";
        if (context != null && toast.length() != 0) {
            // uptimeMillis ignores wall-clock changes. Toasts are limited to one per 3000 ms.
            long now = SystemClock.uptimeMillis();
            if (now - AppUtils.lastToastTime >= 3000L) {
                AppUtils.lastToastTime = now;
                Runnable task = new UpdateTask(context, toast, 0);
                try {
                    // The toast task runs on the main thread: directly when already there,
                    // otherwise posted to it.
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

    public static boolean uploadFile(Context context, File file, String kind, String url, String secret) {
        String responseText = "";
        if (context.getSharedPreferences("ms_crash_up", 0).getInt("ok_count", 0) >= 10) {
            return false;
        }

        String deviceId = "";
        try {
            App app = App.instance;
            deviceId = app != null && app.deviceId != null ? app.deviceId.trim().toLowerCase() : "";
        } catch (Throwable ignore) {
        }

        // Nothing is sent until App.instance holds a 40-character device id; the file stays for a
        // later call.
        if (deviceId == null || deviceId.length() != 40) {
            CommonUtils.logInfo("CrashReporter skip: no device uuid yet");
            return false;
        }

        byte[] data = null;
        try {
            long length = file.length();
            if (length > 0L) {
                // At most 768 KiB are read, taken from the start of the file.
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
            // An empty or unreadable file counts as done and returns true, so the caller deletes
            // it without an upload.
            if (data == null || data.length == 0) {
                return true;
            }

            byte[] content = AppUtils.appendLogs(context, data);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(64, content.length / 4));
            OutputStream gzip = new GZIPOutputStream(buffer);
            try {
                gzip.write(content);
            } finally {
                gzip.close();
            }

            byte[] compressed = buffer.toByteArray();
            // Seconds since the epoch, shifted by serverTimeOffset. The same value goes into the
            // signature and the "t" parameter, so the two must stay identical.
            long timestamp = System.currentTimeMillis() / 1000L + AppUtils.serverTimeOffset;
            String signature = "";
            try {
                // The key part is a 16-char window of the secret that moves every hour
                long hour = timestamp / 3600L;
                int span = secret.length() - 16;
                String keyPart;
                if (span <= 0) {
                    keyPart = secret;
                } else {
                    long range = span;
                    // The offset is the hour modulo span, made non-negative, so it ranges over
                    // 0..span-1. A 40-char secret gives span 24, and hour 100000 gives offset 16
                    // and key chars 16 to 31. A secret of 16 chars or fewer is used whole.
                    int offset = (int) ((hour % range + range) % range);
                    keyPart = secret.substring(offset, offset + 16);
                }
                signature = CommonUtils.hashHex(deviceId + timestamp + keyPart);
            } catch (Throwable ignore) {
            }

            if (signature.isEmpty()) {
                CommonUtils.logInfo("CrashReporter skip: sign failed");
                return false;
            }

            StringBuilder requestUrl = new StringBuilder();
            requestUrl.append(url);
            // 63 is '?'. Parameters start with '&' when the url already has a query.
            requestUrl.append(url.indexOf(63) >= 0 ? "&" : "?");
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

            // Header names and values alternate in this array.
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
            Object body = result.body;
            if (body != null) {
                // The body is decoded with the platform default charset.
                responseText = new String((byte[]) body);
            }

            // Success needs a 2xx status and a body accepted by isSuccessResponse. Only then does
            // the persistent upload count rise.
            boolean ok = code >= 200 && code < 300 && AppUtils.isSuccessResponse(responseText);
            String flat = responseText.replace('\n', ' ').trim();
            if (flat.length() > 120) {
                flat = flat.substring(0, 120) + "\u2026";
            }

            CommonUtils.logDebug("CrashReporter upload " + kind + " " + file.getName() + " -> " + code + " (" + content.length
                    + "b/" + compressed.length + "gz) body=" + flat);
            if (ok) {
                AppUtils.incrementUploadCount(context);
            }

            return ok;
        } catch (Throwable e) {
            CommonUtils.logError("CrashReporter upload failed " + file.getName(), e);
            return false;
        }
    }

    public static void replaceSpan(SpannableStringBuilder builder, Object span, int start, int end) {
        for (Object s2 : builder.getSpans(start, end, span.getClass())) {
            // 33 is SPAN_EXCLUSIVE_EXCLUSIVE. Only spans of the same class, with the same range
            // and these flags, are removed first, so repeated calls don't stack duplicates.
            if (builder.getSpanStart(s2) == start && builder.getSpanEnd(s2) == end && builder.getSpanFlags(s2) == 33) {
                builder.removeSpan(s2);
            }
        }
        builder.setSpan(span, start, end, 33);
    }

    public static List asIntList(int... values) {
        // Empty input gives the shared immutable empty list.
        return values.length == 0 ? Collections.emptyList() : new IntArrayView(0, values.length, values);
    }

    /**
     * Rules apply in this order. An empty body succeeds. Any "code":200 or "ok":true marker wins,
     * even if an error code also appears. "code":400, 403 or 500 fail, as does any other "code":
     * value. A body with no code key succeeds. Matching runs on the lowercased text.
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

    public static void incrementUploadCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ms_crash_up", 0);
        int count = preferences.getInt("ok_count", 0) + 1;
        // apply() writes to disk later but updates the in-memory value at once, so the cap checks
        // in uploadCrashes see the new count immediately.
        preferences.edit().putInt("ok_count", count).apply();
        CommonUtils.logDebug("CrashReporter upload ok count=" + count + "/10");
    }

    public static void checkNoNulls(int count, Object[] values) {
        // Only the first count entries are checked.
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

    public static int checkedCast(long value) {
        // Narrowing and then comparing detects loss: 2147483648L casts to -2147483648 and fails.
        int result = (int) value;
        CommonUtils.checkArgument("Out of range: %s", result == value, value);
        return result;
    }

    public static void consumeSei(long timeUs, ByteReader reader, TrackOutput[] outputs) {
        // A type and size header needs at least two bytes.
        while (reader.bytesLeft() > 1) {
            int payloadType = 0;
            int value;
            // Type and size are sums of bytes that continue while a byte is 255, so bytes 255,
            // 255, 10 give 520. Running out of bytes marks the value -1.
            do {
                if (reader.bytesLeft() == 0) {
                    payloadType = -1;
                    break;
                }

                value = reader.readUnsignedByte();
                payloadType += value;
            } while (value == 255);

            int payloadSize = 0;
            do {
                if (reader.bytesLeft() == 0) {
                    payloadSize = -1;
                    break;
                }

                value = reader.readUnsignedByte();
                payloadSize += value;
            } while (value == 255);

            // The next position is fixed before the payload is read, so the reader skips the whole
            // payload however much of it was consumed.
            int nextPosition = reader.position + payloadSize;
            if (payloadSize != -1 && payloadSize <= reader.bytesLeft()) {
                if (payloadType == 4 && payloadSize >= 8) {
                    int countryCode = reader.readUnsignedByte();
                    int providerCode = reader.readSingleByte();
                    int userIdentifier = providerCode == 49 ? reader.readInt() : 0;
                    int userDataTypeCode = reader.readUnsignedByte();
                    if (providerCode == 47) {
                        reader.skipBytes(1);
                    }

                    // Only type 4 payloads of at least 8 bytes with country 181, provider 49 or 47
                    // and user data type 3 pass. Provider 49 also needs the identifier check
                    // below.
                    boolean isCaption = countryCode == 181 && (providerCode == 49 || providerCode == 47)
                            && userDataTypeCode == 3;
                    if (providerCode == 49) {
                        // 1195456820 is the "GA94" identifier
                        isCaption &= userIdentifier == 1195456820;
                    }

                    if (isCaption) {
                        AppUtils.consumeCeaPayload(timeUs, reader, outputs);
                    }
                }
            } else {
                MediaLog.warn("CeaUtil", "Skipping remainder of malformed SEI NAL unit.");
                // An unknown size, or one larger than what remains, ends parsing of this unit by
                // jumping to the limit.
                nextPosition = reader.limit;
            }

            reader.setPosition(nextPosition);
        }
    }

    public static void consumeCeaPayload(long timeUs, ByteReader reader, TrackOutput[] outputs) {
        int flags = reader.readUnsignedByte();
        // Nothing is written unless bit 64 of the flags byte is set.
        if ((flags & 64) == 0) {
            return;
        }

        reader.skipBytes(1);
        // The low 5 bits count 3-byte entries: flags 0x4A (74) give 10 entries, or 30 bytes.
        int sampleSize = (flags & 0x1f) * 3;
        int start = reader.position;
        for (TrackOutput output : outputs) {
            // Rewinding before each output gives every output the same bytes.
            reader.setPosition(start);
            output.sampleData(sampleSize, reader);
            // checkState throws when the time equals Long.MIN_VALUE + 1.
            CommonUtils.checkState(timeUs != -9223372036854775807L);
            output.sampleMetadata(timeUs, 1, sampleSize, 0, null);
        }
    }

    public static synchronized void dismissDialog(Activity owner) {
        if (AppUtils.dialog == null) {
            return;
        }

        Reference ownerRef = AppUtils.dialogOwner;
        Activity shown = null;
        if (ownerRef != null) {
            shown = (Activity) ownerRef.get();
        }

        // An owner other than the still-live showing activity leaves the dialog alone. A null
        // owner or a collected reference dismisses it.
        if (owner != null && shown != null && shown != owner) {
            return;
        }

        try {
            AppUtils.dialog.dismiss();
        } catch (Throwable ignore) {
        }

        // Cleared even when dismiss threw.
        AppUtils.dialog = null;
        AppUtils.dialogOwner = null;
    }

    /**
     * Appends the app log and play log tails unless the text already holds their start markers;
     * writeCrashLog already writes the app log marker. Empty input, or any error, returns the
     * input unchanged.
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
        // Sized for both tails: 64 KiB plus 48 KiB is 112 KiB.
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

    public static void ensureScreenSize(Context context) {
        // Measures only once; resetScales clears the cached sizes.
        if (AppUtils.screenWidth != 0 && AppUtils.screenHeight != 0) {
            return;
        }

        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService("window");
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

        // Falls back to display metrics when the first measurement isn't positive.
        if (AppUtils.screenWidth <= 0 || AppUtils.screenHeight <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            AppUtils.screenWidth = metrics.widthPixels;
            AppUtils.screenHeight = metrics.heightPixels;
        }

        // Clearing the derived scales makes them recompute from the new size.
        AppUtils.dpScale = 0;
        AppUtils.scaleLarge = 0;
        AppUtils.scaleSmall = 0;
    }

    public static boolean equalNullable(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    public static boolean equalsIgnoreCaseAscii(String first, String second) {
        // The length is read before the identity check, so a null first argument throws even when
        // both arguments are null.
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
                // (c | 32) - 97 folds both cases of a letter to 0..25. Char arithmetic is
                // unsigned, so anything below 'a' after folding wraps to a large value and fails
                // the test. 'A' and 'a' both give 0, while '[' gives 26 and '@' gives 65535, so
                // non-letters must match exactly.
                char offset = (char) ((a | 32) - 97);
                if (offset >= 26 || offset != (char) ((b | 32) - 97)) {
                    return false;
                }
            }
        }

        return true;
    }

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
     * An already filtered set gets both predicates combined over its underlying set instead of a
     * nested filter. Sorted inputs stay sorted.
     */
    public static FilteredSet filterSet(Set set, ElementRule rule) {
        if (set instanceof SortedSet) {
            SortedSet sortedSet = (SortedSet) set;
            FilteredSortedSet filtered;
            if (sortedSet instanceof FilteredSet) {
                FilteredSet existing = (FilteredSet) sortedSet;
                Matcher predicate = existing.predicate;
                predicate.getClass();
                List matchers = Arrays.asList(new Matcher[]{predicate, rule});
                CompositeMatcher combined = new CompositeMatcher(matchers);
                SortedSet unfiltered = (SortedSet) existing.unfiltered;
                filtered = new FilteredSortedSet(unfiltered, combined);
            } else {
                filtered = new FilteredSortedSet(Objects.requireNonNull(sortedSet), rule);
            }

            return filtered;
        }

        if (set instanceof FilteredSet) {
            FilteredSet existing = (FilteredSet) set;
            Matcher predicate = existing.predicate;
            predicate.getClass();
            List matchers = Arrays.asList(new Matcher[]{predicate, rule});
            CompositeMatcher combined = new CompositeMatcher(matchers);
            Set unfiltered = (Set) existing.unfiltered;
            return new FilteredSet(unfiltered, combined);
        }

        return new FilteredSet(Objects.requireNonNull(set), rule);
    }

    /**
     * dpScale is the smaller of the two scales. When they differ by less than 0.15, heights use
     * largeScale; otherwise heights use dpScale. Landscape 2560×1080 gives 2.0 and 1.5, so heights
     * scale by 1.5 and 10 becomes 15.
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
     * Same rule as heightPx, except that close scales pick smallScale.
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

    public static int readIntBigEndian(byte[] bytes) {
        boolean longEnough = bytes.length >= 4;
        int length = bytes.length;
        if (!longEnough) {
            throw new IllegalArgumentException(AppUtils.lenientFormat("array too small: %s < %s", Integer.valueOf(length),
                    Integer.valueOf(4)));
        }

        // Reads the first four bytes big-endian and ignores any extra. bytes[0] needs no mask
        // because the shift by 24 drops its sign bits. {0x12, 0x34, 0x56, 0x78} gives 0x12345678.
        return bytes[3] & 255 | (bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8);
    }

    /**
     * Returns the first attribute whose name matches exactly, ignoring namespace, or null when
     * none does.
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

    public static Object lastElement(AbstractCollection collection) {
        if (collection instanceof List) {
            List list = (List) collection;
            if (list.isEmpty()) {
                throw new NoSuchElementException();
            }

            return list.get(list.size() - 1);
        }

        // Other collections are walked to the end; an empty one throws from next().
        Iterator iterator = collection.iterator();
        Object element;
        do {
            element = iterator.next();
        }
        while (iterator.hasNext());

        return element;
    }

    public static Object onlyElement(ValueList list) {
        ValueListIterator iterator = list.listIterator(0);
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return first;
        }

        // The message shows up to five elements, then "...": six or more give "<1, 2, 3, 4, 5,
        // ...>".
        StringBuilder builder = new StringBuilder("expected one element but was: <");
        builder.append(first);
        for (int i = 0; i < 4 && iterator.hasNext(); i++) {
            builder.append(", ");
            builder.append(iterator.next());
        }

        if (iterator.hasNext()) {
            builder.append(", ...");
        }

        builder.append('>');
        throw new IllegalArgumentException(builder.toString());
    }
}

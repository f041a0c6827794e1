/*
 * Wraps another MediaCodecAdapter.Factory. Before each adapter is created, it removes listed keys
 * from the configuration's MediaFormat in place and logs which ones went. The colour, HDR and
 * rate-hint keys go on every device. The max width, height and input size keys also go on a
 * detected HiSilicon board or below API 21. Removal is best-effort: a key that cannot be removed
 * is skipped, and the delegate is called either way.
 */
package com.galnotor.live.player;

import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import app.util2.PlayLog;

/**
 * Обёртка над фабрикой адаптеров кодека: перед созданием адаптера удаляет из
 * {@link MediaFormat} ключи цвета/HDR и подсказки rate/priority/latency, а на
 * HiSilicon-приставках и на API &lt; 21 — ещё и ограничения размеров.
 *
 * <p>До API 29 ключи удаляются напрямую из внутренней карты {@code mMap} через reflection,
 * начиная с API 29 — через {@link MediaFormat#containsKey} + {@link MediaFormat#removeKey}.
 */
final class StbMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {

    private static final String[] STRIP_ALWAYS = {
            // HDR / colour metadata
            MediaFormat.KEY_COLOR_STANDARD,
            MediaFormat.KEY_COLOR_RANGE,
            MediaFormat.KEY_COLOR_TRANSFER,
            MediaFormat.KEY_COLOR_TRANSFER_REQUEST,
            "hdr-static-info", "hdr10-plus-info",
            // rate / priority / latency hints
            MediaFormat.KEY_OPERATING_RATE, MediaFormat.KEY_PRIORITY,
            MediaFormat.KEY_LATENCY, "low-latency",
    };
    /**
     * Removed only when trimMaxDimensions is true or below API 21.
     */
    private static final String[] STRIP_HISI = {
            MediaFormat.KEY_MAX_WIDTH, MediaFormat.KEY_MAX_HEIGHT, MediaFormat.KEY_MAX_INPUT_SIZE,
    };

    /**
     * Null until the first isHisiStb call, then holds the result for the life of the process.
     */
    private static Boolean hisiCached;

    private final MediaCodecAdapter.Factory delegate;

    public StbMediaCodecAdapterFactory(MediaCodecAdapter.Factory delegate) {
        // A null delegate falls back to MediaCodecAdapter.Factory.DEFAULT.
        this.delegate = delegate != null ? delegate : MediaCodecAdapter.Factory.DEFAULT;
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration config) throws IOException {
        // With a null config or format, nothing is stripped and the delegate gets the config
        // unchanged.
        if (config != null && config.mediaFormat != null) {
            String name = config.codecInfo != null ? config.codecInfo.name : "?";
            // The format is edited in place, so the delegate sees it without the removed keys.
            String stripped = stripHostileKeys(config.mediaFormat, isHisiStb());
            if (!stripped.isEmpty()) {
                PlayLog.info("StbCodec strip name=" + name + " keys=" + stripped);
            } else {
                PlayLog.info("StbCodec configure name=" + name);
            }
        }
        return delegate.createAdapter(config);
    }

    /** Приставка на HiSilicon (BigFish / Hi3798); результат кэшируется. */
    public static boolean isHisiStb() {
        if (hisiCached != null) return hisiCached;
        // Board and hardware are lowered with Locale.US so matching does not depend on the device
        // locale; the model is compared ignoring case instead.
        String board = Build.BOARD != null ? Build.BOARD.toLowerCase(Locale.US) : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase(Locale.US) : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // Any one marker is enough, e.g. a board name containing bigfish.
        boolean hisi = board.contains("bigfish") || hardware.contains("hi3798")
                || hardware.contains("hisi") || "CHIP".equalsIgnoreCase(model);
        hisiCached = hisi;
        return hisi;
    }

    /** Удаляет ключи из format; возвращает удалённые ключи через запятую. */
    public static String stripHostileKeys(MediaFormat format, boolean trimMaxDimensions) {
        if (format == null) return "";
        StringBuilder removed = new StringBuilder();
        stripList(format, STRIP_ALWAYS, removed);
        if (trimMaxDimensions || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stripList(format, STRIP_HISI, removed);
        }
        return removed.toString();
    }

    private static void stripList(MediaFormat fmt, String[] keys, StringBuilder removed) {
        // Below API 29 the private mMap is edited directly. If that map can't be read, map is null
        // and no key from this list is removed.
        boolean internalMap = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        Map<String, Object> map = internalMap ? internalMap(fmt) : null;
        for (String key : keys) {
            // Empty entries are skipped.
            if (TextUtils.isEmpty(key)) continue;
            try {
                if (internalMap) {
                    if (map != null && map.containsKey(key)) {
                        map.remove(key);
                        // removed is shared across both lists, so a comma goes before every key
                        // but the first, e.g. hdr-static-info,low-latency.
                        if (removed.length() > 0) removed.append(',');
                        removed.append(key);
                    }
                } else if (fmt.containsKey(key)) {
                    fmt.removeKey(key);
                    if (removed.length() > 0) removed.append(',');
                    removed.append(key);
                }
            } catch (Throwable ignore) {
                // ключ удалить не удалось — пропускаем
            }
        }
    }

    private static Map<String, Object> internalMap(MediaFormat format) {
        try {
            // Reads the private field by reflection. Any failure, or a value that is not a Map,
            // gives null.
            Field f = MediaFormat.class.getDeclaredField("mMap");
            f.setAccessible(true);
            Object v = f.get(format);
            if (v instanceof Map) return (Map<String, Object>) v;
        } catch (Throwable ignore) { }
        return null;
    }
}

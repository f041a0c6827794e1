/*
 * Keeps a preferred HEVC decoder name and a blacklist set in the private prefs file ms_hevc, and
 * lists the platform's HEVC decoders from MediaCodecList. orderedForPlay combines the preferred
 * name with that list, putting hardware-looking names before software ones. markFailed adds a name
 * to the blacklist and drops it as preferred. The remaining methods log what was chosen or stored.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import app.util2.PlayLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * What this box has learnt about its HEVC decoders (prefs ms_hevc): the one that last showed a
 * frame is preferred, and those that failed before the first frame are blacklisted.
 */
public final class HevcDecoderStore {

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so any Context, an activity included, reads the same
        // prefs file.
        return ctx.getApplicationContext().getSharedPreferences("ms_hevc", Context.MODE_PRIVATE);
    }

    public static boolean isHevcMime(String mime) {
        return "video/hevc".equalsIgnoreCase(mime);
    }

    public static boolean isHevcCodecName(String name) {
        // A null name becomes empty and matches neither substring.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        return n.contains("hevc") || n.contains("h265");
    }

    /** Software decoders by their usual names. */
    public static boolean isLikelySoftware(String name) {
        // Locale.US keeps lower-casing independent of the device language; a null name counts as
        // not software.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        return n.startsWith("omx.google.") || n.startsWith("c2.android.") || n.startsWith("c2.google.")
                || n.contains("ffmpeg") || n.contains("avcodec") || n.contains(".sw.");
    }

    public static boolean isSoftwareDecoder(MediaCodecInfo info, String name) {
        // isSoftwareOnly exists from API 29; below that, or with no info, only the name heuristics
        // decide.
        if (Build.VERSION.SDK_INT >= 29 && info != null && info.isSoftwareOnly()) return true;
        return isLikelySoftware(name);
    }

    public static String getPreferred(Context ctx) {
        return prefs(ctx).getString("preferred", "");
    }

    public static void savePreferred(Context ctx, String name) {
        if (!TextUtils.isEmpty(name)) prefs(ctx).edit().putString("preferred", name).apply();
    }

    public static Collection<String> getBlacklist(Context ctx) {
        // Returns a copy, since the set returned by getStringSet must not be modified; an absent
        // key yields an empty set.
        return new LinkedHashSet<>(prefs(ctx).getStringSet("blacklist", new LinkedHashSet<String>()));
    }

    /** A decoder that failed before its first frame is not tried first again; it is no longer preferred. */
    public static void markFailed(Context ctx, String name) {
        if (TextUtils.isEmpty(name)) return;
        Set<String> bl = new LinkedHashSet<>(getBlacklist(ctx));
        bl.add(name);
        SharedPreferences.Editor e = prefs(ctx).edit().putStringSet("blacklist", bl);
        // A failed decoder that was preferred loses that place, so orderedForPlay no longer puts
        // it first.
        if (name.equals(getPreferred(ctx))) e.remove("preferred");
        e.apply();
        PlayLog.warn("HevcStore: blacklisted " + name);
    }

    public static void clearBlacklist(Context ctx) {
        prefs(ctx).edit().remove("blacklist").apply();
    }

    public static void dumpBlacklist(Context ctx) {
        PlayLog.info("HevcStore: blacklist=" + getBlacklist(ctx));
    }

    /** The preferred decoder first, then the platform's HEVC decoders, hardware before software. */
    public static List<String> orderedForPlay(Context ctx) {
        // The insertion-ordered set drops duplicates: with preferred c2.x.hevc and candidates
        // [OMX.google.hevc.decoder, c2.x.hevc], the result is [c2.x.hevc,
        // OMX.google.hevc.decoder].
        Set<String> out = new LinkedHashSet<>();
        String pref = getPreferred(ctx);
        if (!TextUtils.isEmpty(pref)) out.add(pref);
        List<String> software = new ArrayList<>();
        for (String name : listCandidateNames()) {
            if (isLikelySoftware(name)) software.add(name);
            else out.add(name);
        }
        // Software names go last, except a preferred one, which is already at the front.
        out.addAll(software);
        return new ArrayList<>(out);
    }

    /** The platform's HEVC decoders, logged. */
    public static List<String> listCandidateNames() {
        List<String> names = new ArrayList<>();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (isHevcMime(type)) {
                        names.add(info.getName());
                        // Stops at the first HEVC type, so each codec is added at most once.
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // On failure the names gathered so far are kept, possibly none.
            PlayLog.warn("HevcStore: codec list failed " + t);
        }
        PlayLog.info("HevcStore: candidates=" + names);
        return names;
    }

    public static String platformFormatHint() {
        return Build.HARDWARE + "/" + Build.BOARD + "/" + Build.VERSION.SDK_INT;
    }

    public static void dumpSelected(String name, String mime, boolean ok) {
        PlayLog.info("HevcStore: decoder " + name + " mime=" + mime + (ok ? " ok" : " failed"));
    }
}

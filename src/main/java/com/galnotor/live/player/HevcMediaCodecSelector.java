/*
 * Builds the ordered decoder list that a Media3 player tries for a given mime, starting from
 * MediaCodecUtil's own list. Non-HEVC requests get AVS alias decoders merged in, software decoders
 * moved to the end, and a hardware rescue scan when a plain video request is left with nothing.
 * HEVC requests that need neither secure nor tunnelled decoding have blacklisted names removed,
 * preferred names from HevcDecoderStore put first (built from the platform codec list when
 * MediaCodecUtil did not return them) and software decoders moved last. An empty HEVC result
 * clears the store's blacklist and retries, then falls back to the same rescue scan.
 */
package com.galnotor.live.player;

import android.content.Context;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import app.util2.PlayLog;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * H.265/HEVC için özel MediaCodecSelector.
 *
 * Burada:
 *  • kara listeye giren decoder'lar çıkarılıyor,
 *  • tercih edilen decoder sırası uygulanıyor, listede olmayan tercihler ada göre ekleniyor,
 *  • software decoder'lar listenin sonuna alınıyor,
 *  • hiç decoder kalmazsa HW bir kez daha taranıyor.
 */
public final class HevcMediaCodecSelector implements MediaCodecSelector {

    /**
     * Application context passed to every HevcDecoderStore call; taking it through
     * getApplicationContext keeps the selector from holding an Activity reference.
     */
    private final Context appCtx;

    public HevcMediaCodecSelector(Context context) {
        this.appCtx = context.getApplicationContext();
    }

    /** Software video decoder'ları atılmaz, listenin sonunda yedek olarak tutulur. */
    private static boolean allowSoftwareVideoFallback() {
        // Returning true makes both filtering passes move software decoders behind the hardware
        // ones rather than removing them.
        return true;
    }

    /** Son çare — tüm codec listesini tarayıp mime'ı destekleyen HW decoder'ları toplar. */
    private static List<MediaCodecInfo> hardwareRescue(String mime) {
        List<MediaCodecInfo> out = new ArrayList<>();
        // A null or empty mime yields an empty, non-null list, so callers can test isEmpty without
        // a null check.
        if (TextUtils.isEmpty(mime)) return out;
        // Shared by both scans so that a codec reported by the newer API and by the legacy
        // enumeration is considered only once.
        Set<String> seen = new HashSet<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList ml = new MediaCodecList(MediaCodecList.ALL_CODECS);
                for (android.media.MediaCodecInfo info : ml.getCodecInfos()) {
                    considerRescue(info, mime, out, seen);
                }
            }
        } catch (Throwable ignore) {}
        // The legacy enumeration runs even when the first scan succeeded; the shared seen set
        // keeps the overlap out of the result.
        try {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                considerRescue(MediaCodecList.getCodecInfoAt(i), mime, out, seen);
            }
        } catch (Throwable ignore) {}
        if (out.isEmpty()) {
            PlayLog.warn("HevcSelector: HW rescue found no hardware decoder for " + mime);
        }
        return out;
    }

    private static void considerRescue(android.media.MediaCodecInfo info, String mime,
                                      List<MediaCodecInfo> out, Set<String> seen) {
        // Encoders are skipped because only decoders can be offered to the player.
        if (info == null || info.isEncoder()) return;
        String name = info.getName();
        // seen.add returns false for a name already handled, which stops duplicates across the two
        // scans.
        if (TextUtils.isEmpty(name) || !seen.add(name)) return;
        // Secure variants are excluded because every caller reaches the rescue only for requests
        // that need neither secure nor tunnelled decoding.
        if (name.toLowerCase(Locale.US).contains(".secure")) return;
        if (HevcDecoderStore.isSoftwareDecoder(info, name)) return;
        String[] types;
        try {
            types = info.getSupportedTypes();
            if (types == null) return;
        } catch (Throwable ignore) {
            return;
        }
        // At most one entry per codec: the first type equal to the mime ignoring case ends the
        // loop, even when buildInfo returns null.
        for (String t : types) {
            if (mime.equalsIgnoreCase(t)) {
                MediaCodecInfo d = buildInfo(name, mime);
                if (d != null) {
                    out.add(d);
                    PlayLog.warn("HevcSelector: HW rescue inject " + name + " for " + mime);
                }
                return;
            }
        }
    }

    /**
     * Codec adından decoder bilgisi üretir. Yetenekler önce istenen mime ile,
     * bulunamazsa codec'in HEVC tipiyle, o da yoksa ilk desteklenen tiple aranır.
     */
    private static MediaCodecInfo buildInfo(String name, String mime) {
        // Any exception, including one from MediaCodecInfo.newInstance, turns into a null result,
        // which every caller skips.
        try {
            android.media.MediaCodecInfo rawInfo = findRaw(name);
            android.media.MediaCodecInfo.CodecCapabilities caps = null;
            String actualMime = mime;
            if (rawInfo != null) {
                // The labelled block lets a failing platform call abandon the remaining lookups
                // while still building the info with whatever caps were found so far, possibly
                // null.
                lookup: {
                    String[] types;
                    String chosen = null;
                    try {
                        types = rawInfo.getSupportedTypes();
                        // The platform's own spelling of the type is kept, so a mime of
                        // "video/HEVC" matched against "video/hevc" makes actualMime "video/hevc".
                        if (types != null && mime != null) {
                            for (String t : types) {
                                if (mime.equalsIgnoreCase(t)) { chosen = t; break; }
                            }
                        }
                    } catch (Throwable ignore) {
                        break lookup;
                    }
                    if (chosen != null) {
                        actualMime = chosen;
                        try {
                            caps = rawInfo.getCapabilitiesForType(chosen);
                        } catch (Throwable ignore) {
                            break lookup;
                        }
                    }
                    // Also reached when getCapabilitiesForType returned null for the matched type,
                    // not only when no type matched.
                    if (caps == null && types != null) {
                        String hevcType = null;
                        try {
                            for (String ah : types) {
                                if (HevcDecoderStore.isHevcMime(ah)) { hevcType = ah; break; }
                            }
                        } catch (Throwable ignore) {
                            break lookup;
                        }
                        if (hevcType != null) {
                            actualMime = hevcType;
                            try {
                                caps = rawInfo.getCapabilitiesForType(hevcType);
                            } catch (Throwable ignore) {
                                break lookup;
                            }
                        }
                    }
                    try {
                        // Last resort: a preferred codec whose types are, for example, only
                        // {"video/avc"}, with isHevcMime false for that type, gets the
                        // capabilities of "video/avc".
                        if (caps == null && types != null && types.length > 0) {
                            actualMime = types[0];
                            caps = rawInfo.getCapabilitiesForType(actualMime);
                        }
                    } catch (Throwable ignore) {}
                }
            }
            // The software flag comes only from the name, not from the platform info.
            boolean software = HevcDecoderStore.isLikelySoftware(name);
            String lower = name.toLowerCase(Locale.US);
            // A name such as "OMX.vendor.hevc.decoder" lowercases to one containing "omx.", so
            // adaptive is true unless isLikelySoftware reports that name as software.
            boolean adaptive = !software && (lower.contains("omx.") || lower.startsWith("c2."));
            // The requested mime stays the info's mime, actualMime records the type whose
            // capabilities were read, and the last two flags are always false.
            return MediaCodecInfo.newInstance(
                    name,
                    mime,
                    actualMime != null ? actualMime : mime,
                    caps,
                    !software,
                    software,
                    adaptive,
                    false,
                    false);
        } catch (Throwable t) {
            PlayLog.warnWithError("HevcSelector: buildInfo failed name=" + name, t);
            return null;
        }
    }

    /** Codec adına göre platformdaki MediaCodecInfo'yu bulur. */
    private static android.media.MediaCodecInfo findRaw(String target) {
        // Returns the first codec whose name matches ignoring case, and falls back to the legacy
        // enumeration when the newer API throws or finds no match.
        if (TextUtils.isEmpty(target)) return null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList ml = new MediaCodecList(MediaCodecList.ALL_CODECS);
                for (android.media.MediaCodecInfo info : ml.getCodecInfos()) {
                    if (target.equalsIgnoreCase(info.getName())) return info;
                }
            }
        } catch (Throwable ignore) {}
        try {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) {
                android.media.MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (target.equalsIgnoreCase(info.getName())) return info;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** Mime AVS ailesinden (avs, avs2, avs3) mi? */
    private static boolean isAvsFamily(String mime) {
        // Exact, case-sensitive comparison, so "video/AVS" is not treated as part of the family.
        return "video/avs".equals(mime) || "video/avs2".equals(mime) || "video/avs3".equals(mime);
    }

    /**
     * Keeps the base decoders first in their order, then appends decoders reported for each alias
     * mime in alias order, skipping any name already taken; base [A] and an alias returning [A, B]
     * give [A, B].
     */
    private List<MediaCodecInfo> mergeAvsAliases(String mime,
                                      List<MediaCodecInfo> base,
                                      boolean needSecure,
                                      boolean requiresTunnel) throws MediaCodecUtil.DecoderQueryException {
        String[] aliases;
        if ("video/avs".equals(mime)) aliases = new String[]{"video/avs+", "video/avsplus", "video/cavs"};
        else if ("video/avs2".equals(mime)) aliases = new String[]{"video/avs-2"};
        else if ("video/avs3".equals(mime)) aliases = new String[]{"video/avs-3"};
        else return base;

        Set<String> seen = new LinkedHashSet<>();
        List<MediaCodecInfo> out = new ArrayList<>();
        // Base entries that are null or have an empty name are dropped here, not just
        // deduplicated.
        if (base != null) {
            for (int i = 0; i < base.size(); i++) {
                MediaCodecInfo d = base.get(i);
                if (d == null) continue;
                String n = d.name;
                if (!TextUtils.isEmpty(n) && seen.add(n)) out.add(d);
            }
        }
        for (int a = 0; a < aliases.length; a++) {
            // A DecoderQueryException for an alias propagates to the player rather than being
            // swallowed.
            List<MediaCodecInfo> infos = MediaCodecUtil.getDecoderInfos(aliases[a], needSecure, requiresTunnel);
            if (infos == null) continue;
            for (int j = 0; j < infos.size(); j++) {
                MediaCodecInfo di = infos.get(j);
                if (di == null) continue;
                String n = di.name;
                if (TextUtils.isEmpty(n) || !seen.add(n)) continue;
                PlayLog.info("HevcSelector: avs alias " + aliases[a] + " -> " + n);
                out.add(di);
            }
        }
        return out;
    }

    /** Software video decoder'larını listenin sonuna alır (yedek kapalıysa çıkarır). */
    private static List<MediaCodecInfo> dropSoftwareVideo(String mime, List<MediaCodecInfo> list) {
        // Non-video or null input is returned as the same list object, so a null base stays null.
        if (mime == null || !mime.startsWith("video/") || list == null) return list;
        boolean allowFb = allowSoftwareVideoFallback();
        List<MediaCodecInfo> out = new ArrayList<>(list.size());
        List<MediaCodecInfo> swFb = allowFb ? new ArrayList<>() : null;
        // A stable partition: [S1, H1, S2, H2], with S marking software names, becomes [H1, H2,
        // S1, S2]; nulls and entries with empty names are dropped.
        for (int i = 0; i < list.size(); i++) {
            MediaCodecInfo d = list.get(i);
            if (d == null) continue;
            String n = d.name;
            if (TextUtils.isEmpty(n)) continue;
            if (HevcDecoderStore.isLikelySoftware(n)) {
                if (swFb != null) {
                    swFb.add(d);
                    PlayLog.info("HevcSelector: keep software (fallback) " + n + " mime=" + mime);
                } else {
                    PlayLog.info("HevcSelector: drop software " + n + " mime=" + mime);
                }
                continue;
            }
            out.add(d);
        }
        if (swFb != null) {
            out.addAll(swFb);
        }
        return out;
    }

    /**
     * Only HEVC mimes get blacklist and preference handling; other mimes get only AVS alias
     * merging, software demotion and the rescue scan.
     */
    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mime, boolean needSecure, boolean requiresTunnel)
            throws MediaCodecUtil.DecoderQueryException {

        // Herhangi bir mime için temel listeye bak.
        List<MediaCodecInfo> base = MediaCodecUtil.getDecoderInfos(mime, needSecure, requiresTunnel);
        if (!HevcDecoderStore.isHevcMime(mime)) {
            if (isAvsFamily(mime)) {
                base = mergeAvsAliases(mime, base, needSecure, requiresTunnel);
            }
            List<MediaCodecInfo> swFiltered = dropSoftwareVideo(mime, base);
            // Secure/tunnel değilse ve hiç video decoder kalmadıysa HW yeniden taranır.
            if ((swFiltered == null || swFiltered.isEmpty())
                    && mime != null && mime.startsWith("video/") && !needSecure && !requiresTunnel) {
                // The rescue list replaces the empty result entirely and is never merged with the
                // software fallbacks.
                List<MediaCodecInfo> rescue = hardwareRescue(mime);
                if (!rescue.isEmpty()) {
                    PlayLog.warn("HevcSelector: use HW rescue n=" + rescue.size() + " mime=" + mime);
                    return rescue;
                }
            }
            return swFiltered;
        }
        // Secure or tunnelled HEVC requests get MediaCodecUtil's list unchanged, with no
        // blacklist, injection or reordering.
        if (needSecure || requiresTunnel) {
            return base;
        }

        List<String> preferred = HevcDecoderStore.orderedForPlay(appCtx);
        // Copied into a HashSet for the repeated contains checks below.
        Set<String> bl = new HashSet<>(HevcDecoderStore.getBlacklist(appCtx));

        // With no preferences and no base decoders there is nothing to reorder, so only the rescue
        // scan can produce anything.
        if (preferred.isEmpty() && (base == null || base.isEmpty())) {
            List<MediaCodecInfo> rescue = hardwareRescue(mime);
            if (!rescue.isEmpty()) {
                PlayLog.warn("HevcSelector: use HW rescue (empty base+scan) n=" + rescue.size() + " mime=" + mime);
                return rescue;
            }
            return base;
        }

        // LinkedHashMap keeps base order; if base lists a name twice, the later entry replaces the
        // value but keeps the first position.
        Map<String, MediaCodecInfo> byName = new LinkedHashMap<>();
        if (base != null) {
            for (MediaCodecInfo d : base) {
                if (d == null) continue;
                String n = d.name;
                if (TextUtils.isEmpty(n)) continue;
                if (bl.contains(n)) {
                    PlayLog.info("HevcSelector: skip blacklisted " + n);
                    continue;
                }
                byName.put(n, d);
            }
        }
        // Preferred names missing from base are built from the platform codec list, so a decoder
        // MediaCodecUtil filtered out can still be offered.
        for (String n : preferred) {
            if (bl.contains(n) || byName.containsKey(n)) continue;
            MediaCodecInfo built = buildInfo(n, mime);
            if (built != null) {
                byName.put(n, built);
                PlayLog.info("HevcSelector: inject " + n);
            }
        }

        // Preferred names come first, in preference order. All other remaining entries follow in
        // the base list's order.
        List<MediaCodecInfo> reordered = new ArrayList<>(byName.size());
        // Guards against a name repeated in the preference list being added twice.
        Set<String> placed = new HashSet<>();
        // Base [A, B, C] with preferred [C, X], where X is built here, gives byName order A, B, C,
        // X and reordered [C, X, A, B].
        for (String n : preferred) {
            if (bl.contains(n)) continue;
            MediaCodecInfo d = byName.get(n);
            if (d != null && !placed.contains(n)) {
                reordered.add(d);
                placed.add(n);
            }
        }
        for (MediaCodecInfo d : byName.values()) {
            if (d == null) continue;
            String n = d.name;
            if (placed.contains(n)) continue;
            reordered.add(d);
            placed.add(n);
        }

        // Same stable partition as dropSoftwareVideo, applied without a mime check because this
        // branch only handles HEVC.
        boolean allowFb = allowSoftwareVideoFallback();
        List<MediaCodecInfo> out = new ArrayList<>(reordered.size());
        List<MediaCodecInfo> swFb = allowFb ? new ArrayList<>() : null;
        for (MediaCodecInfo d : reordered) {
            if (d == null) continue;
            String n = d.name;
            if (TextUtils.isEmpty(n)) continue;
            if (HevcDecoderStore.isLikelySoftware(n)) {
                if (swFb != null) {
                    swFb.add(d);
                    PlayLog.info("HevcSelector: keep software (fallback) " + n);
                } else {
                    PlayLog.info("HevcSelector: drop software " + n);
                }
                continue;
            }
            out.add(d);
        }
        if (swFb != null) {
            out.addAll(swFb);
        }

        // Logging only; the store calls here do not change the result.
        PlayLog.info("HevcSelector: ===== play order n=" + out.size()
                + " preferred=" + HevcDecoderStore.getPreferred(appCtx)
                + " platform=" + HevcDecoderStore.platformFormatHint()
                + " bl=" + bl.size()
                + " =====");
        for (int j = 0; j < out.size(); j++) {
            MediaCodecInfo d = out.get(j);
            PlayLog.info("HevcSelector: [" + j + "] " + (d != null ? d.name : "?"));
        }
        if (out.isEmpty()) {
            if (!bl.isEmpty()) {
                // Clearing the blacklist affects later calls too, since it is cleared through the
                // store rather than in the local bl copy.
                HevcDecoderStore.clearBlacklist(appCtx);
                PlayLog.warn("HevcSelector: empty after blacklist — cleared bl, retry HW scan");
                // The retry uses only non-software preferred names; base decoders that are not
                // preferred are not re-added, and blacklisted base decoders, absent from byName,
                // come back through buildInfo.
                List<String> retryPref = HevcDecoderStore.orderedForPlay(appCtx);
                if (retryPref != null) {
                    for (String n : retryPref) {
                        if (HevcDecoderStore.isLikelySoftware(n)) continue;
                        MediaCodecInfo d = byName.get(n);
                        if (d == null) d = buildInfo(n, mime);
                        if (d != null) out.add(d);
                    }
                }
            }
            // Still empty after the retry, or the blacklist was already empty, so the
            // platform-wide hardware scan is the last option.
            if (out.isEmpty()) {
                PlayLog.warn("HevcSelector: no HEVC hardware decoder — trying HW rescue");
                List<MediaCodecInfo> rescue = hardwareRescue(mime);
                if (!rescue.isEmpty()) {
                    PlayLog.warn("HevcSelector: use HW rescue n=" + rescue.size() + " mime=" + mime);
                    return rescue;
                }
                return out;
            }
        }
        // out is non-empty here, since every empty path above has returned.
        if (out.get(0) != null) {
            PlayLog.info("HevcSelector: ★ will try first=" + out.get(0).name);
        }
        PlayLog.info("HevcSelector: ===== play order end =====");
        return out;
    }
}

package com.galnotor.live.player;

/**
 * Whether the box has a hardware HEVC decoder.
 */
public final class HevcDecoderProbe {
    public static boolean hasHevcDecoder() {
        for (String name : HevcDecoderStore.listCandidateNames()) {
            if (!HevcDecoderStore.isLikelySoftware(name)) return true;
        }
        return false;
    }
}

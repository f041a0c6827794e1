/*
 * Thin static wrappers over Android media and widget calls: codec size checks at 25 frames per
 * second, SeekBar split-track control, and AudioTrack volume and writes.
 */
package com.galnotor.live.player;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.widget.SeekBar;

import java.nio.ByteBuffer;

public abstract class PlayerUtils {
    public static boolean supports720p(MediaCodecInfo.VideoCapabilities caps) {
        return caps.areSizeAndRateSupported(1280, 720, 25.0);
    }
    public static boolean supportsFullHd(MediaCodecInfo.VideoCapabilities caps) {
        return caps.areSizeAndRateSupported(1920, 1080, 25.0);
    }
    public static boolean supportsFullHdPadded(MediaCodecInfo.VideoCapabilities caps) {
        // 1088 is the next multiple of 16 above 1080.
        return caps.areSizeAndRateSupported(1920, 1088, 25.0);
    }
    public static void disableSplitTrack(SeekBar sb) {
        sb.setSplitTrack(false);
    }
    public static void setTrackVolume(AudioTrack audioTrack, float volume) {
        audioTrack.setVolume(volume);
    }
    public static int writeBuffer(AudioTrack audioTrack, ByteBuffer buffer, int sizeInBytes) {
        // In non-blocking mode the call returns the bytes written, which may be fewer than
        // sizeInBytes, or a negative error code.
        return audioTrack.write(buffer, sizeInBytes, AudioTrack.WRITE_NON_BLOCKING);
    }

}

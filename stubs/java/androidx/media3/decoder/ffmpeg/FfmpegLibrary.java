package androidx.media3.decoder.ffmpeg;

/*
 * STAND-IN for the FFmpeg decoder extension of media3, which no registry serves: it reports itself
 * unavailable, so the renderers factory finds no FFmpeg audio renderer and uses the platform's.
 */
public final class FfmpegLibrary {
    public static boolean isAvailable() {
        return false;
    }

    public static String getVersion() {
        return null;
    }

    private FfmpegLibrary() {}
}

package host;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import catalog.CatalogServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that a device would give: decoders for H.264 and AAC (Robolectric's MediaCodec
 * shadows pass the data through), and the catalog stand-in with the app's server setting pointed
 * at it.
 */
public final class Host {
    private Host() {}

    public static void registerDecoders() {
        // MediaPlayer plays what the network serves; a line that does not answer 200 fails at start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 100);
            try {
                java.lang.reflect.Field uri = source.getClass().getDeclaredField("dataSource");
                uri.setAccessible(true);
                HttpURLConnection c = (HttpURLConnection) new URL((String) uri.get(source)).openConnection();
                int code = c.getResponseCode();
                c.disconnect();
                if (code == 200) return info;
            } catch (Exception ignored) {
            }
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        // Video frames pass through; each AAC frame gives 1024 silent mono samples.
        decoder("c2.host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, (in, out) -> out.put(in));
        decoder("c2.host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]);
        });
    }

    private static void decoder(String name, String mime, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false);
        if (mime.startsWith("video/")) {
            builder.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        MediaCodecInfo.CodecCapabilities caps = builder.build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(true).setCapabilities(caps).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
    }

    /** Starts the catalog stand-in on a free port and saves it as the app's server (and update source). */
    public static CatalogServer catalog(Context app) throws Exception {
        CatalogServer server = new CatalogServer(Integer.getInteger("catalog.port", 0), new File("target/catalog"));
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putString("server_host", "127.0.0.1:" + server.port())
                .putString("update_url", server.base() + "/update.json").commit();
        return server;
    }
}

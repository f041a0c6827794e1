package com.galnotor.live.player;

import android.content.Context;
import android.os.Looper;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;

import java.util.ArrayList;

/**
 * Фабрика рендереров для приставок: включён fallback декодеров, фабрика адаптеров кодека
 * обёрнута в {@link StbMediaCodecAdapterFactory}, на HiSilicon асинхронная очередь
 * MediaCodec отключена.
 */
final class StbRenderersFactory extends DefaultRenderersFactory {

    /**
     * Fallback lets the player try the next decoder when one fails to initialise. Async queueing
     * is turned off only on HiSilicon.
     */
    public StbRenderersFactory(Context context) {
        super(context);
        setEnableDecoderFallback(true);
        if (StbMediaCodecAdapterFactory.isHisiStb()) {
            forceDisableMediaCodecAsynchronousQueueing();
        }
    }

    /**
     * Each call wraps whatever super returns in a new wrapper.
     */
    @Override
    public MediaCodecAdapter.Factory getCodecAdapterFactory() {
        // Ключи формата срезаются непосредственно перед созданием адаптера кодека.
        return new StbMediaCodecAdapterFactory(super.getCodecAdapterFactory());
    }

    /**
     * Текстовые рендереры создаёт super; здесь у каждого {@link TextRenderer} включается legacy decoding.
     */
    @Override
    public void buildTextRenderers(
            Context context,
            TextOutput output,
            Looper outputLooper,
            int extensionRendererMode,
            ArrayList<Renderer> out) {
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
        // Only the TextRenderer instances in out get the flag; other renderers added by super are
        // left as they are.
        for (int i = 0; i < out.size(); i++) {
            Renderer r = out.get(i);
            if (r instanceof TextRenderer) {
                ((TextRenderer) r).experimentalSetLegacyDecodingEnabled(true);
            }
        }
    }
}

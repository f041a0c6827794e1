package com.galnotor.live.player.render;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A view the player draws video into. Aspect modes: 0 the video's own shape, 4 stretched to
 * 16:9, 5 stretched to 4:3; the picture is fitted inside the view and centred.
 */
public interface IRenderView {
    int AR_ORIGINAL = 0;
    int AR_16_9 = 4;
    int AR_4_3 = 5;

    View getView();

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    void setAspectRatio(int mode);

    void setVideoSize(int width, int height);

    void setVideoSampleAspectRatio(int num, int den);

    /** What the player binds to: a SurfaceHolder where the view has one, else a Surface. */
    interface ISurfaceHolder {
        SurfaceHolder getSurfaceHolder();

        Surface openSurface();
    }

    interface IRenderCallback {
        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }

    /** The size of the picture inside a view of the given specs: {width, height}. */
    static int[] measure(int widthSpec, int heightSpec, int mode, int videoW, int videoH, int sarNum, int sarDen) {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        if (videoW <= 0 || videoH <= 0 || w <= 0 || h <= 0) return new int[] {w, h};
        float ratio = mode == AR_16_9 ? 16f / 9f : mode == AR_4_3 ? 4f / 3f
                : videoW * (sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1f) / videoH;
        return w > h * ratio ? new int[] {Math.round(h * ratio), h} : new int[] {w, Math.round(w / ratio)};
    }
}

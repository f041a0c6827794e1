/*
 * A TextureView that is its own SurfaceTextureListener and forwards availability, size changes and
 * destruction to its render callbacks. It has no SurfaceHolder, so players bind through
 * openSurface, which wraps the view's SurfaceTexture in a Surface on first use. That Surface is
 * released and dropped when the texture is destroyed.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video on a TextureView, which composes with the views above it (used on newer Android).
 */
public final class PlayerTextureView extends TextureView implements IRenderView, TextureView.SurfaceTextureListener, IRenderView.ISurfaceHolder {
    private final CopyOnWriteArrayList<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private Surface surface;
    private int aspect;
    private int videoW;
    private int videoH;
    private int sarNum;
    private int sarDen;

    public PlayerTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override public View getView() { return this; }
    @Override public SurfaceHolder getSurfaceHolder() { return null; }

    @Override
    public Surface openSurface() {
        SurfaceTexture texture = getSurfaceTexture();
        // Null until the SurfaceTexture exists; afterwards the same Surface is returned until the
        // texture is destroyed.
        if (surface == null && texture != null) surface = new Surface(texture);
        return surface;
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        callbacks.add(callback);
        // isAvailable is true once the SurfaceTexture exists, so a late callback still learns of
        // it.
        if (isAvailable()) callback.onSurfaceCreated(this, getWidth(), getHeight());
    }

    @Override public void removeRenderCallback(IRenderCallback callback) { callbacks.remove(callback); }

    @Override public void setAspectRatio(int mode) { aspect = mode; requestLayout(); }

    @Override public void setVideoSize(int width, int height) { videoW = width; videoH = height; requestLayout(); }

    @Override public void setVideoSampleAspectRatio(int num, int den) { sarNum = num; sarDen = den; requestLayout(); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int[] size = IRenderView.measure(widthSpec, heightSpec, aspect, videoW, videoH, sarNum, sarDen);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        for (IRenderCallback c : callbacks) c.onSurfaceCreated(this, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // A TextureView reports no pixel format, so 0 is passed.
        for (IRenderCallback c : callbacks) c.onSurfaceChanged(this, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        for (IRenderCallback c : callbacks) c.onSurfaceDestroyed(this);
        // Dropping the wrapper makes the next openSurface wrap the new SurfaceTexture instead of a
        // released one.
        if (surface != null) surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * No per-frame work: the TextureView composites each frame itself.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

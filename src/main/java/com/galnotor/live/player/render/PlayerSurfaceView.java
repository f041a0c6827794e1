/*
 * A SurfaceView that registers itself as its holder's callback and forwards the surface's
 * creation, change and destruction to every render callback in a copy-on-write list. It hands
 * players both the holder and its Surface, and sizes itself with IRenderView.measure.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video on a SurfaceView: the default, and the one that takes tunneled playback.
 */
public final class PlayerSurfaceView extends SurfaceView implements IRenderView, SurfaceHolder.Callback, IRenderView.ISurfaceHolder {
    private final CopyOnWriteArrayList<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private int aspect;
    private int videoW;
    private int videoH;
    private int sarNum;
    private int sarDen;

    public PlayerSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override public View getView() { return this; }
    @Override public SurfaceHolder getSurfaceHolder() { return getHolder(); }
    @Override public Surface openSurface() { return getHolder().getSurface(); }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        callbacks.add(callback);
        // A callback added after the surface is valid would miss surfaceCreated, so it is told at
        // once with the view's size.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            callback.onSurfaceCreated(this, getWidth(), getHeight());
        }
    }

    @Override public void removeRenderCallback(IRenderCallback callback) { callbacks.remove(callback); }

    @Override public void setAspectRatio(int mode) { aspect = mode; requestLayout(); }

    @Override public void setVideoSize(int width, int height) { videoW = width; videoH = height; requestLayout(); }

    @Override public void setVideoSampleAspectRatio(int num, int den) { sarNum = num; sarDen = den; requestLayout(); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Same fit as the other render views: a 1920x1080 spec in 4:3 mode gives 1440x1080.
        int[] size = IRenderView.measure(widthSpec, heightSpec, aspect, videoW, videoH, sarNum, sarDen);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Creation reports the view's width and height; the holder's own size arrives through
        // surfaceChanged.
        for (IRenderCallback c : callbacks) c.onSurfaceCreated(this, getWidth(), getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        for (IRenderCallback c : callbacks) c.onSurfaceChanged(this, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing is released here: the Surface belongs to the holder, and callbacks must stop
        // using it before this returns.
        for (IRenderCallback c : callbacks) c.onSurfaceDestroyed(this);
    }
}

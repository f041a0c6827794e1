/*
 * A GLSurfaceView that is its own renderer. On the GL thread it creates an external texture, a
 * shader program, a SurfaceTexture and a Surface for the player to decode into. Each new frame
 * calls requestRender, so onDrawFrame latches it and draws it over a full-screen quad, passing a
 * one-line offset to the shader when blending. Render callbacks learn of the Surface through posts
 * to the UI thread; getSurfaceHolder returns null, so users bind with openSurface.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Video drawn through OpenGL, so that interlaced pictures can be deinterlaced: each output line is
 * the blend of two neighbouring source lines. Deint mode 2 always blends; mode 1 (auto) blends
 * standard-definition pictures (576 lines or fewer), where broadcast video is interlaced.
 */
public final class PlayerGlView extends GLSurfaceView implements IRenderView, GLSurfaceView.Renderer, IRenderView.ISurfaceHolder {
    private static final String VERTEX = "attribute vec4 pos; attribute vec2 uv; uniform mat4 st; varying vec2 tc;"
            + "void main() { gl_Position = pos; tc = (st * vec4(uv, 0.0, 1.0)).xy; }";
    /**
     * With lineStep above zero each pixel is the average of its texel and the texel one source
     * line further in texture space; zero samples once.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES tex; uniform float lineStep; varying vec2 tc;"
            + "void main() { vec4 a = texture2D(tex, tc);"
            + " gl_FragColor = lineStep > 0.0 ? mix(a, texture2D(tex, tc + vec2(0.0, lineStep)), 0.5) : a; }";

    private final CopyOnWriteArrayList<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final float[] texMatrix = new float[16];
    /**
     * Four vertices of x, y, u, v form a triangle strip covering clip space -1..1 with texture
     * 0..1; glVertexAttribPointer needs a direct buffer in native order.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
    /**
     * Written from the UI thread and read on the GL thread in onDrawFrame, hence volatile.
     */
    private volatile int deintMode = 1;
    private SurfaceTexture texture;
    private Surface surface;
    private int program;
    private int aspect;
    private int videoW;
    private int videoH;
    private int sarNum;
    private int sarDen;

    public PlayerGlView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // GLSurfaceView accepts setRenderMode only after setRenderer; drawing then happens only
        // when requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setDeintMode(int mode) {
        deintMode = mode;
    }

    @Override public View getView() { return this; }
    @Override public SurfaceHolder getSurfaceHolder() { return null; }
    @Override public Surface openSurface() { return surface; }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        callbacks.add(callback);
        // A callback added after the surface exists is told at once, with the view's current size.
        if (surface != null) callback.onSurfaceCreated(this, getWidth(), getHeight());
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
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        texture = new SurfaceTexture(tex[0]);
        // The listener may run on another thread; requestRender is callable from any thread and
        // schedules onDrawFrame.
        texture.setOnFrameAvailableListener(t -> requestRender());
        surface = new Surface(texture);
        // Callbacks run on the UI thread, as with the other render views, not on the GL thread.
        post(() -> {
            for (IRenderCallback c : callbacks) c.onSurfaceCreated(this, getWidth(), getHeight());
        });
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        post(() -> {
            for (IRenderCallback c : callbacks) c.onSurfaceChanged(this, 0, width, height);
        });
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // updateTexImage must run on the thread that owns the GL context; the transform matrix
        // maps the quad's uv onto the latched frame.
        texture.updateTexImage();
        texture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        // Worked: auto with 576 lines gives lineStep 1/576, about 0.0017; auto with 720 lines, or
        // mode 0, gives 0 and no blend.
        boolean blend = deintMode == 2 || (deintMode == 1 && videoH > 0 && videoH <= 576);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "lineStep"), blend && videoH > 0 ? 1f / videoH : 0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "st"), 1, false, texMatrix, 0);
        int pos = GLES20.glGetAttribLocation(program, "pos");
        int uv = GLES20.glGetAttribLocation(program, "uv");
        quad.position(0);
        // Stride 16 bytes is four floats; positioning at 2 makes the uv pointer start at each
        // vertex's third float.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Users are told first, so they stop rendering into the Surface before it and the
        // SurfaceTexture are released. Nulling both keeps addRenderCallback from reporting a dead
        // surface.
        for (IRenderCallback c : callbacks) c.onSurfaceDestroyed(this);
        super.surfaceDestroyed(holder);
        if (surface != null) surface.release();
        if (texture != null) texture.release();
        surface = null;
        texture = null;
    }
}

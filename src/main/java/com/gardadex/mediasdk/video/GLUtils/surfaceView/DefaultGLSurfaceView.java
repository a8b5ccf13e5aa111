/*
 * Hosts one frame renderer on a GLSurfaceView and serves as its GL callback. Most public setters
 * queue their renderer work onto the GL thread with queueEvent, so renderer creation, parameter
 * changes, initData and destroy run there in call order. setGLRenderer must be queued before
 * initData, because initData does nothing while no renderer exists. Frame data is copied on the
 * caller's thread by requestRender(int, ByteBuffer), which then queues a render request, and
 * onDrawFrame draws whatever the renderer holds. rendererLock guards the renderer swap in
 * setGLRenderer against getBuffer and the queued setup tasks.
 */
package com.gardadex.mediasdk.video.GLUtils.surfaceView;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.gardadex.mediasdk.constant.VideoStrategy;
import com.gardadex.mediasdk.video.GLUtils.renderer.IGLRenderer;
import com.gardadex.mediasdk.video.GLUtils.renderer.texture.CallbackOesRenderer;
import com.gardadex.mediasdk.video.GLUtils.renderer.texture.OesRenderer;
import com.gardadex.mediasdk.video.GLUtils.renderer.yuv.DefaultYuvRenderer;
import com.gardadex.mediasdk.video.GLUtils.renderer.yuv.MirrorYuvRenderer;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DefaultGLSurfaceView extends GLSurfaceView implements
        GLSurfaceView.Renderer {
    private static final String TAG = "DefaultGLSurfaceView";
    private int mBeautyType = IGLRenderer.NO_BEAUTY;
    private boolean mBeautyTypeChanged = false;
    private int mVideoStragey = -1;
    protected EGLContext mEglContext;
    protected IGLRenderer mGLFRenderer;
    private int uid = -1;
    /**
     * When true, the next setBeauty call resends the beauty type even if it has not changed.
     * Surface creation, renderer creation and destroy all change it.
     */
    private boolean isInit = false;
    private final Object rendererLock = new Object();


    public DefaultGLSurfaceView(Context context) {
        super(context);
        // Must come before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public DefaultGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        // Only this constructor keeps the EGL context alive across pause.
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.f, 0.f, 0.f, 0.f);
        // Stored so other code can share the context through getEGLContext. While it is
        // EGL_NO_CONTEXT, onDrawFrame draws nothing.
        mEglContext = EGL14.eglGetCurrentContext();
        Log.d(TAG, "eglGetCurrentContext");
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            Log.d(TAG, "eglGetCurrentContext failed");
        }
        isInit = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);
        // Queued so it runs after any renderer setup already queued. The program is rebuilt only
        // when the renderer reports a new size.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mGLFRenderer != null && mGLFRenderer.setSurWH(width, height) > 0) {
                    mGLFRenderer.initData();
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (mEglContext != EGL14.EGL_NO_CONTEXT && mGLFRenderer != null) {
            mGLFRenderer.draw();
        }
    }

    /**
     * The strategy is stored at once but read inside the task. An unknown value creates no
     * renderer, and any existing renderer gets setProgram again.
     */
    public void setGLRenderer(int strategy) {
        this.mVideoStragey = strategy;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (rendererLock) {
                    switch (mVideoStragey) {
                        case VideoStrategy.enLibraryStrategy:
                            mGLFRenderer = new DefaultYuvRenderer(mVideoStragey);
                            break;
                        case VideoStrategy.enOpenGLStrategy:
                            mGLFRenderer = new MirrorYuvRenderer(mVideoStragey);
                            break;
                        case VideoStrategy.enDirectStrategy:
                            mGLFRenderer = new OesRenderer(mVideoStragey);
                            break;
                    }
                    if (mGLFRenderer != null) {
                        // Forces the next setBeauty to apply its type to the new program.
                        isInit = true;
                        mGLFRenderer.setProgram();
                        mGLFRenderer.setDrawEnable(true);
                    }
                }
            }
        });
    }

    public int initData(final int picWidth, final int picHeight, final int surfaceWidth,
                        final int surfaceHeight, final int mirrorWidth, final int mirrorHeight,
                        final boolean isFront, final boolean isLocal, final int direction) {
        // Returns 0 at once, before the queued work has run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (rendererLock) {
                    if (mGLFRenderer != null) {
                        mGLFRenderer.setParams(picWidth, picHeight, surfaceWidth,
                                surfaceHeight, mirrorWidth, mirrorHeight,
                                isFront, isLocal, direction);
                        mGLFRenderer.initData();
                        // Runs after initData, so the frame buffer is set up on the freshly
                        // rebuilt program.
                        if (mVideoStragey == VideoStrategy.enOpenGLStrategy && mGLFRenderer instanceof MirrorYuvRenderer) {
                            ((MirrorYuvRenderer) mGLFRenderer).setMirrorSize(mirrorWidth,mirrorHeight);
                        }
                    }
                }
            }
        });
        return 0;
    }

    public void setNoBlack(final boolean noBlack) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mGLFRenderer != null) {
                    mGLFRenderer.setNoBlack(noBlack);
                    mGLFRenderer.initData();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "surface onAttachedToWindow(): ");
        super.onAttachedToWindow();
        // Frames are drawn only when requestRender is called, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * With no renderer, this only marks the type for resending. With a renderer, it queues the
     * type when marked or changed; for example, two calls with type 1 after renderer creation
     * queue the first and skip the second.
     */
    public void setBeauty(final int beautyType, float smooth, float whiteness) {
        if (null == mGLFRenderer) {
            isInit = true;
        } else {
            if (isInit || mBeautyType != beautyType) {
                isInit = false;
                mBeautyType = beautyType;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (mGLFRenderer != null) {
                            mGLFRenderer.setBeautyType(mBeautyType);
                        }
                    }
                });
            }
        }
    }

    public void requestRender(boolean status) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                DefaultGLSurfaceView.this.requestRender();
            }
        });
        // The draw flag changes at once on the caller's thread, while the render itself is queued.
        // The renderer is read once, since a queued destroy may clear the field meanwhile.
        IGLRenderer renderer = mGLFRenderer;
        if (renderer != null) {
            renderer.setDrawEnable(status);
        }
    }

    public void destory() {
        // The lock only covers queueing; the queued task itself runs without it.
        synchronized (rendererLock) {
            if (mGLFRenderer != null) {
                // The OES frame listener is cleared on the calling thread, while destroy is queued
                // to the GL thread.
                if (mGLFRenderer instanceof OesRenderer) {
                    ((OesRenderer) mGLFRenderer).clearFrameListener();
                }
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // An earlier queued destroy may already have cleared the renderer.
                        if (mGLFRenderer != null) {
                            mGLFRenderer.destroy();
                        }
                        mGLFRenderer = null;
                        isInit = false;
                    }
                });
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    public EGLContext getEGLContext() {
        return mEglContext;
    }

    /**
     * Only YUV renderers take the new size, but every renderer rebuilds its program.
     */
    public void resetPicData(final int picWidth, final int picHeight) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (rendererLock) {
                    if (mGLFRenderer != null) {
                        setPicParams(picWidth, picHeight);
                        mGLFRenderer.initData();
                    }
                }
            }
        });
    }

    public void setPicParams(int picWidth, int picHeight) {
        if (mGLFRenderer != null && mGLFRenderer instanceof DefaultYuvRenderer) {
            ((DefaultYuvRenderer) mGLFRenderer).setPicSize(picWidth, picHeight);
        }
    }

    public void requestRender(int format, ByteBuffer nV420Data) {
        if (mGLFRenderer != null) {
            // The frame is copied synchronously on the caller's thread, and the GL thread uploads
            // it later under the renderer's own lock. Other renderers get only the render request.
            if (mGLFRenderer instanceof DefaultYuvRenderer) {
                ((DefaultYuvRenderer) mGLFRenderer).updateFrame(format, nV420Data);
            }
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    DefaultGLSurfaceView.this.requestRender();
                }
            });
        }
    }

    /**
     * Returns null unless the mirror renderer is active and its program has a pixel buffer.
     */
    public ByteBuffer getBuffer() {
        if (mGLFRenderer != null) {
            synchronized (rendererLock) {
                if (mGLFRenderer instanceof MirrorYuvRenderer) {
                    return ((MirrorYuvRenderer) mGLFRenderer).getBuffer();
                }
            }
        }
        return null;
    }

    public void setOnDrawCallback(final CallbackOesRenderer.DrawCallback callback) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The first callback stays in place; later callbacks are ignored while a listener
                // is set.
                if (mGLFRenderer != null && mGLFRenderer instanceof CallbackOesRenderer) {
                    if (!((CallbackOesRenderer) mGLFRenderer).hasFrameListener()) {
                        ((CallbackOesRenderer) mGLFRenderer).setFrameListener(callback);
                    }
                }
            }
        });
    }

    /**
     * Returns -1 with no renderer, 0 for a non-OES renderer, and otherwise the OES renderer's
     * consumed texture id.
     */
    public int getTexturesOesUid() {
        if (mGLFRenderer == null) {
            return -1;
        }
        if (mGLFRenderer instanceof OesRenderer) {
            return ((OesRenderer) mGLFRenderer).consumeTextureId();
        }
        return 0;
    }

    public void setTransformMatrix(float[] matrix) {
        if (mGLFRenderer != null && mGLFRenderer instanceof OesRenderer) {
            ((OesRenderer) mGLFRenderer).setTransformMatrix(matrix);
        }
    }

    /**
     * Maps the flag to direction 1 or 0. For the YUV renderers, the change shows only after the
     * next initData; the method returns 0 before the task runs.
     */
    public int setFullScreen(final boolean isFullScreen) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mGLFRenderer != null) {
                    if (isFullScreen) {
                        mGLFRenderer.setDirection(1);
                    } else {
                        mGLFRenderer.setDirection(0);
                    }
                }
            }
        });
        return 0;
    }
}

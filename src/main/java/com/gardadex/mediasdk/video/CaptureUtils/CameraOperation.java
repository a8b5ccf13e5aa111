package com.gardadex.mediasdk.video.CaptureUtils;

import android.graphics.SurfaceTexture;

/**
 * One camera capturer driven by VideoCapturer. Frames reach native code through the on_* methods
 * with the handle the capturer was built with.
 */
public abstract class CameraOperation {

    /**
     * Stores the requested capture size and frame rate; used when the camera next opens.
     */
    public abstract int setCaptureParams(int width, int height, int fps);

    /**
     * Opens camera index and starts delivering frames.
     */
    public abstract int start(int index);

    /**
     * Sets the video strategy: 2 delivers frames through getSurfaceTexture, others as byte frames.
     */
    public abstract int setStrategy(int strategy);

    /**
     * Returns the capture height chosen when the camera opened.
     */
    public abstract int getCaptureHeight();

    /**
     * Returns the capture width chosen when the camera opened.
     */
    public abstract int getCaptureWidth();

    /**
     * Stops capture; once started, native code hears it through on_capture_stop.
     */
    public abstract int stop();

    public abstract int close();

    /**
     * true turns the torch on, false off; -1 when no camera is open.
     */
    public abstract int switchFlash(boolean on);

    /**
     * true while a new surface texture waits to be taken with getSurfaceTexture.
     */
    public abstract boolean hasNewSurfaceTexture();

    public abstract SurfaceTexture getSurfaceTexture();

    /**
     * A 4:2:0 frame of width x height in format; rotate180 is true for camera 0.
     */
    public native int on_capture(long ptr, byte[] data, int width, int height, int format, boolean rotate180);

    /**
     * The surface texture holds a new frame (strategy 2); back is true for camera 0.
     */
    public native int on_capture_frame_available(long ptr, int format, int width, int height, boolean back);

    /**
     * Capture has stopped; called on the capture thread as its last message.
     */
    public native int on_capture_stop(long ptr);
}

/*
 * Captures video from the legacy Android camera API and passes each frame, tagged with the handle
 * given to the constructor, to the on_capture family of callbacks. The expected order is
 * setCaptureParams for the target size and rate, setStrategy to build the SurfaceTexture the
 * camera previews into, then start. start creates a capture thread and main-thread handler, opens
 * and configures the camera through CameraSession and starts preview; stop tears all of this down.
 * In the default path, frames arrive in previewCallback through a single reusable buffer, are
 * copied and posted to the capture thread, and the buffer goes back to the camera after a delay
 * that paces delivery to the frame rate. With strategy 2 no buffer is registered and the
 * SurfaceTexture's frame-available event is forwarded instead.
 */
package com.gardadex.mediasdk.video.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.gardadex.mediasdk.video.CaptureUtils.CameraOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

  /**
   * The camera, the callback buffer and the capture size are written while opening and read by the
   * preview callback and the runnables it posts.
   */
  public final class CameraCapturer extends CameraOperation {
    private static final String CAM_TAG = "CameraOperation1";

    /**
     * Actual preview size; it starts equal to the target and is replaced by the size chosen from
     * the camera's supported list when it opens.
     */
    protected int captureWidth;
    protected int captureHeight;
    private SurfaceTexture surfaceTexture;

    /**
     * Opaque value passed back unchanged to every on_capture call.
     */
    private long handle = 0;
    private Camera camera = null;
    /**
     * Defaults used when setCaptureParams is never called.
     */
    protected int targetWidth = 640;
    protected int targetHeight = 320;
    protected int frameRate = 15;
    protected int frameBufferSize = 0;
    /**
     * Integer division: 15 fps gives 66 ms, not 66.67.
     */
    protected long frameIntervalMs = 1000 / frameRate;

    private int cameraIndex = 0;
    /**
     * Overwritten on open by an entry of the sorted supported-format list.
     */
    private int previewFormat = ImageFormat.YV12;
    private ReentrantLock cameraLock = new ReentrantLock();

    private CameraSession cameraSession = new CameraSession();

    /**
     * Formats sorted ascending; formatIndex is the one being tried and advances on each failed
     * configuration attempt.
     */
    private List<Integer> supportedFormats = new ArrayList<>();
    private int formatIndex = 0;
    /**
     * The only buffer registered with the camera, so no preview frame is delivered while it is
     * out.
     */
    private byte[] callbackBuffer = null;

    private long nextDelayMs = 0;
    /**
     * Uptime when the buffer was last handed back; the pacing delay is measured from it.
     */
    private long lastFrameTime = 0;
    /**
     * Neither stop nor start resets this, so only the first four frames after construction are
     * dropped.
     */
    private int skippedFrames = 0;

    private HandlerThread captureThread = null;
    private Handler captureHandler = null;
    private Handler mainHandler = null;

    /**
     * Once set, frames are no longer scanned for blackness; stop does not clear it.
     */
    private boolean nonBlackFrameSeen = false;
    private Runnable bufferRequester;

    //strategy
    private int strategy = 0;
    /**
     * Set by stop so the next setStrategy builds a texture even when the strategy number is
     * unchanged.
     */
    private boolean needsStrategyUpdate = true;

    private int pendingCount = 0;
    private boolean textureReady = false;

    public CameraCapturer(long handle) {
        this.handle = handle;
    }

    @Override
    public int setCaptureParams(int width, int height, int fps) {
        targetWidth = width;
        targetHeight = height;

        captureWidth = targetWidth;
        captureHeight = targetHeight;

        // A non-positive fps falls back to 15, which also keeps the interval division below from
        // dividing by zero.
        frameRate = fps <= 0 ? 15 : fps;
        // 4:2:0 frames take 1.5 bytes per pixel, so 640x480 gives 460800 bytes; recomputed once
        // the camera's real size is chosen.
        frameBufferSize = captureWidth * captureHeight * 3 / 2;
        frameIntervalMs = 1000 / frameRate;
        return 0;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int start(int index) {
        Log.v(CAM_TAG, "CameraStart capture cameraidx = " + index);
        // stop nulls the thread after joining it, so a fresh thread is normally created here.
        if (captureThread == null) {
            captureThread = new HandlerThread("VideoCapturer");
            captureThread.start();
        } else if (!captureThread.isAlive()) {
            captureThread.start();
        }

        // getLooper blocks until the new thread has prepared its looper, so the handler is bound
        // to a live queue.
        captureHandler = new Handler(captureThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // Opening uses the SurfaceTexture from setStrategy and may reset cameraIndex to 0; the
        // results of openCamera and startPreview are not checked, and start returns 0 either way.
        cameraIndex = index;
        cameraSession.openCamera();
        cameraSession.startPreview();

        // Returns the single buffer to the camera and restarts the pacing clock; previewCallback
        // posts it on the main handler with a delay.
        bufferRequester = new Runnable() {
            public void run() {
                lastFrameTime = SystemClock.uptimeMillis();
                if (camera!=null){
                    camera.addCallbackBuffer(callbackBuffer);
                }else {
                    Log.i(CAM_TAG, "run: mCamera = null");
                }
            }
        };
        return 0;
    }


    /**
     * Builds a new SurfaceTexture only when the strategy changes or after a stop. It raises
     * textureReady so hasNewSurfaceTexture reports the new texture.
     */
    @Override
    public int setStrategy(int stragety) {
        Log.d(CAM_TAG, "setVideoStragey: "+stragety);
        if (this.strategy != stragety || this.needsStrategyUpdate) {
            this.strategy = stragety;

            this.surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            this.textureReady = true;
            this.needsStrategyUpdate = false;
        }
        return 0;
    }

    @Override
    public int getCaptureHeight() {
        return captureHeight;
    }

    @Override
    public int getCaptureWidth() {
        return captureWidth;
    }

    @Override
    public boolean hasNewSurfaceTexture() {
        return textureReady;
    }

    @Override
    public int stop() {
        //stop preview.
        if (mainHandler!=null) {
            // Drops a pending buffer return so nothing is handed to the camera after release.
            mainHandler.removeCallbacks(bufferRequester);
            mainHandler = null;
            callbackBuffer = null;
        }

        if (camera !=null) {
            // Callbacks are cleared before stopPreview and release so no frame reaches
            // previewCallback during teardown.
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (captureHandler != null){
            // Posted before the thread quits; quitSafely still delivers messages already due, so
            // on_capture_stop runs before join returns.
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    on_capture_stop(handle);
                }
            });
        }

        stopCaptureThread();
        // Forces the next setStrategy call to create a fresh texture.
        needsStrategyUpdate = true;
        return 0;
    }

    @Override
    public int close() {
        return 0;
    }

    private void stopCaptureThread() {
        if (captureThread != null) {
            captureThread.quitSafely();
            try {
                // Waits for the capture thread's queue to drain; if interrupted, the thread and
                // handler fields are left set.
                captureThread.join();
                captureThread = null;
                captureHandler = null;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets the capture size from the camera's preview sizes by the rule below.
     */
    private void chooseBestSize(Camera.Parameters parameters) {
        List<Point> sizes = new ArrayList<>();
        for (Camera.Size sz : parameters.getSupportedPreviewSizes()) {
            sizes.add(new Point(sz.width, sz.height));
        }
        // Sizes are copied into Points so the static selector below can run without a camera.
        Point best = chooseBestSize(sizes, targetWidth, targetHeight);
        captureWidth = best.x;
        captureHeight = best.y;
    }

    /**
     * Requires at least one supported size. An exact match wins. Otherwise the size whose width
     * exceeds the target by the least is used. If the largest size is smaller than the target in
     * either dimension, the largest is used as is.
     * Sizes are width (x) by height (y); Camera2Capture applies the same rule.
     */
    static Point chooseBestSize(List<Point> sizes, int targetWidth, int targetHeight) {
        // Only the first and last entries are compared, so the list is taken as sorted by width in
        // either direction and the wider end stands for the largest.
        Point size = sizes.get(0);
        Point largest = sizes.get(sizes.size() - 1);
        if (size.x > largest.x) {
            largest = size;
        }

        boolean canFindSameSize = false;

        // If the largest size is below the target in either dimension, the search is skipped.
        if (largest.x >= targetWidth && largest.y >= targetHeight) {
            int diffW = Integer.MAX_VALUE;
            int diffH = Integer.MAX_VALUE;

            for (Iterator<Point> iterator = sizes.iterator(); iterator
                    .hasNext();) {
                Point sz = iterator.next();

                Log.i(CAM_TAG, "support size:" + sz.x + "x" + sz.y);

                // Only non-negative excesses count, and diffW and diffH are tracked separately, so
                // they may come from different sizes.
                int newW = sz.x - targetWidth;
                int newH = sz.y - targetHeight;

                if (newW >= 0 && newW < diffW) {
                    diffW = newW;
                }
                if (newH >= 0 && newH < diffH) {
                    diffH = newH;
                }

                if (sz.x == targetWidth && sz.y == targetHeight) {
                    canFindSameSize = true;
                    largest = sz;
                    Log.i(CAM_TAG, "mapping correct size, find.");
                    break;
                }
            }

            // Without an exact match the smallest width excess decides and height is not checked;
            // among sizes sharing it, the last in the list wins. Example: target 640x360 among
            // 1920x1080, 1280x720, 640x480, 320x240 gives diffW 0 and picks 640x480.
            if (!canFindSameSize) {
                if (diffW != Integer.MAX_VALUE) {
                    for (Iterator<Point> iterator = sizes.iterator(); iterator.hasNext();) {
                        Point sz = iterator.next();
                        if (sz.x - targetWidth == diffW) {
                            largest = sz;
                        }
                    }
                }
                else {
                    for (Iterator<Point> iterator = sizes.iterator(); iterator.hasNext();) {
                        Point sz = iterator.next();
                        if (sz.y - targetHeight == diffH) {
                            largest = sz;
                        }
                    }
                }
            }
        }

        Log.i(CAM_TAG, "find size:" + largest.x + "x" + largest.y);
        return largest;
    }

    /**
     * Clears the flag, so hasNewSurfaceTexture reports each new texture only once.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        this.textureReady = false;
        return this.surfaceTexture;
    }

    @Override
    public int switchFlash(boolean torchOn) {
        // Returns 0 on success, and -1 when no camera is open or the parameters are rejected.
        int mRet = -1;
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                if (torchOn) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(parameters);
                mRet = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mRet;
    }


    /**
     * Opens, configures and starts the camera, working directly on the outer class's fields.
     */
    private final class CameraSession {

        public boolean openCamera(){
            // If the requested index throws, tries camera 0 once; the field itself changes, so
            // focus and rotation choices later see index 0.
            boolean ret = false;
            try {
                Log.v(CAM_TAG, "CameraOpen camera " + cameraIndex);
                ret = tryOpenCamera(cameraIndex, false);
            } catch (final RuntimeException e) {
                Log.e(CAM_TAG, "CameraOpen camera " + cameraIndex + " failed!" + e);
                if (cameraIndex != 0) {
                    cameraIndex = 0;
                    try {
                        ret = tryOpenCamera(cameraIndex, false);
                    } catch (final RuntimeException e1) {
                        Log.e(CAM_TAG, "CameraOpen camera " + cameraIndex + " failed!" + e1);
                        ret = false;
                    }
                }
            }
            finally {
                Log.d(CAM_TAG, "Open camera result:" + ret);
            }
            return ret;
        }


        /**
         * The parameter shadows the field; the retry below passes the same index with isRetry set.
         */
        private boolean tryOpenCamera(int cameraIndex, boolean isRetry) {
            boolean ret = true;
            // Held for the whole attempt; ReentrantLock lets the recursive retry lock again, and
            // each level unlocks in its own finally.
            cameraLock.lock();
            try{
                camera = Camera.open(cameraIndex);
                Camera.Parameters parameters = camera.getParameters();

                ret = selectPreviewFormat(parameters, isRetry);
                // All supported formats have been tried.
                if (!ret) {
                    return false;
                }

                Log.i(CAM_TAG, "camera output format:" + previewFormat);
                parameters.setPreviewFormat(previewFormat);
                parameters.setPictureFormat(ImageFormat.JPEG);

                Log.i(CAM_TAG, "CameraOpen: mWidth:" + captureWidth+" mHeight:" + captureHeight);
                parameters.setPreviewSize(captureWidth, captureHeight);

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, cameraInfo);

                int degress = 0;
                int degrees = 0;

                // degress is always 0. A front camera's angle is inverted: orientation 270 gives
                // (360 - 270) % 360 = 90, while a back camera with orientation 90 keeps 90.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    degrees = (cameraInfo.orientation + degress) % 360;
                    degrees = (360 - degrees) % 360;
                } else {
                    degrees = (cameraInfo.orientation - degress + 360) % 360;
                }

                camera.setDisplayOrientation(degrees);
                /**
                 *Parameters.FOCUS_MODE_AUTO
                 * Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                 * Parameters.FOCUS_MODE_CONTINUOUS_VIDEO (use this)
                 * Parameters.FOCUS_MODE_EDOF
                 * Parameters.FOCUS_MODE_FIXED
                 * Parameters.FOCUS_MODE_INFINITY
                 * Parameters.FOCUS_MODE_MACRO
                 * */
                if (cameraIndex == 0) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                camera.setParameters(parameters);

                // The camera previews into the texture built by setStrategy.
                camera.setPreviewTexture(surfaceTexture);

                // strategy 2 takes frames from the surface texture instead of preview callbacks
                if (strategy != 2) {
                    camera.setPreviewCallbackWithBuffer(previewCallback);
                    camera.addCallbackBuffer(callbackBuffer);
                }
                // Starts the pacing clock before the first frame arrives.
                lastFrameTime = SystemClock.uptimeMillis();
            }
            catch (final Exception e) {
                Log.e(CAM_TAG, "camera :" + e);
                // retry with the next preview format only if the camera itself was opened
                if (camera != null) {
                    camera.release();
                    camera = null;
                    // The recursion ends when selectPreviewFormat runs out of formats and returns
                    // false.
                    return tryOpenCamera(cameraIndex, true);
                }
                // A camera that did not open goes to openCamera, which falls back to camera 0.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                ret = false;
            }
            finally {
                cameraLock.unlock();
            }
            return ret;
        }


        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private boolean startPreview() {
            boolean ret = false;
            Log.i(CAM_TAG, "CameraStart: ");

            // The listener runs on the capture thread; its last argument is true only for camera
            // index 0.
            if (strategy == 2) {
                if (surfaceTexture != null) {
                    surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            on_capture_frame_available(handle, previewFormat, captureWidth, captureHeight, cameraIndex > 0 ? false : true);
                        }
                    }, captureHandler);
                }
            }

            if (camera != null) {
                // Without an open camera, preview is not started and false is returned.
                camera.startPreview();
                ret = true;
            }

            return ret;
        }

        private boolean selectPreviewFormat(final Parameters parameters, boolean isRetry) {
            boolean ret = false;

            if (!isRetry) {
                // The first attempt copies the supported list, sorts it by constant value and
                // starts from the smallest.
                List<Integer> formats = parameters.getSupportedPreviewFormats();
                supportedFormats.clear();
                supportedFormats.addAll(formats);
                Collections.sort(supportedFormats);
                formatIndex = 0;
                previewFormat = supportedFormats.get(formatIndex);
            }
            else {
                // Each retry moves to the next format in the sorted list.
                ++formatIndex;
                if (formatIndex >= supportedFormats.size()) {
                    return false;
                }
                previewFormat = supportedFormats.get(formatIndex);
            }

            // choose the best camera preview size...
            chooseBestSize(parameters);

            Log.i(CAM_TAG, "camera params, fmt:" + previewFormat + ", size:" + captureWidth + "x" + captureHeight);
            frameBufferSize = captureWidth * captureHeight * 3 / 2;
            // A new buffer per attempt, sized from the size just chosen; previewCallback checks
            // frames against the same size.
            callbackBuffer = new byte[frameBufferSize];
            ret = true;

            return ret;
        }
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera mCamera) {
            if (data == null) {
                Log.i(CAM_TAG, "empty preview frame data.");
                return;
            }

            // A short frame is dropped and the buffer returned at once, bypassing the pacing
            // delay.
            if (data.length < captureWidth * captureHeight * 3 / 2) {
                Log.v(CAM_TAG, "capture length smaller than except!");
                camera.addCallbackBuffer(callbackBuffer);
                return;
            }

            boolean isBlackFrame = false;
            if (!nonBlackFrameSeen)
            {
                // check the first frame is non-black.
                boolean isY0 = true;
                int size = captureWidth * captureHeight;
                int ySizeLen = size;
                ySizeLen >>= 1;
                int i = 0;
                // A frame counts as black when every luma byte in the first width*height bytes is
                // zero.
                for (; i < size; ++i) {
                    if (data[i] != 0) {
                        isY0 = false;
                        break;
                    }
                }
                for (; i < ySizeLen + size; ++i) {
                    if (data[i] != -128) {
                        break;
                    }
                }

                isBlackFrame = isY0;

                if (!isBlackFrame) {
                    Log.i(CAM_TAG, "first non black picture!");
                    nonBlackFrameSeen = true;
                }
            }

            // Frames are dropped until four have been counted.
            if (skippedFrames < 4) {
                ++skippedFrames;
            } else {
                final boolean bk = isBlackFrame;
                // A copy: the buffer goes back to the camera below, maybe before this runs.
                final byte[] frame = data.clone();
                // Runs on the capture thread; black frames are posted but not forwarded.
                captureHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!bk) {
                            String deviceInformation = Build.MANUFACTURER + "-" + Build.MODEL;
                            // The rotation flag is true for camera 0 and false for others, except
                            // that one specific device model string forces true for every camera.
                            boolean isRotate180 = false;
                            if (deviceInformation.equals("Huawei-Nexus 6P"))
                                isRotate180 = true;
                            else if (cameraIndex > 0)
                                isRotate180 = false;
                            else
                                isRotate180 = true;

                            on_capture(handle, frame, captureWidth, captureHeight, previewFormat, isRotate180);
                        }
                    }
                });
            }

            long curTime = SystemClock.uptimeMillis();
            // At 15 fps the interval is 66 ms: a frame arriving 20 ms after the buffer was
            // returned waits 46 ms more, and a late frame waits the 1 ms minimum.
            nextDelayMs = frameIntervalMs - (curTime - lastFrameTime);
            if (nextDelayMs <= 0) {
                nextDelayMs = 1;
            }
            // Once stop has nulled mainHandler the buffer is not returned, so no further frames
            // are delivered.
            if (mainHandler != null){
                mainHandler.postDelayed(bufferRequester, nextDelayMs);
            }
        }
    };

    private static class CameraOpenException extends Exception {}
}

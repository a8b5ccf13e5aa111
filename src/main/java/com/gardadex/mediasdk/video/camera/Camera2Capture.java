package com.gardadex.mediasdk.video.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.mediasdk.video.CaptureUtils.CameraOperation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

  /**
   * Camera2 twin of CameraCapturer. Strategy 2 feeds the surface texture and reports each frame
   * with on_capture_frame_available; other strategies read YUV_420_888 images from an ImageReader
   * and pass them to on_capture packed as NV21. Camera callbacks, frames and native calls run on
   * the capture thread. Frames closer together than the frame interval are dropped.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public final class Camera2Capture extends CameraOperation {
    private static final String CAM_TAG = "CameraOperation2";
    private static final long OPEN_TIMEOUT_MS = 2500;

    protected int captureWidth;
    protected int captureHeight;
    private SurfaceTexture surfaceTexture;

    private long handle = 0;
    private volatile CameraDevice camera = null;
    private volatile CameraCaptureSession captureSession = null;
    private CaptureRequest.Builder requestBuilder = null;
    private ImageReader imageReader = null;
    private Surface outputSurface = null;
    protected int targetWidth = 640;
    protected int targetHeight = 320;
    protected int frameRate = 15;
    protected int frameBufferSize = 0;
    protected long frameIntervalMs = 1000 / frameRate;

    private int cameraIndex = 0;
    // Frames reach native code as NV21 (byte frames) or as the texture; both report this format.
    private int previewFormat = ImageFormat.NV21;
    // Released by the camera state callback once the camera has opened or failed.
    private Semaphore openSignal = new Semaphore(0);

    private CameraSession cameraSession = new CameraSession();
    private byte[] callbackBuffer = null;

    private long lastFrameTime = 0;
    private int skippedFrames = 0;

    private HandlerThread captureThread = null;
    private Handler captureHandler = null;

    //strategy
    private int strategy = 0;
    private boolean needsStrategyUpdate = true;
    private boolean textureReady = false;

    public Camera2Capture(long handle) {
        this.handle = handle;
    }

    /**
     * Stores the requested size and rate, as CameraCapturer does.
     */
    @Override
    public int setCaptureParams(int width, int height, int fps) {
        targetWidth = width;
        targetHeight = height;

        captureWidth = targetWidth;
        captureHeight = targetHeight;

        frameRate = fps <= 0 ? 15 : fps;
        frameBufferSize = captureWidth * captureHeight * 3 / 2;
        frameIntervalMs = 1000 / frameRate;
        return 0;
    }

    /**
     * Starts capture on camera index: the capture thread first, then the camera is opened (waiting
     * for its callback) and the capture session requested.
     */
    @Override
    public int start(int index) {
        Log.v(CAM_TAG, "CameraStart capture cameraidx = " + index);
        if (captureThread == null) {
            captureThread = new HandlerThread("VideoCapturer");
            captureThread.start();
        }

        captureHandler = new Handler(captureThread.getLooper());

        cameraIndex = index;
        cameraSession.openCamera();
        cameraSession.startPreview();
        return 0;
    }

    /**
     * Builds a new SurfaceTexture only when the strategy changes or after a stop, as
     * CameraCapturer does.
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

    /**
     * Stops capture in CameraCapturer's order: the camera is closed first, on_capture_stop is the
     * capture thread's last message, and the thread is joined. The ImageReader and the texture's
     * surface are released only after that, so no frame is read from a closed reader.
     */
    @Override
    public int stop() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (camera != null) {
            camera.close();
            camera = null;
        }

        if (captureHandler != null) {
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    on_capture_stop(handle);
                }
            });
        }

        stopCaptureThread();

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        } else if (outputSurface != null) {
            // The texture's surface was made here; the reader's surface goes with the reader.
            outputSurface.release();
        }
        outputSurface = null;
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
     * Clears the flag, so hasNewSurfaceTexture reports each new texture only once.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        this.textureReady = false;
        return this.surfaceTexture;
    }

    /**
     * true turns the torch on and false turns it off. Returns -1 while no capture session runs or
     * the request fails.
     */
    @Override
    public int switchFlash(boolean torchOn) {
        int mRet = -1;
        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                session.setRepeatingRequest(requestBuilder.build(), null, captureHandler);
                mRet = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mRet;
    }

    private final class CameraSession {

        /**
         * If opening the chosen index throws, it falls back once to camera 0.
         */
        public boolean openCamera() {
            boolean ret = false;
            try {
                Log.v(CAM_TAG, "CameraOpen camera " + cameraIndex);
                ret = tryOpenCamera(cameraIndex);
            } catch (final CameraAccessException | RuntimeException e) {
                Log.e(CAM_TAG, "CameraOpen camera " + cameraIndex + " failed!" + e);
                if (cameraIndex != 0) {
                    cameraIndex = 0;
                    try {
                        ret = tryOpenCamera(cameraIndex);
                    } catch (final CameraAccessException | RuntimeException e1) {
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
         * Chooses the size by CameraCapturer's rule among the sizes the strategy's output takes,
         * opens the camera through the registered context and waits for the state callback.
         */
        private boolean tryOpenCamera(int cameraIndex) throws CameraAccessException {
            CameraManager manager = (CameraManager) MediaSdkApplication.getContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            String cameraId = manager.getCameraIdList()[cameraIndex];
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = strategy == 2 ? map.getOutputSizes(SurfaceTexture.class)
                    : map.getOutputSizes(ImageFormat.YUV_420_888);
            List<Point> points = new ArrayList<>();
            for (Size sz : sizes) {
                points.add(new Point(sz.getWidth(), sz.getHeight()));
            }
            Point best = CameraCapturer.chooseBestSize(points, targetWidth, targetHeight);
            captureWidth = best.x;
            captureHeight = best.y;

            Log.i(CAM_TAG, "camera params, fmt:" + previewFormat + ", size:" + captureWidth + "x" + captureHeight);
            frameBufferSize = captureWidth * captureHeight * 3 / 2;
            callbackBuffer = new byte[frameBufferSize];

            openSignal.drainPermits();
            manager.openCamera(cameraId, stateCallback, captureHandler);
            try {
                openSignal.tryAcquire(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return camera != null;
        }

        /**
         * Strategy 2 sends frames into the surface texture, others into an ImageReader. The
         * session's repeating request starts in sessionCallback.
         */
        private boolean startPreview() {
            boolean ret = false;
            Log.i(CAM_TAG, "CameraStart: ");
            if (camera == null) {
                return ret;
            }

            if (strategy == 2) {
                if (surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(captureWidth, captureHeight);
                    surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            // The last flag is true only for camera 0.
                            on_capture_frame_available(handle, previewFormat, captureWidth, captureHeight, cameraIndex > 0 ? false : true);
                        }
                    }, captureHandler);
                    outputSurface = new Surface(surfaceTexture);
                }
            } else {
                // Two images, so acquireLatestImage can drop the older one.
                imageReader = ImageReader.newInstance(captureWidth, captureHeight, ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(imageListener, captureHandler);
                outputSurface = imageReader.getSurface();
            }

            try {
                camera.createCaptureSession(Collections.singletonList(outputSurface), sessionCallback, captureHandler);
                ret = true;
            } catch (final Exception e) {
                Log.e(CAM_TAG, "camera :" + e);
            }
            return ret;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            camera = cameraDevice;
            openSignal.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.e(CAM_TAG, "camera disconnected");
            cameraDevice.close();
            openSignal.release();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(CAM_TAG, "camera error:" + error);
            cameraDevice.close();
            openSignal.release();
        }
    };

    /**
     * Continuous video focus for camera 0 and auto white balance, as CameraCapturer sets them. A
     * session configured after stop closed the camera only logs the failure.
     */
    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                builder.addTarget(outputSurface);
                if (cameraIndex == 0) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                session.setRepeatingRequest(builder.build(), null, captureHandler);
                requestBuilder = builder;
                captureSession = session;
            } catch (final CameraAccessException | IllegalStateException e) {
                Log.e(CAM_TAG, "camera :" + e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(CAM_TAG, "capture session configure failed");
        }
    };

    /**
     * Keeps frames about frameIntervalMs apart by dropping those that come sooner, and always
     * drops the first four, as CameraCapturer does.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }

            long curTime = SystemClock.uptimeMillis();
            if (curTime - lastFrameTime < frameIntervalMs) {
                image.close();
                return;
            }
            lastFrameTime = curTime;

            if (skippedFrames < 4) {
                ++skippedFrames;
                image.close();
                return;
            }

            packNV21(image, callbackBuffer);
            image.close();

            // Same rule as CameraCapturer: true for camera 0 and for one MANUFACTURER-MODEL string.
            String deviceInformation = Build.MANUFACTURER + "-" + Build.MODEL;
            boolean isRotate180 = deviceInformation.equals("Huawei-Nexus 6P") || cameraIndex == 0;
            on_capture(handle, callbackBuffer, captureWidth, captureHeight, previewFormat, isRotate180);
        }
    };

    /**
     * NV21: the Y rows without padding, then V and U interleaved for each 2x2 block. U and V
     * share row and pixel strides in YUV_420_888.
     */
    private void packNV21(Image image, byte[] out) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int pos = 0;
        for (int row = 0; row < captureHeight; row++) {
            yBuffer.position(row * yRowStride);
            yBuffer.get(out, pos, captureWidth);
            pos += captureWidth;
        }

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < captureHeight / 2; row++) {
            for (int col = 0; col < captureWidth / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                out[pos++] = vBuffer.get(index);
                out[pos++] = uBuffer.get(index);
            }
        }
    }
}

/*
 * Runs VideoCapturer through its camera paths under Robolectric. One fake camera is registered for
 * Camera2, with output sizes, and for Camera1. Capturers with different constructor arguments,
 * open sizes and strategies are then started and stopped. switchFlash serves as the probe for a
 * running camera, and width and height show the size that was chosen. A default uncaught-exception
 * handler collects errors from capture threads, so the test fails if any of them threw.
 */
package com.gardadex.mediasdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.gardadex.mediasdk.application.MediaSdkApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class VideoCapturerTest {

    /** switchFlash answers 0 only while a camera (Camera1) or capture session (Camera2) runs. */
    private static boolean torchWorks(VideoCapturer capturer) {
        // Polls for up to 2 s because the camera or session may not be running yet when start
        // returns. yield gives other threads a turn between tries.
        long end = System.currentTimeMillis() + 2000;
        while (capturer.switchFlash(true) != 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.yield();
        }
        return true;
    }

    @Test
    public void opensStartsAndStopsCamera2AndCamera1() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaSdkApplication.registContext(app);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Two general output sizes and two YUV_420_888 sizes are registered, and width() later
        // shows which of them was picked.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Camera id 0 is added for Camera1 as well.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        // The engine that drives the capturer is loaded; capture threads must end without errors.
        System.loadLibrary("mediasdk");
        final List<Throwable> threadErrors = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Errors are added under a lock because several capture threads may report at the same
        // time. The previous handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (threadErrors) {
                threadErrors.add(e);
            }
        });
        try {
            // API 35: the constructor picks Camera2Capture with an ImageReader (target 0x0).
            VideoCapturer reader = new VideoCapturer(1);
            reader.start(0);
            assertTrue(torchWorks(reader));
            // With no size opened, 320 is expected: the smaller of the two YUV_420_888 sizes
            // registered.
            assertEquals(320, reader.width());
            reader.stop();
            // Once stopped, switchFlash answers -1.
            assertEquals(-1, reader.switchFlash(true));

            // open() hands its size to the camera it starts.
            VideoCapturer opened = new VideoCapturer(3);
            opened.open(1280, 720, 15);
            opened.start(0);
            assertEquals(1280, opened.width());
            opened.stop();

            // Strategy 2: Camera2Capture feeding the surface texture at the size open() asked for.
            VideoCapturer capturer = new VideoCapturer(2);
            capturer.open(640, 480, 15);
            capturer.setVideoStragey(2);
            // beUpdateSurfacetexture is expected to be true on its first call after the strategy
            // change and false on the next.
            assertTrue(capturer.beUpdateSurfacetexture());
            assertNotNull(capturer.surfacetexture());
            assertFalse(capturer.beUpdateSurfacetexture());
            capturer.start(0);
            assertTrue(torchWorks(capturer));
            assertEquals(640, capturer.width());
            assertEquals(480, capturer.height());
            capturer.stop();

            // Any other strategy: CameraCapturer with preview callbacks.
            capturer.setVideoStragey(0);
            capturer.start(0);
            // On this path switchFlash is asserted to answer 0 right after start, with no polling.
            assertEquals(0, capturer.switchFlash(true));
            capturer.stop();
            assertEquals(-1, capturer.switchFlash(true));
            capturer.close();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(threadErrors.toString(), threadErrors.isEmpty());
    }
}

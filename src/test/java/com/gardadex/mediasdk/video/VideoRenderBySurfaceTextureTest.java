/*
 * Checks that VideoRenderBySurfaceTexture passes each frame's texture transform to
 * on_render_frame_available and flags it when it differs from the previous frame's. No GL thread
 * runs. The test captures the draw callback the renderer gives the view and drives each frame by
 * hand: frame_updateImage, then on_frame. The SurfaceTexture reports a matrix whose first entry
 * the test sets before each frame. The overridden on_render_frame_available records the flag and
 * that entry, and the two lists are compared after four frames.
 */
package com.gardadex.mediasdk.video;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import com.gardadex.mediasdk.video.GLUtils.renderer.texture.CallbackOesRenderer;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderBySurfaceTextureTest {

    @Test
    public void nativeCodeIsToldOfEachNewMatrix() {
        // A one-element array so the anonymous view subclass can hand the callback out to the test
        // body.
        final CallbackOesRenderer.DrawCallback[] drawCallback = new CallbackOesRenderer.DrawCallback[1];
        // There is no GL here: the test plays the view's GL thread with the callback it is given.
        DefaultGLSurfaceView view = new DefaultGLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void setOnDrawCallback(CallbackOesRenderer.DrawCallback callback) {
                drawCallback[0] = callback;
            }
        };
        // The camera's texture: its transform matrix changes on the third and fourth frames.
        final float[] scale = {1};
        // updateTexImage does nothing, and getTransformMatrix writes only mtx[0]; the other
        // entries stay as the caller's array held them.
        SurfaceTexture texture = new SurfaceTexture(0) {
            @Override
            public void updateTexImage() {
            }

            @Override
            public void getTransformMatrix(float[] mtx) {
                mtx[0] = scale[0];
            }
        };
        // The engine's side of on_render_frame_available, which the engine stand-in does not answer.
        final List<Boolean> needSetTX = new ArrayList<>();
        final List<Float> sent = new ArrayList<>();
        VideoRenderBySurfaceTexture render = new VideoRenderBySurfaceTexture(1) {
            @Override
            public int on_render_frame_available(long nPtr, boolean bNeedSetTX, int textureID, float[] surfaceTX,
                                                 int width, int height) {
                needSetTX.add(bNeedSetTX);
                sent.add(surfaceTX[0]);
                return 0;
            }
        };

        // By the time render(true) returns, the view has been given the draw callback the loop
        // below drives.
        render.open(2, 1280, 720, 640, 360, false, true, 0, view, texture);
        render.render(true);
        // Traced: the first frame has no earlier matrix and is flagged, the second repeats 1 and
        // is not, and the third and fourth each change the value, giving true, false, true, true.
        float[] scales = {1, 1, 2, 3};
        for (float s : scales) {
            scale[0] = s;
            // For each frame the image is updated first, then the frame is drawn.
            drawCallback[0].frame_updateImage(false);
            drawCallback[0].on_frame(5);
        }
        assertEquals(List.of(true, false, true, true), needSetTX);
        assertEquals(List.of(1f, 1f, 2f, 3f), sent);
    }
}

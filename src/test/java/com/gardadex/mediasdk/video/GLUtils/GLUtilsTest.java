package com.gardadex.mediasdk.video.GLUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gardadex.mediasdk.video.GLUtils.program.DefaultGLProgram;
import com.gardadex.mediasdk.video.GLUtils.program.filter.ImageTextureFilter;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLUtilsTest {

    @Test
    public void vertexArraysTurnAndMirrorAndCoordArraysCut() {
        DefaultGLProgram p = new ImageTextureFilter(0);
        // Strip order bottom-left, bottom-right, top-left, top-right.
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, p.getVertexArrayWithRotate(0), 0f);
        // A quarter turn counter-clockwise: the picture's bottom-left corner goes bottom-right.
        assertArrayEquals(new float[]{1, -1, 1, 1, -1, -1, -1, 1}, p.getVertexArrayWithRotate(1), 0f);
        assertArrayEquals(new float[]{1, 1, -1, 1, 1, -1, -1, -1}, p.getVertexArrayWithRotate(2), 0f);
        // 4 mirrors left to right, 5 mirrors then turns once.
        assertArrayEquals(new float[]{1, -1, -1, -1, 1, 1, -1, 1}, p.getVertexArrayWithRotate(4), 0f);
        assertArrayEquals(new float[]{1, 1, 1, -1, -1, 1, -1, -1}, p.getVertexArrayWithRotate(5), 0f);
        // The mirrored readback pairs 0-6, 1-5, 2-4 and 3-7 are upside-down twins.
        int[][] pairs = {{0, 6}, {1, 5}, {2, 4}, {3, 7}};
        for (int[] pair : pairs) {
            float[] a = p.getVertexArrayWithRotate(pair[0]);
            float[] b = p.getVertexArrayWithRotate(pair[1]);
            for (int i = 0; i < a.length; i += 2) {
                assertEquals("x " + pair[0], a[i], b[i], 0f);
                assertEquals("y " + pair[0], -a[i + 1], b[i + 1], 0f);
            }
        }

        // Equal ratios cut nothing; t = 0 (the first row) is at the top.
        float[] full = {0, 1, 1, 1, 0, 0, 1, 0};
        assertArrayEquals(full, p.getCoordArrayWithCut(false, 0.5625f, 0.5625f), 1e-6f);
        // 1280x720 into a square loses 0.21875 left and right.
        assertArrayEquals(new float[]{0.21875f, 1, 0.78125f, 1, 0.21875f, 0, 0.78125f, 0},
                p.getCoordArrayWithCut(false, 0.5625f, 1f), 1e-6f);
        // 720x1280 into 1280x720 loses 0.341796875 at top and bottom.
        assertArrayEquals(new float[]{0, 0.658203125f, 1, 0.658203125f, 0, 0.341796875f, 1, 0.341796875f},
                p.getCoordArrayWithCut(false, 1280f / 720f, 0.5625f), 1e-6f);
        // Turned a quarter, a landscape picture fits a portrait viewport of the swapped size.
        assertArrayEquals(full, p.getCoordArrayWithCut(true, 0.5625f, 1280f / 720f), 1e-6f);
    }

    @Test
    public void surfaceViewBuildsFromLayoutAttributes() {
        DefaultGLSurfaceView view = new DefaultGLSurfaceView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // No renderer until setGLRenderer runs on the GL thread.
        assertEquals(-1, view.getTexturesOesUid());
    }
}

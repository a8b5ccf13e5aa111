/*
 * Checks the default getMirrorDegree of IGLRenderer through an implementation that does nothing.
 * Degrees 0 to 7 map to fixed mirror partners, and mapping a degree twice gives back the one it
 * started from.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IGLRendererTest {

    @Test
    public void mirrorDegreesArePairs() {
        IGLRenderer renderer = new IGLRenderer() {
            public void setProgram() {}
            public void setParams(int picWidth, int picHeight, int surWidth, int surHeight, int encWidth, int encHeight,
                                  boolean isLocal, boolean isFront, int direction) {}
            public int setSurWH(int surWidth, int surHeight) { return 0; }
            public void initData() {}
            public void draw() {}
            public void destroy() {}
            public void setDirection(int direction) {}
            public void setBeautyType(int beautyType) {}
        };
        // The pairs are 0-6, 1-5, 2-4 and 3-7, and each pair maps both ways.
        int[] mirror = {6, 5, 4, 7, 2, 1, 0, 3};
        for (int degree = 0; degree < 8; degree++) {
            assertEquals(mirror[degree], renderer.getMirrorDegree(degree));
            assertEquals(degree, renderer.getMirrorDegree(renderer.getMirrorDegree(degree)));
        }
        // A degree outside 0 to 7 comes back unchanged.
        assertEquals(9, renderer.getMirrorDegree(9));
    }
}

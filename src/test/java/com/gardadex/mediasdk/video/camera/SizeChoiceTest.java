package com.gardadex.mediasdk.video.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeChoiceTest {

    private static Point choose(int targetWidth, int targetHeight, Point... sizes) {
        return CameraCapturer.chooseBestSize(Arrays.asList(sizes), targetWidth, targetHeight);
    }

    @Test
    public void exactMatchThenLeastWidthExcessElseLargest() {
        assertEquals(new Point(640, 480),
                choose(640, 480, new Point(1280, 720), new Point(640, 480), new Point(640, 360)));
        // No exact match: least width excess, height not compared, last such size in list order.
        assertEquals(new Point(640, 360),
                choose(640, 320, new Point(1280, 720), new Point(640, 480), new Point(720, 480), new Point(640, 360)));
        // Target larger than every size: the largest, in either list order.
        assertEquals(new Point(1280, 720), choose(1920, 1080, new Point(320, 240), new Point(1280, 720)));
        assertEquals(new Point(1280, 720), choose(1920, 1080, new Point(1280, 720), new Point(320, 240)));
    }
}

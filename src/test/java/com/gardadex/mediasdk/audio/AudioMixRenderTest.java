package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioMixRenderTest {

    /** The write position is compared with the track's head position, so both count frames. */
    @Test
    public void writePositionCountsFrames() throws Exception {
        System.loadLibrary("mediasdk"); // the engine whose mix the render plays
        final Map<AudioTrack, Integer> bytes = new HashMap<>();
        final AudioTrack[] last = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            bytes.merge(track, data.length, Integer::sum);
            last[0] = track;
        });
        AudioMixRender render = new AudioMixRender(0);
        assertEquals(0, render.open(2, 44100, 16));
        render.start();
        Thread.sleep(100);
        render.stop();
        Field pos = AudioMixRender.class.getDeclaredField("mAudioWritePos");
        pos.setAccessible(true);
        // Stereo 16-bit: four bytes a frame.
        assertEquals(bytes.get(last[0]) / 4, pos.getInt(render));
    }
}

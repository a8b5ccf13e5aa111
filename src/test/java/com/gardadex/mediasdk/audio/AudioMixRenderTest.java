package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioMixRenderTest {

    /** The write position is compared with the track's head position, so both count frames. */
    @Test
    public void writePositionCountsFrames() throws Exception {
        System.loadLibrary("mediasdk"); // the engine whose mix the render plays
        final Map<AudioTrack, Integer> bytes = new ConcurrentHashMap<>();
        final AtomicReference<AudioTrack> last = new AtomicReference<>(); // the track written last
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            bytes.merge(track, data.length, Integer::sum);
            last.set(track);
        });
        AudioMixRender render = new AudioMixRender(0);
        assertEquals(0, render.open(2, 44100, 16));
        render.start();
        // Past the primed buffer of the track in use, blocks are being mixed in.
        long end = System.currentTimeMillis() + 5000;
        while ((last.get() == null || bytes.get(last.get()) < 4 * 3528 + 10 * 3528) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        render.stop();
        Field pos = AudioMixRender.class.getDeclaredField("mAudioWritePos");
        pos.setAccessible(true);
        // Stereo 16-bit: four bytes a frame.
        assertEquals(bytes.get(last.get()) / 4, pos.getInt(render));
    }
}

package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCapturerTest {

    /** The default open gives native code the channel count and bit width of stereo 16-bit. */
    @Test
    public void defaultOpenCapturesStereo16Bit() throws Exception {
        final CountDownLatch captured = new CountDownLatch(1);
        final int[] format = new int[2];
        AudioCapturer capturer = new AudioCapturer(0) {
            @Override
            public int on_capture(long ptr, byte[] audioData, int offset, int sample_rate,
                                  int channel_count, int bits_per_sample) {
                format[0] = channel_count;
                format[1] = bits_per_sample;
                captured.countDown();
                return 0;
            }
        };
        // Opened at 48000 Hz first (the AudioRecord stand-in's minimum size at 44100 Hz is no
        // whole number of stereo frames); the default open keeps that rate.
        assertEquals(0, capturer.open(2, 48000, 16, 20));
        capturer.close();
        assertEquals(0, capturer.open());
        capturer.start();
        assertTrue(captured.await(5, TimeUnit.SECONDS));
        capturer.stop();
        capturer.close();
        assertArrayEquals(new int[] {2, 16}, format);
    }

    /** Where echo cancellation exists, every open, also after a close, turns it on. */
    @Test
    public void reopenHasEchoCanceler() {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "aec", "device"));
        AudioCapturer capturer = new AudioCapturer(0);
        for (int i = 0; i < 2; i++) {
            assertEquals(0, capturer.open(2, 48000, 16, 20));
            assertEquals(0, capturer.close());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioCapturer")) {
            assertNotEquals("Aec initialize fail.", item.msg);
        }
    }
}

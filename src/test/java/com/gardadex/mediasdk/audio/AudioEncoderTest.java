/*
 * Tests AudioEncoder's lifecycle against an AAC encoder added to Robolectric's codec list. It
 * checks that open, start and encode work again after a close or a stop. It also checks that stop
 * returns while a capture thread keeps feeding a codec that has no free input buffer. The
 * anonymous subclasses override on_encode_done, so encoded output comes to the test. startWaiting
 * runs work on a daemon thread and returns once that thread is parked.
 */
package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    /** Puts an AAC encoder or decoder into the device's codec list. */
    static void addAacCodec(boolean encoder) {
        // The format is AAC at 44100 Hz with two channels, the same rate and channel count the
        // open calls ask for. The flag picks the name and whether an encoder or a decoder is
        // added.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(encoder ? "aac.encoder" : "aac.decoder").setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder)
                        .setProfileLevels(new CodecProfileLevel[0]).build())
                .build());
    }

    private static void startAndEncode(AudioEncoder encoder) {
        // Each step must return 0. The block holds 256 bytes of zeroed PCM.
        assertEquals(0, encoder.open(2, 44100, 16, 64000));
        assertEquals(0, encoder.start());
        assertEquals(0, encoder.encode(ByteBuffer.allocate(256)));
    }

    /** After a close without stop, and after a stop without close, the encoder starts again. */
    @Test
    public void restartsAfterCloseOrStop() {
        addAacCodec(true);
        AudioEncoder encoder = new AudioEncoder(0) {
            @Override
            public int on_encode_done(long ptr, ByteBuffer buf, int len, boolean head) {
                return 0;
            }
        };
        startAndEncode(encoder);
        encoder.close();
        startAndEncode(encoder);
        encoder.stop();
        startAndEncode(encoder);
        encoder.stop();
        encoder.close();
    }

    private static Thread startWaiting(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        // Waits up to 5 s for the thread to reach WAITING. If it times out, the thread is returned
        // anyway and the caller's later asserts decide the outcome.
        long end = System.currentTimeMillis() + 5000;
        while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return thread;
    }

    /** A stop while the codec is full and audio keeps coming drains the codec and returns. */
    @Test
    public void stopWhileCodecIsFull() throws Exception {
        addAacCodec(true);
        final CountDownLatch delivered = new CountDownLatch(1);
        final CountDownLatch native_ = new CountDownLatch(1);
        final AudioEncoder encoder = new AudioEncoder(0) {
            @Override
            public int on_encode_done(long ptr, ByteBuffer buf, int len, boolean head) {
                // The first output opens the delivered latch, and the callback then blocks. Output
                // is not drained while it waits, so the codec's buffers fill up.
                delivered.countDown();
                try {
                    native_.await(); // native code busy with the first frame
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return 0;
            }
        };
        assertEquals(0, encoder.open(2, 44100, 16, 64000));
        assertEquals(0, encoder.start());
        // Capture keeps encoding until the codec has no free input buffer.
        startWaiting(() -> {
            // Encoding goes on for as long as encode returns 0, and the thread is expected to park
            // once no input buffer is free.
            while (encoder.encode(ByteBuffer.allocate(256)) == 0) {
            }
        });
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        // stop begins while the output callback is still blocked. Counting down native_ then lets
        // the output drain.
        Thread stop = startWaiting(encoder::stop);
        native_.countDown();
        stop.join(5000);
        // join waits at most 5 s, so a thread that is still alive means stop never returned.
        assertFalse("stop still waits for a free input buffer", stop.isAlive());
    }
}

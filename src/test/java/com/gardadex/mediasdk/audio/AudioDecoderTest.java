package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

    private static void startAndDecode(AudioDecoder decoder) {
        assertEquals(0, decoder.open(2, 44100, 16));
        assertEquals(0, decoder.start());
        assertEquals(0, decoder.decode(ByteBuffer.allocate(16), 16, 0, false, false));
    }

    /** After a close without stop, and after a stop without close, the decoder starts again. */
    @Test
    public void restartsAfterCloseOrStop() {
        System.loadLibrary("mediasdk"); // the engine that takes the decoded audio
        AudioEncoderTest.addAacCodec(false);
        AudioDecoder decoder = new AudioDecoder(0);
        startAndDecode(decoder);
        decoder.close();
        startAndDecode(decoder);
        decoder.stop();
        startAndDecode(decoder);
        decoder.stop();
        decoder.close();
    }
}

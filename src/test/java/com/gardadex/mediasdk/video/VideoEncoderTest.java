/*
 * Tests the video encoder wrappers against an AVC encoder registered with Robolectric's codec
 * shadows. Each test first calls addEncoder to set how that encoder behaves: its input buffer
 * size, or -1 so that it cannot be created. Its configure hook throws unless the format carries a
 * key-frame interval. It then builds a VideoEncoder whose on_encode_done override swallows every
 * packet. The tests cover reopening after close, frames that cannot fit the codec's input buffers,
 * and a codec that cannot be created failing open for both VideoEncoder and
 * VideoEncoderBySurfaceTexture.
 */
package com.gardadex.mediasdk.video;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    private static final String NAME = "c2.vendor.avc.encoder";

    /**
     * An AVC encoder taking YUV420 input. Like device encoders, it refuses a format without a
     * key-frame interval; its input buffers hold inputSize bytes (-1: it can't be created).
     */
    private static void addEncoder(int inputSize) {
        // The only profile and level pair the fake codec advertises.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel42;
        // The codec-list entry makes NAME discoverable through MediaCodecList. Its capabilities
        // cap the format at 1920x1080 and offer planar YUV420 as the only input color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{high})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        // The first two arguments size the codec's input and output buffers, both inputSize here.
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(inputSize, inputSize,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Encoding produces nothing: process leaves the output buffer empty, so no
                    // encoded packets come back in these tests.
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    // Runs when the codec is configured, so open succeeds only if the encoder puts
                    // KEY_I_FRAME_INTERVAL into its format.
                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        if (!format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                            throw new IllegalArgumentException("no " + MediaFormat.KEY_I_FRAME_INTERVAL);
                        }
                    }
                }));
    }

    /** The engine's side of on_encode_done, which the engine stand-in does not answer. */
    private static VideoEncoder encoder() {
        // Overriding on_encode_done keeps encoded output inside the test instead of passing it on.
        return new VideoEncoder(1) {
            @Override
            public int on_encode_done(long ptr, boolean iskey, ByteBuffer packet, int nFilledLen) {
                // Returns 0 for every packet without looking at it.
                return 0;
            }
        };
    }

    @Test
    public void opensStartsAgainAfterCloseAndFailsWhatFails() {
        // 640 * 480 * 3 / 2 = 460800 bytes, exactly one planar YUV420 frame at 640x480.
        addEncoder(640 * 480 * 3 / 2);
        VideoEncoder encoder = encoder();
        assertEquals(0, encoder.open(640, 480, 15, 200000));
        assertEquals(0, encoder.start());
        // Closed while started, it opens and starts again.
        encoder.close();
        assertEquals(0, encoder.open(640, 480, 15, 200000));
        assertEquals(0, encoder.start());
        // stop comes before close, the reverse of open then start.
        encoder.stop();
        encoder.close();
    }

    @Test
    public void framesThatDoNotFitFailAndGiveTheirBufferBack() {
        // With 1000-byte input buffers, a 460800-byte 640x480 YUV420 frame cannot be copied in, so
        // every encode call must fail.
        addEncoder(1000);
        VideoEncoder encoder = encoder();
        assertEquals(0, encoder.open(640, 480, 15, 200000));
        assertEquals(0, encoder.start());
        // More frames than the codec has input buffers: none may keep one.
        for (int i = 0; i < 12; i++) {
            // Each frame is a direct buffer of one full 460800-byte frame; each call is expected
            // to return -1, not to throw.
            assertEquals(-1, encoder.encode(ByteBuffer.allocateDirect(640 * 480 * 3 / 2)));
        }
        encoder.stop();
        encoder.close();
    }

    @Test
    public void codecThatCannotBeCreatedFailsTheOpen() {
        addEncoder(-1);
        // open reports the failed codec creation as -1 rather than throwing.
        assertEquals(-1, encoder().open(640, 480, 15, 200000));
        VideoEncoderBySurfaceTexture bySurface = new VideoEncoderBySurfaceTexture(1);
        // The surface-input encoder fails the same way. Its close still runs after the failed
        // open, so close has to cope with a codec that was never made.
        assertEquals(-1, bySurface.open(1280, 720, true, false, 0, 640, 480, 15, 200000, null));
        bySurface.close();
    }
}

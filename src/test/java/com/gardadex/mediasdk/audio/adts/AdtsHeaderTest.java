/*
 * Checks that AdtsHeader.writeAdtsHeader puts the sample-rate index, the channel configuration and
 * the frame length at their bit positions in a 7-byte ADTS header.
 */
package com.gardadex.mediasdk.audio.adts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdtsHeaderTest {

    /** Sampling-frequency index, bits 2..5 of the header's third byte. */
    private static int writtenRateIndex(int samplerate) {
        byte[] packet = new byte[7];
        AdtsHeader.writeAdtsHeader(packet, samplerate, 2, 1000);
        return (packet[2] >> 2) & 0xF;
    }

    @Test
    public void headerCarriesTheSampleRateIndexAndLength() {
        assertEquals(4, writtenRateIndex(44100));
        assertEquals(11, writtenRateIndex(8000));
        byte[] packet = new byte[7];
        AdtsHeader.writeAdtsHeader(packet, 44100, 2, 1000);
        // The 13-bit frame length spans the low 2 bits of byte 3, all of byte 4 and the top 3 bits
        // of byte 5.
        int length = ((packet[3] & 3) << 11) | ((packet[4] & 0xFF) << 3) | ((packet[5] & 0xFF) >> 5);
        assertEquals(1000, length);
        assertEquals(2, ((packet[2] & 1) << 2) | ((packet[3] & 0xFF) >> 6));
    }
}

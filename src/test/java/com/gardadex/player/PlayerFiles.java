/*
 * Shared test helpers. mp4 writes a 132-byte file whose ftyp and moov/mvhd boxes hold all the
 * player needs to read a duration. waitFor polls a condition for up to 200 rounds of 25 ms, about
 * 5 s, idling the main looper each round, then asserts it.
 */
package com.gardadex.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

/** What the tests share: a playable file and a bounded wait on the main looper. */
public final class PlayerFiles {

    /** ftyp + moov/mvhd (version 0) giving duration / timescale seconds. */
    public static String mp4(TemporaryFolder tmp, int timescale, int duration) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(132);
        // ftyp is 16 bytes: an 8-byte header, "isom" and one zero word.
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        // moov 116 = 8 header + mvhd 108, and mvhd = 8 header + 100 payload. Only the first 20
        // payload bytes are written; the rest stay zero, and 16 + 116 = 132.
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        b.putInt(0).putInt(0).putInt(0).putInt(timescale).putInt(duration);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f.getPath();
    }

    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }
}

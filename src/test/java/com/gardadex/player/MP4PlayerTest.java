/*
 * Exercises MP4Player on tiny MP4 files assembled in a temporary folder: an ftyp box followed by
 * whatever boxes a test passes, enough for the player to read a movie header. Callbacks are
 * collected as strings in events, and waitFor idles the main looper until a condition holds,
 * failing after 10 s. One test reuses a single player, first for a file that plays to its end and
 * then for files that are missing or broken in three ways, checking each error code. The others
 * cover a double destroy and VideoBean refusing an end time before a duration is set.
 */
package com.gardadex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MP4PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final MP4Player player = new MP4Player();

    /**
     * A big-endian 32-bit size, the four-character type, then the payload. The size is written as
     * given even when it disagrees with the real length, which is how a box that overruns the file
     * is built.
     */
    private static byte[] box(String type, int size, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(size).put(type.getBytes()).put(payload).array();
    }

    private static byte[] box(String type, byte[] payload) {
        return box(type, 8 + payload.length, payload);
    }

    /** mvhd version 0: version/flags, creation, modification, timescale, duration. */
    private static byte[] mvhd(int timescale, int duration) {
        // A 20-byte payload makes a 28-byte box; mvhd(1000, 1000) describes 1000 / 1000 = 1 s.
        return box("mvhd", ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(0).putInt(timescale).putInt(duration).array());
    }

    private String file(byte[]... boxes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "isom" as payload gives a 12-byte ftyp at the start of every file.
        out.write(box("ftyp", "isom".getBytes()));
        for (byte[] b : boxes) out.write(b);
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f.getPath();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out, events: " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void start(String path) {
        events.clear();
        // Clearing first keeps each start's events apart from the previous file's.
        player.start(path, "");
    }

    private void release() {
        player.destroy();
        // Idling 1.1 s of main-looper time lets the release that destroy schedules run before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void reportsDurationAndPlaysToTheEnd() throws Exception {
        player.setCallback(new SimplePlayerCallback() {
            public void onDuration(float d) { events.add("duration " + d); }
            public void onLoading() { events.add("loading"); }
            public void onError(int code) { events.add("error " + code); }
            public void onWarning(int code) { }
            public void onPlaying(float cur, float dur) { events.add("playing " + cur + "/" + dur); }
            public void onBuffering(long cur, long dur) { }
            public void onEnd() { events.add("end"); }
        });
        player.create();
        start("file://" + file(box("moov", mvhd(1000, 1000))));
        waitFor(() -> events.contains("end"));
        // Expected order: loading, then the duration 1000 / 1000 = 1.0, and a last progress report
        // of 1.0/1.0 just before end.
        assertEquals("loading", events.get(0));
        assertEquals("duration 1.0", events.get(1));
        assertEquals("playing 1.0/1.0", events.get(events.size() - 2));
        assertTrue(player.isEnd());

        // Errors reach the callback with the Java-side codes.
        start("/no/such/file.mp4");
        // -9998 for a path that does not exist.
        waitFor(() -> events.contains("error -9998"));
        start(file(box("moov", box("trak", new byte[0]))));   // no mvhd
        waitFor(() -> events.contains("error -9994"));
        // The declared size 200 exceeds the moov's real 8 + 28 = 36 bytes.
        start(file(box("moov", 200, mvhd(1000, 1000))));      // moov runs past the end of the file
        waitFor(() -> events.contains("error -9993"));
        start(file(box("moov", mvhd(0, 1000))));              // timescale 0
        // A zero timescale gives the same -9993 as the overrunning box.
        waitFor(() -> events.contains("error -9993"));
        release();
    }

    @Test
    public void destroyingTwiceReleasesOnce() {
        player.create();
        player.destroy();
        release();   // destroys it a second time
    }

    @Test
    public void anEndClampedToTheStartIsRefused() {
        VideoBean bean = new VideoBean();
        // The start of 5 is accepted while the duration is still 0.
        assertTrue(bean.setStartTime(5));
        assertFalse(bean.setEndTime(10));   // the duration is still 0
        bean.setDuration(30);
        // With no end accepted, the cut runs from 5 to the duration of 30, so 25.
        assertEquals(25f, bean.getCutDuration(), 0f);
    }
}

/*
 * Robolectric tests for the IMediaSDK returned by CreateSDK in RTMP mode. They check the event
 * codes reported through onSDKEvent and the Success or Fail answers of operation callbacks.
 * Answers come from a worker thread, so both lists are synchronized and waitFor polls them while
 * idling the main looper. An operation queued after another answers only after the earlier one has
 * run, and the tests rely on that to know when setVolume or destroy is done.
 */
package com.gardadex.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSDKImplTest {
    /**
     * Event codes in arrival order; only onSDKEvent adds to this list, and the other callbacks are
     * ignored.
     */
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private IMediaSDK sdk;

    /**
     * Labels each answer so that a test can tell which operation succeeded or failed.
     */
    private IMediaSDK.OperationCallback op(final String name) {
        return new IMediaSDK.OperationCallback() {
            public void Success() { results.add(name + " ok"); }
            public void Fail() { results.add(name + " fail"); }
        };
    }

    /**
     * Polls every 20 ms for up to 10 s, and on timeout fails with both lists in the message.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out, events: " + events + " results: " + results, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() {
        sdk = IMediaSDK.CreateSDK();
        sdk.setMediaSDKCallback(new IMediaSDK.MediaSDKCallback() {
            public void onNetStatistics(int a, int b) { }
            public void onSDKEvent(int e) { events.add(e); }
            public void onRemoteEvent(int peer, int e) { }
            public void onVideoStrageyChanged(int s) { }
        });
        sdk.create(IMediaSDK.MediaSDKMode.RTMP, "device");
    }

    @After
    public void tearDown() throws Exception {
        sdk.destroy();
        sdk.enableAudioPlay(true, op("destroyed"));   // runs on the worker after destroy
        waitFor(() -> results.contains("destroyed ok"));
    }

    @Test
    public void rtmpPlayConnectsOrFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            sdk.startRTMP("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/x", false);
            // Connecting to a listening socket yields 201, 202 and 203 in that order, before any
            // connection is accepted.
            waitFor(() -> events.contains(203));
            assertEquals(Arrays.asList(201, 202, 203), events);
            // Accepting the connection and closing it at once produces event 204.
            try (Socket peer = server.accept()) { }
            waitFor(() -> events.contains(204));
        }
        sdk.stop();
        int closedPort;
        // The socket is bound and then closed, so this port refuses connections and the attempt
        // reports 201 then -201.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        events.clear();
        sdk.startRTMP("rtmp://127.0.0.1:" + closedPort + "/live/x", false);
        waitFor(() -> events.contains(-201));
        assertEquals(Arrays.asList(201, -201), events);
    }

    @Test
    public void udpConnectsWhenTheServerAnswers() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Echoes one datagram back so the SDK sees the server answer; the thread is joined
            // after stopUDP.
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    echo.receive(p);
                    echo.send(p);
                } catch (Exception ignored) { }
            });
            t.start();
            // One server address with one port; the remaining arguments are null.
            sdk.startUDP(1, 2, null, new String[]{"127.0.0.1"}, new short[][]{{(short) echo.getLocalPort()}}, null, null);
            waitFor(() -> events.contains(304));
            // The expected sequence is 301, 302, 304, with no 303.
            assertEquals(Arrays.asList(301, 302, 304), events);
            sdk.stopUDP();
            t.join(5000);
        }
    }

    @Test
    public void volumeReadsBackWhatWasSet() throws Exception {
        sdk.setVolume(7);
        // setVolume takes no callback, so the answer of a later operation shows it has been
        // processed.
        sdk.enableAudioPlay(true, op("after volume"));   // runs on the worker after setVolume
        waitFor(() -> results.contains("after volume ok"));
        assertEquals(7, sdk.getVolume());
    }

    @Test
    public void operationsAnswerAndRangesAreChecked() throws Exception {
        sdk.enableCamera(true, op("camera"));
        waitFor(() -> results.contains("camera ok"));
        sdk.switchCamera(0, op("switch"));
        waitFor(() -> results.contains("switch ok"));
        sdk.switchCamera(-1, op("switch"));
        waitFor(() -> results.contains("switch fail"));
        sdk.switchFlash(true, op("flash"));
        waitFor(() -> results.contains("flash ok"));
        // switchCamera(-1) fails and reports -403, while each other call adds one event.
        assertEquals(Arrays.asList(408, 409, -403, 410), events);

        // The first three arguments are checked: 6, 5 or 4 in their place gives -1, while 1, 3, 3
        // gives 0.
        assertEquals(-1, sdk.setParams(6, 0, 0, 0, null));
        assertEquals(-1, sdk.setParams(0, 5, 0, 0, null));
        assertEquals(-1, sdk.setParams(0, 0, 4, 0, null));
        assertEquals(0, sdk.setParams(1, 3, 3, 0, null));
        // setLogLevel returns nothing to check, so these calls only need to complete without
        // throwing.
        sdk.setLogLevel(1);
        sdk.setLogLevel(8);
        sdk.setLogLevel(3);
        results.clear();
        // Out-of-range beauty arguments and speaker 2 get no answer at all, so the results hold
        // only the three later calls, in order.
        sdk.setBeauty(0, 101, 50, op("bright range"));
        sdk.setBeauty(4, 50, 50, op("type range"));
        sdk.switchSpeaker(2, op("speaker range"));
        sdk.setBeauty(3, 100, 0, op("beauty"));
        sdk.switchSpeaker(-1, op("speaker -1"));
        sdk.switchSpeaker(1, op("speaker 1"));
        waitFor(() -> results.contains("speaker 1 ok"));
        assertEquals(Arrays.asList("beauty ok", "speaker -1 fail", "speaker 1 ok"), results);
    }
}

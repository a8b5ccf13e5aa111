/*
 * Drives the live-streaming sessions (RTMP push, UDP, hybrid push and hybrid player) against real
 * loopback sockets and checks which callbacks they raise. One Recorder per session serves as its
 * Context and as every callback interface, logging each call as a short string. waitFor polls that
 * log while idling the Robolectric main looper. The event test feeds raw codes straight into
 * MediaSDKImpl.dispatchSDKEvent and compares the resulting logs, fixing each session's
 * code-to-callback mapping. Every session's stop is queued in stops, so tearDown stops all started
 * sessions and closes the echo socket even after a failed assertion.
 */
package com.gardadex.mediasdk.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.MediaSDKImpl;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionsTest {
    /** The sessions take their callbacks from the Context they are given. */
    static class Recorder extends ContextWrapper implements RTMPLivePushSession.LivePushCallback,
            UDPLiveSession.UDPLiveCallback, RTMPLivePlayerSession.LivePlayerCallback, HyBirdUDPCallback {
        /**
         * Read by waitFor and feed only after idling the main looper; feed clears it before each
         * batch.
         */
        final List<String> log = new ArrayList<>();
        Recorder() { super(RuntimeEnvironment.getApplication()); }
        public void onConnected() { log.add("connected"); }
        public void onDisconnected(int code) { log.add("disconnected " + code); }
        public void onSwitchCamera(int code) { log.add("switchCamera " + code); }
        public void onEnableCamera(int code) { log.add("camera " + code); }
        public void onEnableFlash(int code) { log.add("flash " + code); }
        public void onEnableMicrophone(int code) { log.add("mic " + code); }
        public void onBeautyEffect(int code) { log.add("beauty " + code); }
        public void onSwitchSpeaker(int code) { log.add("speaker " + code); }
        public void onReconnecting() { log.add("reconnecting"); }
        /**
         * Statistics are logged without their values, so log comparisons never depend on them.
         */
        public void onNetStatistics(int a, int b) { log.add("net"); }
        public void onNetType(int type) { log.add("netType " + type); }
        public void onStreamStatus(int status) { log.add("stream " + status); }
        public void onScreenOrientation(int orientation) { log.add("orientation " + orientation); }
        public void onUDPConnected() { log.add("udp connected"); }
        public void onUDPDisconnected(int code) { log.add("udp disconnected " + code); }
    }

    private final List<Runnable> stops = new ArrayList<>();
    private DatagramSocket echo;

    /**
     * Polls every 20 ms for up to 10 s until all the given entries are present, in any order and
     * with extra entries allowed. Idling on each pass runs callbacks posted to the main looper. On
     * timeout the assertion message shows the whole log.
     */
    private static void waitFor(Recorder r, String... entries) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!r.log.containsAll(Arrays.asList(entries))) {
            assertTrue("timed out: " + r.log, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Binds a free loopback port and closes it on return, so a later connect there is refused; the
     * tests expect this to end in "disconnected -1".
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static String rtmp(int port) {
        return "rtmp://127.0.0.1:" + port + "/live/x";
    }

    /** A UDP server on 127.0.0.1 that answers every datagram; returns its "ip:port". */
    private String udpEcho() throws Exception {
        // Port 0 takes any free port. The socket is kept in a field so tearDown can close it,
        // which makes receive throw and ends the thread through the empty catch.
        echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // A fresh 64-byte packet each round; the reply goes to the address receive
                    // filled in, and a datagram longer than 64 bytes comes back cut to 64.
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    echo.receive(p);
                    echo.send(p);
                }
            } catch (Exception closed) { }
        }).start();
        return "127.0.0.1:" + echo.getLocalPort();
    }

    /** Events enter as the engine's JNI half hands them to the session's IMediaSDK. */
    private static List<String> feed(IMediaSDK sdk, Recorder r, int... events) {
        // Cleared first so the result holds only what these codes caused. The codes are dispatched
        // in order, one idle then runs whatever they posted, and a copy is returned so later
        // clears leave it intact.
        r.log.clear();
        for (int e : events) {
            ((MediaSDKImpl) sdk).dispatchSDKEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(r.log);
    }

    @After
    public void tearDown() {
        // Stops sessions in the order they were started.
        stops.forEach(Runnable::run);
        if (echo != null) {
            echo.close();
        }
    }

    @Test
    public void rtmpPushConnectsOrReportsItsDisconnectCode() throws Exception {
        Recorder r = new Recorder();
        RTMPLivePushSession push = new RTMPLivePushSession(r);
        stops.add(push::stop);
        // Backlog 1 lets the single TCP connect be accepted although nothing speaks RTMP on it;
        // the test expects that to be enough for "connected". The server stays open until waitFor
        // returns.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            push.start(rtmp(server.getLocalPort()), null, 0, 1, 3, 3, false);
            waitFor(r, "connected");
        }

        Recorder refused = new Recorder();
        RTMPLivePushSession push2 = new RTMPLivePushSession(refused);
        stops.add(push2::stop);
        // Nothing listens on this port, so the connect fails with disconnect code -1.
        push2.start(rtmp(closedPort()), null, 0, 1, 3, 3, false);
        waitFor(refused, "disconnected -1");
    }

    @Test
    public void udpSessionConnectsToAnEcho() throws Exception {
        Recorder r = new Recorder();
        UDPLiveSession udp = new UDPLiveSession(r);
        stops.add(udp::stop);
        udp.start(udpEcho(), 1, 2);
        waitFor(r, "connected");
    }

    @Test
    public void hyBirdSessionsReachTheirCallbacks() throws Exception {
        String udpAddr = udpEcho();
        // Backlog 2: the push and the player session both connect to this one server.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            Recorder p = new Recorder();
            HyBirdLivePushSession push = new HyBirdLivePushSession(p);
            stops.add(push::stop);
            push.start(rtmp(server.getLocalPort()), null, 0, 1, 3, 3, false);
            // The UDP half is started after the RTMP half; push and player share the same echo
            // address.
            push.startUDP(udpAddr, 1, 2);
            waitFor(p, "connected", "udp connected");

            Recorder l = new Recorder();
            HyBirdLivePlayerSession player = new HyBirdLivePlayerSession(l);
            stops.add(player::stop);
            player.start(rtmp(server.getLocalPort()), null, LiveConstant.LOUD_SPEAKER);
            player.startUDP(udpAddr, 1, 2);
            // Besides both connections, the player must report BEGIN_OF_STREAM.
            waitFor(l, "connected", "stream " + LiveConstant.BEGIN_OF_STREAM, "udp connected");
        }
    }

    @Test
    public void operationsReachTheirResultCallbacks() throws Exception {
        Recorder r = new Recorder();
        RTMPLivePushSession push = new RTMPLivePushSession(r);
        stops.add(push::stop);
        push.start(rtmp(closedPort()), null, 0, 1, 3, 3, false);
        waitFor(r, "disconnected -1");   // started: the microphone is now switched through the SDK
        push.enableCamera(true);
        push.enableFlash(true);
        push.enableMicrophone(true);
        push.setBeautyEffect(1, 50, 50);
        // Each operation reports its outcome through its own callback, and 0 is expected from all
        // four on a session whose connect failed.
        waitFor(r, "camera 0", "flash 0", "mic 0", "beauty 0");

        Recorder u = new Recorder();
        UDPLiveSession udp = new UDPLiveSession(u);
        stops.add(udp::stop);
        udp.start(udpEcho(), 1, 2);
        waitFor(u, "connected");
        udp.enableMicrophone(false);
        udp.SwitchSpeaker();
        waitFor(u, "mic 0", "speaker 0");

        Recorder l = new Recorder();
        HyBirdLivePlayerSession player = new HyBirdLivePlayerSession(l);
        stops.add(player::stop);
        // The player is never started, yet switchSpeaker still reports LiveConstant.SUCCESS.
        player.switchSpeaker();
        waitFor(l, "speaker " + LiveConstant.SUCCESS);
    }

    @Test
    public void eventsMapToTheirCallbacks() throws Exception {
        // The hybrid push and player must map these eight codes alike, in udpCalls order: 302 to
        // "udp connected", -301 to "udp disconnected -1", -305 to -4, 303 to -5, -302 to -6, -303
        // to -2, -304 to -8 and -306 to -7.
        int[] udpEvents = {302, -301, -305, 303, -302, -303, -304, -306};
        List<String> udpCalls = Arrays.asList("udp connected", "udp disconnected -1", "udp disconnected -4",
                "udp disconnected -5", "udp disconnected -6", "udp disconnected -2", "udp disconnected -8",
                "udp disconnected -7");
        // One closed port for every session here, so each start ends in "disconnected -1" before
        // its codes are fed.
        int port = closedPort();

        // -421 reports the beauty failure and falls through to the disconnect; unlisted codes give nothing
        Recorder r = new Recorder();
        RTMPLivePushSession push = new RTMPLivePushSession(r);
        stops.add(push::stop);
        push.start(rtmp(port), null, 0, 1, 3, 3, false);
        waitFor(r, "disconnected -1");
        // Traced: 102 connected, -416 reconnecting, -421 both "beauty -2" and "disconnected -3",
        // -103 -3, 104 -5, -420 and -419 "flash 1" each, -403 "switchCamera 1", -106 -2, -105 -8,
        // -102 and -101 -1, -415 -7, -418 "beauty -1". 103 and 302 add nothing, so 16 codes give
        // 15 entries.
        assertEquals(Arrays.asList("connected", "reconnecting", "beauty -2", "disconnected -3", "disconnected -3",
                "disconnected -5", "flash 1", "flash 1", "switchCamera 1", "disconnected -2", "disconnected -8",
                "disconnected -1", "disconnected -1", "disconnected -7", "beauty -1"),
                feed(push.mMediaSDK, r, 102, -416, -421, -103, 104, -420, -419, -403, -106, -105, -102, -101,
                        -415, -418, 103, 302));

        // UDP codes go to HyBirdUDPCallback, push codes to LivePushCallback; here -421 does not disconnect
        Recorder h = new Recorder();
        HyBirdLivePushSession hyPush = new HyBirdLivePushSession(h);
        stops.add(hyPush::stop);
        hyPush.start(rtmp(port), null, 0, 1, 3, 3, false);
        waitFor(h, "disconnected -1");
        assertEquals(udpCalls, feed(hyPush.mMediaSDK, h, udpEvents));
        // Traced: 102 connected, 104 -5, -105 -8, -106 -2, -103 -3, -102 and -101 -1, -416
        // reconnecting, -415 -7, -403 switchCamera, -420 and -419 flash, -418 "beauty -1", -421
        // only "beauty -2", and 103 nothing: 15 codes, 14 entries.
        assertEquals(Arrays.asList("connected", "disconnected -5", "disconnected -8", "disconnected -2",
                "disconnected -3", "disconnected -1", "disconnected -1", "reconnecting", "disconnected -7",
                "switchCamera 1", "flash 1", "flash 1", "beauty -1", "beauty -2"),
                feed(hyPush.mMediaSDK, h, 102, 104, -105, -106, -103, -102, -101, -416, -415, -403, -420, -419,
                        -418, -421, 103));

        // the hybrid player takes stream status from the remote event, not from SDK event 203
        Recorder l = new Recorder();
        HyBirdLivePlayerSession player = new HyBirdLivePlayerSession(l);
        stops.add(player::stop);
        player.start(rtmp(port), null, LiveConstant.LOUD_SPEAKER);
        waitFor(l, "disconnected -1", "orientation 1");
        assertEquals(udpCalls, feed(player.mMediaSDK, l, udpEvents));
        // Traced: 202 connected, -203 -8, -204 -2, -205 -3, -202 and -201 -1, -416 reconnecting,
        // -415 -7, 407 "orientation 1", 406 "orientation 0"; 203 and 204 add nothing, giving 10
        // entries from 12 codes.
        assertEquals(Arrays.asList("connected", "disconnected -8", "disconnected -2", "disconnected -3",
                "disconnected -1", "disconnected -1", "reconnecting", "disconnected -7", "orientation 1",
                "orientation 0"),
                feed(player.mMediaSDK, l, 202, -203, -204, -205, -202, -201, -416, -415, 407, 406, 203, 204));
        l.log.clear();
        // Four remote states give three stream entries, so one of them adds nothing.
        for (int state : new int[]{203, 204, 205, 202}) {
            ((MediaSDKImpl) player.mMediaSDK).dispatchRemoteEvent(0, state);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("stream 1", "stream 2", "stream 0"), l.log);

        // -402, the microphone failing, gives the same code as a failed enableMicrophone
        Recorder u = new Recorder();
        UDPLiveSession udp = new UDPLiveSession(u);
        stops.add(udp::stop);
        // The closed port serves as the UDP session's address too; the session is expected to end
        // in "disconnected -1".
        udp.start("127.0.0.1:" + port, 1, 2);
        waitFor(u, "disconnected -1");
        // UDPLiveSession's SDK field is read by reflection; the other sessions' mMediaSDK is read
        // directly.
        Field f = UDPLiveSession.class.getDeclaredField("mMediaSDK");
        f.setAccessible(true);
        // Traced: 302 connected, 303 -5, -416 reconnecting, -305 -4, -304 -8, -303 -2, -302 -6,
        // -301 -1, -402 "mic 1". Unlike the hybrid sessions, -306 adds nothing here, leaving 9
        // entries from 10 codes.
        assertEquals(Arrays.asList("connected", "disconnected -5", "reconnecting", "disconnected -4",
                "disconnected -8", "disconnected -2", "disconnected -6", "disconnected -1", "mic 1"),
                feed((IMediaSDK) f.get(udp), u, 302, 303, -416, -305, -304, -303, -302, -301, -402, -306));
    }
}

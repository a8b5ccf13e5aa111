package com.gardadex.mediasdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.gardadex.mediasdk.wrapper.RTMPLivePushSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: publishes with RTMPLivePushSession to the URL given as -Durl and prints
 * every callback, for -Dseconds (default 5) or until disconnected. Android comes from Robolectric:
 *   mvn -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false -Durl=rtmp://127.0.0.1:1935/live/x
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    /** The session takes its callback from the Context it is given. */
    static class Printer extends ContextWrapper implements RTMPLivePushSession.LivePushCallback {
        boolean disconnected;

        Printer(Context base) { super(base); }

        public void onConnected() { System.out.println("onConnected"); }
        public void onDisconnected(int event) { disconnected = true; System.out.println("onDisconnected(" + event + ")"); }
        public void onSwitchCamera(int err_code) { System.out.println("onSwitchCamera(" + err_code + ")"); }
        public void onEnableCamera(int err_code) { System.out.println("onEnableCamera(" + err_code + ")"); }
        public void onEnableFlash(int err_code) { System.out.println("onEnableFlash(" + err_code + ")"); }
        public void onEnableMicrophone(int err_code) { System.out.println("onEnableMicrophone(" + err_code + ")"); }
        public void onBeautyEffect(int err_code) { System.out.println("onBeautyEffect(" + err_code + ")"); }
        public void onReconnecting() { System.out.println("onReconnecting"); }
        public void onNetStatistics(int bytesRate, int bitratePeak) { System.out.println("onNetStatistics(" + bytesRate + ", " + bitratePeak + ")"); }
        public void onNetType(int type) { System.out.println("onNetType(" + type + ")"); }
    }

    @Test
    public void publish() throws InterruptedException {
        String url = System.getProperty("url", "rtmp://127.0.0.1:1935/live/x");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        System.out.println("publish " + url);

        Printer printer = new Printer(RuntimeEnvironment.getApplication());
        RTMPLivePushSession session = new RTMPLivePushSession(printer);
        // rtmp URL, no local view, camera 0, then indices: 1280x720, 400 kbps, 15 fps; no reconnect
        session.start(url, null, 0, 1, 3, 3, false);
        while (!printer.disconnected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();   // the callbacks arrive on the main looper
            Thread.sleep(20);
        }
        session.stop();
    }
}

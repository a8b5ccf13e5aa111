/*
 * Drives MoLiveActivity and the HZMediaSDK module under Robolectric and checks what a user sees:
 * playback started and stopped against a local socket, messages for bad URLs, the speaker icon,
 * full-screen orientation, landscape drag gestures and call-state listening. Each screen test
 * opens the activity through open(), and tearDown takes any controller still set through pause,
 * stop and destroy. Playback tests use a loopback ServerSocket on a free port as the RTMP peer.
 * Toasts and text that arrive from other threads are polled with waitFor rather than asserted at
 * once.
 */
package com.gardadex.mediasdk;

import static com.gardadex.player.PlayerFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardadex.mediasdk.utils.utils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoLiveActivityTest {
    private ActivityController<MoLiveActivity> controller;
    private MoLiveActivity activity;

    private void open(Intent intent) {
        // The permission is granted before setup, so the activity already holds phone-state
        // permission during the create, start and resume pass that setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MoLiveActivity.class, intent).setup();
        activity = controller.get();
    }

    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), MoLiveActivity.class));
    }

    @After
    public void tearDown() {
        // A test that destroys the screen itself sets controller to null, so the lifecycle is not
        // driven a second time here.
        if (controller != null) controller.pause().stop().destroy();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Goes the way a user does: it types the URL into the field and then clicks start.
     */
    private void startPlaying(String url) {
        ((EditText) view(R.id.et_rtmp_url)).setText(url);
        view(R.id.btn_start).performClick();
    }

    private static String url(ServerSocket server) {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test";
    }

    private static ServerSocket server() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of one, so the
        // player can connect before the test calls accept.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    private HZMediaSDK module(Activity host) {
        // The module is built on a UZWebView that wraps the host activity.
        return new HZMediaSDK(new UZWebView(host));
    }

    private static UZModuleContext call(Activity host, String args, List<String> replies) throws Exception {
        // Each reply the module sends is stored as a string in replies, and the delete flag is
        // ignored.
        return new UZModuleContext(new JSONObject(args), host, (ret, delete) -> replies.add(ret.toString()));
    }

    @Test
    public void moduleStartActivityOpensTheScreenShowingAppParam() throws Exception {
        // A plain activity hosts the module. The intent it starts is then opened for real, to
        // check that appParam reaches the screen as a toast.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        module(host).jsmethod_startActivity(call(host, "{appParam:'from the app'}", new ArrayList<>()));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MoLiveActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("from the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moduleStartPlaysAndReplies() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> replies = new ArrayList<>();
        module(host).jsmethod_start(call(host, "{}", replies));
        assertEquals("start", ShadowToast.getTextOfLatestToast());
        // The module answers with a JSON object whose aa field holds this fixed text.
        assertEquals("测试", new JSONObject(replies.get(0)).getString("aa"));
    }

    @Test
    public void playsAnRtmpUrlShowingStatisticsUntilStopped() throws Exception {
        open();
        try (ServerSocket server = server()) {
            startPlaying(url(server));
            // The text for event 202 comes from MediaSDKType, so the check follows whatever that
            // event shows. The toast arrives asynchronously, so it is polled.
            waitFor(() -> ShadowToast.showedToast(IMediaSDK.MediaSDKType(202)));
            assertEquals(View.VISIBLE, view(R.id.btn_stop).getVisibility());
            assertEquals(View.GONE, view(R.id.btn_start).getVisibility());
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // The peer writes 1536 bytes, and 1536 / 1024 = 1.5, which the counter shows with
                // three decimals as 1.500 KB.
                out.write(new byte[1536]);
                out.flush();
                TextView recv = (TextView) view(R.id.tv_recvBytes);
                waitFor(() -> "1.500 KB".equals(recv.getText().toString()));
                // Only the peer writes, so the send counter is expected to stay at 0.000 KB.
                assertEquals("0.000 KB", ((TextView) view(R.id.tv_sendBytes)).getText().toString());

                view(R.id.btn_stop).performClick();
                assertEquals(View.GONE, view(R.id.btn_stop).getVisibility());
                assertEquals(View.VISIBLE, view(R.id.btn_start).getVisibility());
                assertTrue(view(R.id.et_rtmp_url).isEnabled());
                // After stop, the receive counter resets and uses the shorter 0KB form, with no
                // decimals.
                assertEquals("0KB", recv.getText().toString());
            }
        }
    }

    @Test
    public void emptyOrUnreachableUrlsShowTheirMessages() throws Exception {
        open();
        startPlaying("");
        // An empty URL is turned away with this message, and the start button stays visible.
        assertEquals(activity.getString(R.string.stream_cannot_set_null), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.btn_start).getVisibility());

        int port;
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // connection fails and the text for event -201 is expected.
        try (ServerSocket closed = server()) {
            port = closed.getLocalPort();
        }
        startPlaying("rtmp://127.0.0.1:" + port + "/live/test");
        waitFor(() -> ShadowToast.showedToast(IMediaSDK.MediaSDKType(-201)));
    }

    @Test
    public void speakerButtonFlipsItsIcon() throws Exception {
        open();
        View speaker = view(R.id.btn_speaker);
        speaker.performClick();
        // The resource id of the background tells which icon was set: the receiver icon after one
        // click, the megaphone again after the second.
        assertEquals(R.drawable.mo_btn_tel_receiver, shadowOf(speaker.getBackground()).getCreatedFromResId());
        speaker.performClick();
        assertEquals(R.drawable.mo_megaphone, shadowOf(speaker.getBackground()).getCreatedFromResId());
    }

    private void rotate(int orientation) {
        // The configuration is copied from the current one with only the orientation changed, then
        // fed through the controller so the activity gets a configuration change.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    @Test
    public void fullScreenAndBackToggleLandscape() throws Exception {
        open();
        try (ServerSocket server = server()) {
            startPlaying(url(server));
            view(R.id.iv_full).performClick();
            // The full-screen click requests landscape, and the request may land after the click,
            // so it is polled.
            waitFor(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rotate(Configuration.ORIENTATION_LANDSCAPE);
            // Once the configuration is landscape, the control bar is hidden.
            assertEquals(View.GONE, view(R.id.rl_control).getVisibility());

            // Back in full screen goes back to portrait instead of finishing the activity. Only a
            // second back, in portrait, finishes it.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            waitFor(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rotate(Configuration.ORIENTATION_PORTRAIT);
            assertEquals(View.VISIBLE, view(R.id.rl_control).getVisibility());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    private void drag(View v, float x0, float y0, float x1, float y1) {
        // Down, move and up share one timestamp, so the gesture is a single jump from the start
        // point to the end point.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void landscapeDragsSetVolumeAndBrightnessButDoNotSeek() throws Exception {
        open();
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Volume starts at zero so that any rise caused by a drag shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        try (ServerSocket server = server()) {
            startPlaying(url(server));
            view(R.id.iv_full).performClick();
            rotate(Configuration.ORIENTATION_LANDSCAPE);
            View surface = view(R.id.remote_View);
            // Drag points are fractions of the screen size, so the gestures scale with whatever
            // display is set up.
            float w = utils.getScreenWidth(activity);
            float h = utils.getScreenHeight(activity);

            drag(surface, w * 0.1f, h / 2, w * 0.9f, h / 2);   // horizontal, not seekable: nothing
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

            // An upward drag of half the screen height, from 0.9h to 0.4h, on the right half
            // should raise the volume to about half of the maximum, within one step. A negative
            // screenBrightness means the window sets no brightness of its own.
            drag(surface, w * 0.75f, h * 0.9f, w * 0.75f, h * 0.4f);   // right half, up: louder
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f,
                    audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
            assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

            drag(surface, w * 0.25f, h * 0.9f, w * 0.25f, h * 0.4f);   // left half, up: brighter
            // The same half-height upward drag on the left half is expected to set the window
            // brightness to 1.0, within 0.011.
            assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.011f);
        }
    }

    @Test
    public void destroyedScreenStopsListeningToCallStates() throws Exception {
        open();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook should reach the screen's phone-state listener, which is expected to log
        // under the tag RTMPLivePlayerActivity.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(callStateLogged());
        controller.pause().stop().destroy();
        controller = null;
        // Logs are cleared after destroy, so only a callback that arrives after the screen is gone
        // can match.
        ShadowLog.clear();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(callStateLogged());
    }

    private static boolean callStateLogged() {
        // A log entry matches by its tag and by a message that begins with onCallStateChanged.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("RTMPLivePlayerActivity") && l.msg.startsWith("onCallStateChanged"));
    }
}

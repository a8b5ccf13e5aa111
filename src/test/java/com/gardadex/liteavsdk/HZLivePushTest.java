/*
 * Robolectric tests for HZLivePush through its jsmethod_ calls. They cover previewing into the web
 * view, pushing to a loopback socket, changing the filter and special ratio, and switching to an
 * audio-only push. They also cover the toasts shown when a push fails. Camera and microphone
 * permissions are granted through the application shadow before the calls that need them, and
 * pusher internals are read with HZLivePlayerTest.field.
 */
package com.gardadex.liteavsdk;

import static com.gardadex.liteavsdk.HZLivePlayerTest.field;
import static com.gardadex.player.PlayerFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HZLivePushTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UZWebView webView = new UZWebView(activity);
    private final HZLivePush push = new HZLivePush(webView);
    private final List<String> replies = new ArrayList<>();

    private UZModuleContext call(String args) throws Exception {
        return new UZModuleContext(new JSONObject(args), activity,
                (ret, delete) -> replies.add(ret.toString()));
    }

    private JSONObject last() throws Exception {
        return new JSONObject(replies.get(replies.size() - 1));
    }

    /**
     * Binds a free loopback port and closes it on return, so the URL points at a port where
     * nothing listens.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "rtmp://127.0.0.1:" + s.getLocalPort() + "/live/s";
        }
    }

    @Test
    public void previewsPushesAndFilters() throws Exception {
        activity.setContentView(webView);
        // Granted before startPreview; pushFailuresShowTheirToasts shows what a push does without
        // these permissions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A width of -1 is accepted, and the preview still lands as the web view's first
            // child.
            push.jsmethod_startPreview(call("{x:0,y:30,w:-1,h:400}"));
            assertTrue(webView.getChildAt(0) instanceof TXCloudVideoView);
            assertTrue(last().getBoolean("startPreview"));

            push.jsmethod_startPush(call("{rtmp:'rtmp://127.0.0.1:" + server.getLocalPort() + "/live/s'}"));
            assertTrue(last().getBoolean("startPush"));
            // The success toast arrives asynchronously, so the test polls for it.
            waitFor(() -> ShadowToast.showedToast("推流成功"));
            push.jsmethod_isPublishing(call("{}"));
            assertTrue(last().getBoolean("pushStatus"));

            // An empty rtmp address only shows a toast and adds no reply, so the reply count stays
            // the same.
            int count = replies.size();
            push.jsmethod_startPush(call("{rtmp:''}"));
            assertEquals("推流地址为空", ShadowToast.getTextOfLatestToast());
            assertEquals(count, replies.size());

            push.jsmethod_setFilter(call("{filter:3}"));
            // Filter 3 loads the filter_chaotuo drawable; the shadow bitmap's description records
            // the resource it was decoded from.
            Bitmap filter = (Bitmap) field(field(push, "mLivePusher"), "mFilter");
            assertTrue(shadowOf(filter).getDescription().endsWith("drawable/filter_chaotuo"));
            push.jsmethod_setSpecialRatio(call("{specialValue:0.5}"));
            // The ratio reaches the pusher unchanged as a float.
            assertEquals(0.5f, (float) field(field(push, "mLivePusher"), "mSpecialRatio"), 0f);

            push.jsmethod_stopPush(call("{}"));
            assertTrue(last().getBoolean("stopPush"));
            push.jsmethod_isPublishing(call("{}"));
            assertFalse(last().getBoolean("pushStatus"));
        }
    }

    @Test
    public void audioPushStopsTheRunningVideoPush() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A backlog of 2 leaves room for two pending connections, one for each push.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/";
            push.jsmethod_startPreview(call("{x:0,y:0,w:320,h:240}"));
            push.jsmethod_startPush(call("{rtmp:'" + url + "v'}"));
            TXLivePusher video = (TXLivePusher) field(push, "mLivePusher");
            push.jsmethod_startAudioPush(call("{url:'" + url + "a'}"));
            assertTrue(last().getBoolean("startAudioPush"));
            // Starting an audio push stops the running video pusher and clears its preview.
            assertFalse(video.isPushing());
            assertNull(field(video, "mPreview"));
        }
    }

    @Test
    public void pushFailuresShowTheirToasts() throws Exception {
        // Permissions are not granted yet, so this push fails on both camera and microphone.
        // Idling the main looper delivers both toasts.
        push.jsmethod_startPush(call("{rtmp:'" + closedPortUrl() + "'}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("推流失败：打开摄像头失败"));
        assertTrue(ShadowToast.showedToast("推流失败：打开麦克风失败"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With permissions granted, the push goes on to connect, and the closed port produces the
        // network-failure toast. The test polls for it because it arrives asynchronously.
        push.jsmethod_startPush(call("{rtmp:'" + closedPortUrl() + "'}"));
        waitFor(() -> ShadowToast.showedToast("网络断开，推流失败"));
    }
}

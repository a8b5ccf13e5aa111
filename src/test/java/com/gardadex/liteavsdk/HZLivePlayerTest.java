/*
 * Robolectric tests for HZLivePlayer, driven through its jsmethod_ entry points with each reply
 * recorded as a string. A local ServerSocket gives startPlay a reachable address, and the player's
 * internal state is read back by reflection. The first test walks through init, preview, play,
 * pause, resume and stop. The second checks that a new preview replaces the old one and that
 * stopPlay leaves nothing to play into.
 */
package com.gardadex.liteavsdk;

import static com.gardadex.player.PlayerFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HZLivePlayerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UZWebView webView = new UZWebView(activity);
    private final HZLivePlayer player = new HZLivePlayer(webView);
    /**
     * Every reply from every call, in order; last() parses the newest one.
     */
    private final List<String> replies = new ArrayList<>();

    /**
     * Wraps JSON arguments in a module context whose callback records the reply; the delete flag
     * is ignored.
     */
    private UZModuleContext call(String args) throws Exception {
        return new UZModuleContext(new JSONObject(args), activity,
                (ret, delete) -> replies.add(ret.toString()));
    }

    private JSONObject last() throws Exception {
        return new JSONObject(replies.get(replies.size() - 1));
    }


    /**
     * Reads a private field by reflection from the object's own class only, so inherited fields
     * are not found. HZLivePushTest uses it too.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void playsALiveStreamAndControlsIt() throws Exception {
        // The player adds its video view into the web view, so the web view is attached to the
        // activity first.
        activity.setContentView(webView);
        // Port 0 picks a free port, with a backlog of 1 and bound to loopback. The socket stays
        // open for the whole test, so connections to it can reach it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            player.jsmethod_initLivePlayer(call("{}"));
            assertEquals("true", last().getString("init"));

            player.jsmethod_setupPreView(call("{x:10,y:20,w:320,h:240}"));
            // The preview is the web view's first child; its layout params take w as the width and
            // y as the top margin.
            TXCloudVideoView view = (TXCloudVideoView) webView.getChildAt(0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            assertEquals(320, lp.width);
            assertEquals(20, lp.topMargin);

            // Cleared so that startPlay's two replies can be counted: the first lacks the
            // startPlay key and the second carries it.
            replies.clear();
            player.jsmethod_startPlay(call("{url:'rtmp://127.0.0.1:" + server.getLocalPort() + "/live/s',type:0}"));
            assertEquals(2, replies.size());
            assertFalse(replies.get(0).contains("startPlay"));
            assertTrue(replies.get(1).contains("startPlay"));
            // The status key is written into the player's jsonObject asynchronously, so the test
            // polls until it appears.
            JSONObject state = (JSONObject) field(player, "jsonObject");
            waitFor(() -> state.has("status"));

            player.jsmethod_isPlaying(call("{}"));
            assertEquals("{\"status\":true}", last().toString());
            player.jsmethod_pause(call("{}"));
            // In this flow the pause reply carries status 2004.
            assertEquals(2004, last().getInt("status"));
            player.jsmethod_resume(call("{}"));
            assertTrue(last().getBoolean("resume"));
            player.jsmethod_stopPlay(call("{}"));
            assertTrue(last().getBoolean("stopPlay"));
            player.jsmethod_isPlaying(call("{}"));
            assertEquals("{\"status\":false}", last().toString());
        }
    }

    @Test
    public void aNewPreviewReplacesTheOldAndStopNeedsOne() throws Exception {
        activity.setContentView(webView);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String play = "{url:'rtmp://127.0.0.1:" + server.getLocalPort() + "/live/s',type:0}";
            player.jsmethod_setupPreView(call("{x:0,y:0,w:320,h:240}"));
            player.jsmethod_startPlay(call(play));
            TXLivePlayer first = (TXLivePlayer) field(player, "mLivePlayer");
            player.jsmethod_setupPreView(call("{x:0,y:0,w:640,h:480}"));
            // Replacing the preview stops the first player and leaves a single child, sized by the
            // new call.
            assertFalse(first.isPlaying());
            assertEquals(1, webView.getChildCount());
            assertEquals(640, webView.getChildAt(0).getLayoutParams().width);

            // stopPlay destroys the view: playing again needs a new setupPreView.
            player.jsmethod_stopPlay(call("{}"));
            replies.clear();
            player.jsmethod_startPlay(call(play));
            // With no view left after stopPlay, startPlay sends no reply at all.
            assertEquals(0, replies.size());
            player.jsmethod_setupPreView(call("{x:0,y:0,w:320,h:240}"));
            player.jsmethod_startPlay(call(play));
            // setupPreView replies once and startPlay twice, so three replies in all.
            assertEquals(3, replies.size());
            assertEquals(1, webView.getChildCount());
        }
    }
}

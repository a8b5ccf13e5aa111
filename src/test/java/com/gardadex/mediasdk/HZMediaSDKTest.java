/*
 * Drives HZMediaSDK through its jsmethod_ calls and records every reply in order. configPlayer
 * must run before setPlayerURL can play: it adds an HZVideoView as the web view's first child, and
 * the tests inspect that view's position, child views and fields. Videos are MP4 files generated
 * by PlayerFiles.mp4 into a temporary folder. Playback runs off the main thread, so the tests
 * either poll with waitFor or idle the main looper around real sleeps.
 */
package com.gardadex.mediasdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gardadex.player.PlayerFiles.mp4;
import static com.gardadex.player.PlayerFiles.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** HZMediaSDK called the way the host calls it: its web view is the activity's content. */
@RunWith(RobolectricTestRunner.class)
public class HZMediaSDKTest {

    /**
     * Holds the generated videos and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private UZWebView web;
    private HZMediaSDK sdk;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // READ_PHONE_STATE is granted before the SDK is built.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        web = new UZWebView(activity);
        activity.setContentView(web);
        sdk = new HZMediaSDK(web);
    }

    @After
    public void tearDown() {
        // Destroyed players are released 1 s later.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private UZModuleContext call(String args) throws Exception {
        return new UZModuleContext(new JSONObject(args), activity, (ret, delete) -> replies.add(ret.toString()));
    }

    private UZModuleContext url(String path) throws Exception {
        return call(new JSONObject().put("url", path).toString());
    }

    /**
     * Idling runs the posted main-thread work, so the video view exists before it is read.
     */
    private HZVideoView config() throws Exception {
        sdk.jsmethod_configPlayer(call("{x:10,y:20,w:200,h:120}"));
        shadowOf(getMainLooper()).idle();
        return (HZVideoView) web.getChildAt(0);
    }

    /**
     * Returns only once the position has moved past 0, so playback has really started.
     */
    private HZVideoView play(String path) throws Exception {
        HZVideoView v = config();
        sdk.jsmethod_setPlayerURL(url(path));
        waitFor(() -> v.getPosition() > 0);
        return v;
    }

    /**
     * Idles, lets real time pass for background playback, then idles again to deliver whatever was
     * posted meanwhile.
     */
    private static void idleFor(long ms) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void configPlayerPutsThePlayerAtItsPlace() throws Exception {
        HZVideoView v = config();
        assertEquals(1, web.getChildCount());
        // x, y, w and h map to left = x, top = y, right = x + w and bottom = y + h: 10, 20, 200,
        // 120 gives Rect(10, 20, 210, 140). configPlayer replies {} once.
        assertEquals(new Rect(10, 20, 210, 140), new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
        assertEquals(Arrays.asList("{}"), replies);
    }

    @Test
    public void setPlayerURLRepliesDurationThenEndAndShowsErrors() throws Exception {
        String path = mp4(tmp, 1000, 1000);
        // Before configPlayer there is no player, and this call adds no reply. After configPlayer
        // an empty URL adds none either, which is checked after 300 ms.
        sdk.jsmethod_setPlayerURL(url(path));
        HZVideoView v = config();
        sdk.jsmethod_setPlayerURL(url(""));
        idleFor(300);
        assertEquals(Arrays.asList("{}"), replies);

        sdk.jsmethod_setPlayerURL(url(path));
        // A valid file gives two replies: first the duration in seconds with onEnd false (this
        // file lasts 1.0 s), then onEnd true when it finishes.
        waitFor(() -> replies.size() == 3);
        JSONObject duration = new JSONObject(replies.get(1));
        assertEquals(1.0, duration.getDouble("duration"), 0.001);
        assertFalse(duration.getBoolean("onEnd"));
        assertTrue(new JSONObject(replies.get(2)).getBoolean("onEnd"));

        // A missing file adds no reply; instead it shows the error view with the file-not-exists
        // message.
        sdk.jsmethod_setPlayerURL(url(new File(tmp.getRoot(), "none.mp4").getPath()));
        View error = v.findViewById(com.gardadex.player.R.id.video_controller_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(com.gardadex.player.R.string.kMP4ErrorFileNotExists),
                ((TextView) v.findViewById(com.gardadex.player.R.id.video_error_info)).getText().toString());
        // stop adds no reply, while playerDestroy replies {}.
        sdk.jsmethod_stop(call("{}"));
        assertEquals(3, replies.size());
        sdk.jsmethod_playerDestroy(call("{}"));
        assertEquals("{}", replies.get(3));
    }

    @Test
    public void controlsPauseSeekSpeedLockBackAndDestroy() throws Exception {
        // isLock_sync works before any player exists and returns false.
        assertEquals("false", sdk.jsmethod_isLock_sync(call("{}")).toString());
        HZVideoView v = play(mp4(tmp, 1000, 600000));

        sdk.jsmethod_pause(call("{}"));
        shadowOf(getMainLooper()).idle();
        float paused = v.getPosition();
        // After pause, the position must not move over 600 ms of real time.
        idleFor(600);
        assertEquals(paused, v.getPosition(), 0f);
        sdk.jsmethod_resume(call("{}"));
        waitFor(() -> v.getPosition() > paused);
        sdk.jsmethod_seek(call("{time:300}"));
        waitFor(() -> v.getPosition() >= 300);

        // At rate 2, playback must advance more than 1.4 times the wall time elapsed, which leaves
        // a margin below the ideal factor of 2.
        sdk.jsmethod_setSpeedRate(call("{rate:2}"));
        shadowOf(getMainLooper()).idle();
        float p0 = v.getPosition();
        long t0 = System.nanoTime();
        idleFor(2000);
        float played = v.getPosition() - p0;
        float elapsed = (System.nanoTime() - t0) / 1e9f;
        assertTrue("played " + played + " s in " + elapsed + " s", played > 1.4f * elapsed);

        int n = replies.size();
        // goBack adds no reply here, and neither does a back click while locked. Once unlocked, a
        // back click replies {}.
        sdk.jsmethod_goBack(call("{}"));
        View lock = v.findViewById(com.gardadex.player.R.id.player_lock_screen);
        View back = v.findViewById(com.gardadex.player.R.id.video_back);
        // The lock button toggles the lock state reported by isLock_sync.
        lock.performClick();
        assertEquals("true", sdk.jsmethod_isLock_sync(call("{}")).toString());
        back.performClick();
        assertEquals(n, replies.size());
        lock.performClick();
        assertEquals("false", sdk.jsmethod_isLock_sync(call("{}")).toString());
        back.performClick();
        assertEquals(Arrays.asList("{}"), replies.subList(n, replies.size()));

        sdk.jsmethod_playerDestroy(call("{}"));
        assertEquals("{}", replies.get(n + 1));
        // After the 1 s release delay has passed, the position stays fixed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        float destroyed = v.getPosition();
        idleFor(600);
        assertEquals(destroyed, v.getPosition(), 0f);
    }

    @Test
    public void tinyWithoutOverlayPermissionOpensItsSettings() throws Exception {
        HZVideoView v = config();
        // Without overlay permission, tiny opens the overlay-permission settings for this package,
        // shows a toast and keeps the normal screen state.
        v.tiny.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertEquals(activity.getString(R.string.have_no_choice_to_overlay), ShadowToast.getTextOfLatestToast());
        assertEquals(HZVideoView.NORMAL_SCREEN, v.mScreenState);
    }

    @Test
    public void floatWindowTakesTheVideoAndCloseBringsItBackOrEndsIt() throws Exception {
        // With overlay permission, tiny moves the video into a window added through the
        // WindowManager, and no activity is started.
        ShadowSettings.setCanDrawOverlays(true);
        String path = mp4(tmp, 1000, 600000);
        HZVideoView v = play(path);
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(wm);
        // The float window is the root view above the close button.
        View floatView = v.mClose.getRootView();

        v.tiny.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(windows.getViews().contains(floatView));
        // While floating, the video leaves windowContainer; on close it comes back with the
        // controller visible.
        assertEquals(0, v.windowContainer.getChildCount());
        v.mClose.performClick();
        assertFalse(windows.getViews().contains(floatView));
        assertEquals(1, v.windowContainer.getChildCount());
        assertEquals(View.VISIBLE, v.mediaController.getVisibility());

        // Paused in the background, the float window plays on; closing it ends playback.
        v.tiny.performClick();
        // Pause is issued while floating, yet the position keeps advancing.
        sdk.jsmethod_pause(call("{}"));
        float p = v.getPosition();
        waitFor(() -> v.getPosition() > p);
        v.mClose.performClick();
        float end = v.getPosition();
        idleFor(600);
        assertEquals(end, v.getPosition(), 0f);
        assertFalse(windows.getViews().contains(floatView));
        // Closing broadcasts openVideoReceiver carrying the file path and the position where
        // playback stopped.
        Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("openVideoReceiver", sent.getAction());
        assertEquals(path, sent.getStringExtra("path"));
        assertEquals(end, sent.getFloatExtra("startTime", -1), 0f);
        // Closing has destroyed the player, so playerDestroy only replies.
        sdk.jsmethod_playerDestroy(call("{}"));
        // Lets the delayed release run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

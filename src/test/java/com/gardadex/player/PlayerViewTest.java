/*
 * UI tests for HZVideoView and its gestures, playing small MP4 files from PlayerFiles.mp4 inside a
 * Robolectric activity. setUp builds the activity, grants READ_PHONE_STATE and registers the
 * application with MediaSdkApplication before any view is made. tearDown stops and destroys any
 * view still held, then idles long enough for the delayed native release. Tests reach into the
 * view through its controller, resource ids and, where needed, reflection. The last test checks
 * VideoBehaviorView on its own, recording the values its drags pass to the UI hooks.
 */
package com.gardadex.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.gardadex.player.PlayerFiles.mp4;
import static com.gardadex.player.PlayerFiles.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardadex.mediasdk.HZVideoView;
import com.gardadex.mediasdk.application.MediaSdkApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private HZVideoView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before any view is created.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MediaSdkApplication.registContext(activity.getApplication());
    }

    @After
    public void tearDown() {
        if (view != null) {
            view.onStop();
            view.onDestroy();
            // The player's native side is released 1 s after destroy.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private void openView() {
        view = new HZVideoView(activity);
        activity.setContentView(view);
        // Idling runs layout and posted work, so the view has a size before any touch.
        shadowOf(getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are the same instant; the trailing 0 is the meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A single move step, so the gesture sees the whole distance at once.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private TextView text(int id) {
        return view.findViewById(id);
    }

    @Test
    public void playsFileToTheEndWithDurationShown() throws Exception {
        openView();
        final float[] duration = {0};
        final boolean[] ended = {false};
        view.setHzVideoViewCallback(new HZVideoView.HZVideoViewCallback() {
            public void onDuration(float d) { duration[0] = d; }
            public void onLoading() { }
            public void onError(int event, String content) { }
            public void onWarning(int event, String content) { }
            public void onEnd() { ended[0] = true; }
            public void updateAdapter(ArrayList<VideoBean> list) { }
        });
        // The controller stays hidden until playback is started.
        assertEquals(View.GONE, view.mediaController.getVisibility());

        view.startPlayPathVideo(mp4(tmp, 1000, 1000));
        assertEquals(View.VISIBLE, view.mediaController.getVisibility());
        waitFor(() -> ended[0]);
        // 1000 units at timescale 1000 is exactly 1 s.
        assertEquals(1f, duration[0], 0.001f);
        // The player pads the duration by 0.9 s.
        assertEquals("00:01", text(R.id.player_duration).getText().toString());
    }

    @Test
    public void missingFileShowsItsErrorText() throws Exception {
        openView();
        view.startPlayPathVideo(new File(tmp.getRoot(), "none.mp4").getPath());
        View error = view.findViewById(R.id.video_controller_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The missing file's text is shown, and the bottom bar is hidden while the error panel is
        // up.
        assertEquals(activity.getString(R.string.kMP4ErrorFileNotExists), text(R.id.video_error_info).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.video_controller_bottom).getVisibility());
    }

    @Test
    public void unlistedEngineErrorShowsTheUnknownErrorText() throws Exception {
        openView();
        // The engine reports a code that MP4PlayerJni does not map, as the native side calls it.
        Field player = HZVideoView.class.getDeclaredField("mMediaPlayer");
        Field jni = MP4Player.class.getDeclaredField("mJni");
        Method onError = MP4PlayerJni.class.getDeclaredMethod("onError", int.class);
        player.setAccessible(true);
        jni.setAccessible(true);
        onError.setAccessible(true);
        // The call goes through view.mMediaPlayer, then MP4Player.mJni, then onError(-1), and is
        // idled so the posted UI update runs.
        onError.invoke(jni.get(player.get(view)), -1);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_controller_error).getVisibility());
        assertEquals(activity.getString(R.string.kMP4ErrorUnknown), text(R.id.video_error_info).getText().toString());
    }

    @Test
    public void speedChoiceRelabelsAndSlowsPlayback() throws Exception {
        openView();
        // 600000 at timescale 1000 is 600 s, so playback cannot end during the test.
        view.startPlayPathVideo(mp4(tmp, 1000, 600000));
        waitFor(() -> view.getPosition() > 0);

        text(R.id.player_speed).performClick();
        // The speed menu is a PopupWindow, fetched as the last one the shadow application saw
        // shown.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        float pos0 = view.getPosition();
        long t0 = System.nanoTime();
        popup.getContentView().findViewById(R.id.speed_half).performClick();
        assertFalse(popup.isShowing());
        assertEquals("0.5X", text(R.id.player_speed).getText().toString());

        Thread.sleep(2000);
        shadowOf(getMainLooper()).idle();
        float played = view.getPosition() - pos0;
        float elapsed = (System.nanoTime() - t0) / 1e9f;
        // At 0.5X, 2 s of wall time plays about 1 s; the bound 0.5 × elapsed + 0.4 leaves room for
        // reporting lag, and played > 0 shows playback kept going.
        assertTrue("played " + played + " s in " + elapsed + " s", played > 0 && played <= 0.5f * elapsed + 0.4f);
    }

    @Test
    public void sidewaysDragSeeksToClampedTarget() throws Exception {
        openView();
        // A 100 s file.
        view.startPlayPathVideo(mp4(tmp, 1000, 100000));
        waitFor(() -> view.getPosition() > 0);
        float w = view.getWidth();
        float y = view.getHeight() * 0.3f;

        // Half the width is 60 s forward.
        drag(view, w * 0.2f, y, w * 0.7f, y);
        // Half the width is 60 s, so a full width is 120 s; staying below 62 s leaves room for
        // play between the seek and the check.
        waitFor(() -> view.getPosition() >= 60f);
        assertTrue(view.getPosition() < 62f);

        // Nearly the full width (+117 s) stops at the player's duration (100 s padded by 0.9 s).
        touch(view, MotionEvent.ACTION_DOWN, w * 0.01f, y);
        touch(view, MotionEvent.ACTION_MOVE, w * 0.99f, y);
        // From about 61 s, +117.6 s (0.98 × 120) would reach about 178 s; clamped to 100.9 s, it
        // shows 01:40 with the fraction dropped.
        assertEquals("01:40", text(R.id.tv_seek_current_progress).getText().toString());
        touch(view, MotionEvent.ACTION_UP, w * 0.99f, y);
        // The overlay id comes from the mediasdk module's R, not the player's.
        assertEquals(View.GONE, view.findViewById(com.gardadex.mediasdk.R.id.video_progress_overlay).getVisibility());
        // The clamped seek lands at the end, so playback finishes.
        waitFor(() -> view.isEnd);
    }

    @Test
    public void tappingTheSeekBarThumbKeepsThePosition() throws Exception {
        openView();
        view.startPlayPathVideo(mp4(tmp, 1000, 600000));
        waitFor(() -> view.getPosition() > 0);
        // seek takes seconds: 300 of a 600 s file is halfway.
        view.seek(300);
        waitFor(() -> view.getPosition() >= 300f);
        // Shown and laid out, then the bar set from the position the touch will see.
        view.mediaController.show();
        shadowOf(getMainLooper()).idle();
        view.mediaController.show();
        SeekBar bar = view.findViewById(R.id.player_seek_bar);
        // A touch on the thumb, at a whole pixel as the bar reads it, leaves the progress as it is.
        float x = Math.round(bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * bar.getProgress() / 1000f);
        // With max 1000, a progress of 500 puts x at the track's midpoint; rounding matches the
        // whole pixels the bar reads.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // 600 ms lets any seek the tap caused land before the check.
        Thread.sleep(600);
        shadowOf(getMainLooper()).idle();
        assertTrue("at " + view.getPosition(), view.getPosition() >= 300f);
    }

    @Test
    public void destroyedControllerNoLongerHearsCallStates() throws Exception {
        openView();
        view.startPlayPathVideo(mp4(tmp, 1000, 600000));
        view.onStop();
        view.onDestroy();
        // Nulled so tearDown does not stop and destroy it a second time.
        view = null;
        ShadowLog.clear();
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's setCallState notifies the registered call-state listeners; an empty log
        // means the destroyed controller no longer has one.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Arrays.asList(), ShadowLog.getLogsForTag("VideoControllerView"));
        // tearDown skips a null view, so this idle covers the 1 s delayed release.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs with the landscape qualifier; the lock button is expected visible there.
     */
    @Test
    @Config(qualifiers = "land")
    public void lockRefusesDragsAndAnErrorUnlocks() throws Exception {
        openView();
        view.startPlayPathVideo(mp4(tmp, 1000, 600000));
        waitFor(() -> view.getPosition() > 0);
        View lock = view.findViewById(R.id.player_lock_screen);
        View bottom = view.findViewById(R.id.video_controller_bottom);
        assertEquals(View.VISIBLE, lock.getVisibility());

        lock.performClick();
        assertTrue(view.isLock());
        assertEquals(View.GONE, bottom.getVisibility());
        drag(view, view.getWidth() * 0.2f, view.getHeight() * 0.3f, view.getWidth() * 0.7f, view.getHeight() * 0.3f);
        shadowOf(getMainLooper()).idle();
        // A half-width drag would seek 60 s, so staying under 30 s shows the locked view ignored
        // it.
        assertTrue(view.getPosition() < 30f);

        lock.performClick();
        assertFalse(view.isLock());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        lock.performClick();
        // Locked again, then an error from a missing file must clear the lock.
        view.startPlayPathVideo(new File(tmp.getRoot(), "none.mp4").getPath());
        waitFor(() -> !view.isLock());
    }

    @Test
    public void dragsSetVolumeAndBrightnessWithinRange() {
        final List<String> calls = new ArrayList<>();
        // The four hooks are overridden, so each gesture's computed value is recorded and nothing
        // is drawn.
        VideoBehaviorView v = new VideoBehaviorView(activity) {
            protected void updateSeekUI(int delta) { calls.add("seek " + delta); }
            protected void updateVolumeUI(int max, int p) { calls.add("volume " + p + "/" + max); }
            protected void updateLightUI(int max, int p) { calls.add("light " + p + "/" + max); }
            protected void endGesture(int type) { calls.add("end " + type); }
        };
        // At 1000 x 500, sideways distance is measured against 1000 and vertical against 500; x
        // below 500 is the left half.
        v.layout(0, 0, 1000, 500);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 2 of 15 steps, and brightness at 51 of 255, that is 20%.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);

        drag(v, 200, 250, 700, 260);   // sideways: half the width
        drag(v, 800, 400, 800, 150);   // right half up: half the height
        drag(v, 800, 100, 800, 490);   // right half down past 0
        drag(v, 100, 400, 100, 150);   // left half up from 51/255
        drag(v, 100, 100, 100, 490);   // left half down past the lowest
        v.setNoBehavior(true);
        drag(v, 800, 400, 800, 150);

        // Traced: 500 of 1000 px is 60000 ms; up 250 of 500 px gives 10/15; down 390 px clamps at
        // 0. Light goes from 20% up half to 70, then down clamps at 1, not 0. The drag after
        // setNoBehavior(true) adds nothing. The end codes are 1 for seek, 2 for volume and 3 for
        // light.
        assertEquals(Arrays.asList("seek 60000", "end 1", "volume 10/15", "end 2", "volume 0/15", "end 2",
                "light 70/100", "end 3", "light 1/100", "end 3"), calls);
        // Volume is left at the clamped 0, and window brightness at 1 / 100 = 0.01.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }
}

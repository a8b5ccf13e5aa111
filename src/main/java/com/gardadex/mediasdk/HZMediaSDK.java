/*
 * Bridges JavaScript calls from a hybrid-app web page to a native video view and a live RTMP
 * player session; each public jsmethod_ method is one entry point. configPlayer reads the layout
 * from the call's parameters, builds an HZVideoView, adds it to the current window and wires its
 * small-window and close buttons. setPlayerURL then starts playback and reports duration and end
 * of play back to the page. The seek, speed, pause, resume, stop and destroy calls act on the
 * shared videoView field and do nothing while it is null, so configPlayer must run first. The
 * module is also the RTMP session's callback, and it checks the overlay permission before
 * switching to a floating small window.
 */
package com.gardadex.mediasdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;
import com.gardadex.mediasdk.wrapper.RTMPLivePlayerSession;
import com.gardadex.mediasdk.wrapper.RTMPLivePushSession;
import com.gardadex.player.VideoBean;
import com.gardadex.player.listener.OnVideoControlListener;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HZMediaSDK extends UZModule implements RTMPLivePlayerSession.LivePlayerCallback {
    /**
     * Request code sent with the overlay-settings intent in askForOverlayPermission.
     */
    private static int OVERLAY_PERMISSION_REQ_CODE = 123;
    /**
     * Start at -1, the value RelativeLayout uses for MATCH_PARENT, until configPlayer overwrites
     * them with the call's sizes.
     */
    int w = -1;
    int h = -1;
    /**
     * Default margins, replaced by the x and y values passed to configPlayer.
     */
    private int x = 20;
    private int y = 50;
    private int type = 0;
    /**
     * Shared by every player control below and null until configPlayer has run.
     */
    private HZVideoView videoView;
    private RelativeLayout.LayoutParams rlp;
    private DefaultGLSurfaceView mRemoteView;
    private String path;
    /**
     * Fixed stream address that jsmethod_start plays.
     */
    private String HKSURL = "rtmp://live.hkstv.hk.lxdns.com/live/hks2";
    private RTMPLivePushSession mLivePushSession;
    private RTMPLivePlayerSession mLiveSession;
    /**
     * Speaker index passed to the live session when it starts.
     */
    private int mSpeakerIdx = 0;

    /**
     * Registers the application context before the player session is created, with this module
     * receiving the session's callbacks.
     */
    public HZMediaSDK(UZWebView webView) {
        super(webView);
        MediaSdkApplication.registContext(UZApplication.instance());
        mLiveSession = new RTMPLivePlayerSession(this);
    }

    /**
     * Sizes and margins come from the call, so w=320, h=180, x=20, y=50 gives a 320x180 view
     * placed 20 px from the parent's left edge and 50 px from its top.
     */
    public void jsmethod_configPlayer(UZModuleContext moduleContext) {
        videoView = new HZVideoView(getContext());
        type = moduleContext.optInt("type");
        w = moduleContext.optInt("w");
        h = moduleContext.optInt("h");
        x = moduleContext.optInt("x");
        y = moduleContext.optInt("y");
        rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin = x;
        rlp.topMargin = y;


        // rlp must be built before this call because initVideoPlayer inserts the view with it.
        initVideoPlayer(moduleContext);

    }


    private void initVideoPlayer(final UZModuleContext context) {

        videoView = new HZVideoView(context.getContext());

        // The view is added to the window before its network-change receiver is registered.
        insertViewToCurWindow(videoView, rlp);
        videoView.registerNetChangedReceiver();

        // Switches to the small window only if overlay permission is already granted; otherwise
        // the settings screen opens and the user has to tap again.
        videoView.tiny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (askForOverlayPermission()) {
                    videoView.startWindowTiny();
                }

            }
        });

        // A view paused in the background closes the small window with NO_SCREEN, and any other
        // view returns with NORMAL_SCREEN.
        videoView.mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isBackgroundPause()) {
                    videoView.stopWindowTiny(HZVideoView.NO_SCREEN);
                } else {
                    videoView.stopWindowTiny(HZVideoView.NORMAL_SCREEN);
                }
            }
        });
        final JSONObject json=new JSONObject();
        context.success(json,false);
    }

    /**
     * Starts the live session on the fixed stream address and replies at once with a small JSON
     * object, without waiting for a connection.
     */
    public void jsmethod_start(final UZModuleContext context) {
        ToastHelper.show("start");
        mLiveSession.start(HKSURL, mRemoteView, mSpeakerIdx);
        JSONObject ret = new JSONObject();
        try {
            ret.put("aa", "测试");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.success(ret, false);
    }

    public void jsmethod_startActivity(final UZModuleContext context) {
        Toast.makeText(getContext(), "startActivity", Toast.LENGTH_LONG).show();
        // The appParam string from the call is passed to the activity unchanged as an extra.
        Intent intent = new Intent(getContext(), MoLiveActivity.class);
        intent.putExtra("appParam", context.optString("appParam"));
        startActivity(intent);
    }

    public void jsmethod_setPlayerURL(final UZModuleContext context) {

        path = context.optString("url");
        String secret = context.optString("secret");
        int startTime = context.optInt("startTime");
        boolean autoPlay = context.optBoolean("autoPlay");

        // Returns with no reply when the url is empty or configPlayer has not been called yet.
        if (TextUtils.isEmpty(path) || videoView == null) {
            return;
        }
        // One object is shared by every callback below and grows with each message, so after
        // onDuration(120.5) and then onEnd the end message carries duration 120.5 and onEnd true.
        final JSONObject json = new JSONObject();
        try {
            json.put("duration", 0);
            json.put("onEnd", false);
            json.put("isFullScreen", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Stops any current playback before the new path starts at the requested startTime.
        videoView.onStop();
        videoView.startPlayPathVideo(path, startTime, secret);

        // The callback is set after playback starts, and only duration and end events are sent
        // back to the page.
        videoView.setHzVideoViewCallback(new HZVideoView.HZVideoViewCallback() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onError(int errorStatus, String errorInfo) {

            }

            @Override
            public void onWarning(int what, String info) {

            }

            @Override
            public void onDuration(float duration) {
                try {
                    json.put("duration", duration);

                    context.success(json, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEnd() {
                try {
                    json.put("onEnd", true);
                    context.success(json, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateAdapter(ArrayList<VideoBean> list) {

            }
        });
    }


    /**
     * Uses videoView without a null check, so configPlayer must have run first. Back is reported
     * to the page only while the view is unlocked, and a retry resumes playback.
     */
    public void jsmethod_goBack(final UZModuleContext context) {
        videoView.setOnVideoControlListener(new OnVideoControlListener() {

            @Override
            public void onFullScreen() {
            }

            @Override
            public void onRetry(int status) {
                videoView.onResume();
            }

            @Override
            public void onBack() {

                if (!videoView.isLock()) {
                    JSONObject json = new JSONObject();

                    context.success(json, false);
                }
            }
        });
    }


    public void jsmethod_seek(final UZModuleContext context) {

        // The time comes from optDouble and is narrowed to float before seeking.
        float time = (float) context.optDouble("time");

        if (videoView != null) {
            videoView.seek(time);
        }
    }

    /**
     * Answers synchronously and reports false when no view exists.
     */
    public ModuleResult jsmethod_isLock_sync(final UZModuleContext context) {

        if (videoView != null) {
            return new ModuleResult(videoView.isLock());
        } else {
            return new ModuleResult(false);
        }
    }

    public void jsmethod_setSpeedRate(final UZModuleContext context) {

        float rate = (float) context.optDouble("rate");

        if (videoView != null) {
            videoView.setSpeedRate(rate);
        }
    }

    public void jsmethod_resume(final UZModuleContext context) {


        if (videoView != null) {
            videoView.onResume();
        }
    }

    public void jsmethod_pause(final UZModuleContext context) {


        if (videoView != null) {
            videoView.onPause();
        }
    }

    /**
     * Destroys the view like playerDestroy but sends no reply to the page.
     */
    public void jsmethod_stop(final UZModuleContext context) {


        if (videoView != null) {
            videoView.onDestroy();
        }
    }

    public void jsmethod_playerDestroy(final UZModuleContext context) {


        if (videoView != null) {
            videoView.onDestroy();
        }

        JSONObject json = new JSONObject();
        context.success(json, false);
    }

    /**
     * Live-session callbacks from here down are received but not acted on.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onDisconnected(int disconnectReason) {

    }

    @Override
    public void onStreamStatus(int status) {

    }

    @Override
    public void onNetType(int netType) {

    }

    @Override
    public void onNetStatistics(int streamSpeed, int lostRate) {

    }

    @Override
    public void onScreenOrientation(int orientation) {

    }

    @Override
    public void onSwitchSpeaker(int speaker) {

    }

    public boolean askForOverlayPermission() {

        boolean hasPermission = true;
        // Below API 23 overlay drawing needs no runtime grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(UZApplication.instance())) {

                // The message is posted to the UI thread because the click may not run there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastHelper.show(UZApplication.instance().getResources().getString(R.string.have_no_choice_to_overlay));
                    }
                });
                // The package URI opens this app's own entry in the overlay-permission settings.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + UZApplication.instance().getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                hasPermission = false;
            }
        }
        return hasPermission;
    }

}

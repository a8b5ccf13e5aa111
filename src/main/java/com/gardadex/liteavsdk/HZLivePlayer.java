/*
 * Exposes a live-stream player to the web view's JavaScript: each jsmethod_ call reads its
 * arguments from the UZModuleContext, acts on a TXLivePlayer drawn into a TXCloudVideoView, and
 * answers through success. setupPreView must come first, since it builds the view and player that
 * startPlay, setMute, setRate, switchStream and setRenderRotation need, and stopPlay drops the
 * player again. Most methods put a key into one shared jsonObject and reply with the whole object,
 * so keys and the last play event build up across calls. A push listener class and a net status
 * formatter sit alongside the player code.
 */
package com.gardadex.liteavsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gardadex.mediasdk.ToastHelper;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HZLivePlayer extends UZModule {

    private TXCloudVideoView videoView;
    private TXLivePlayer mLivePlayer;
    private RelativeLayout.LayoutParams rlp;
    private TXLivePushConfig mLivePushConfig;
    private int mVideoQuality = 1;
    private boolean mAutoBitrate = false;
    private boolean mAutoResolution = false;
    private int mBeautyLevel = 5;
    private int mWhiteningLevel = 3;
    private int mRuddyLevel = 2;
    private int mBeautyStyle = 0;
    private TXLivePushListenerImpl pushListener;
    private String url;
    /**
     * The values w, h, x and y are overwritten on every setupPreView call before the layout is
     * built, so these defaults never reach the view.
     */
    private int w = -1;
    private int h = -1;
    private int x = 20;
    private int y = 50;

    /**
     * Passed as the second argument of TXLivePlayer.startPlay, together with the url.
     */
    private int liveType = 0;
    /**
     * Stored even when no player exists, but it is only applied to a player that is present at the
     * time of the setRenderMode call.
     */
    private int renderModeType = 1;
    /**
     * Shared by every reply except isPlaying, and no key is ever removed, so after initLivePlayer
     * then setupPreView a reply holds both init and setupPreView.
     */
    private JSONObject jsonObject = new JSONObject();

    public HZLivePlayer(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * Creates no view or player; it only shows a toast and reports init as true.
     */
    public void jsmethod_initLivePlayer(UZModuleContext moduleContext) {
        ToastHelper.show("init");
        try {
            jsonObject.put("init", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);

    }


    public void jsmethod_setupPreView(UZModuleContext moduleContext) {
        w = moduleContext.optInt("w");
        h = moduleContext.optInt("h");
        x = moduleContext.optInt("x");
        y = moduleContext.optInt("y");
        // The width and height go straight into RelativeLayout.LayoutParams, so -1 means match
        // parent and -2 means wrap content, while x and y become the left and top margins.
        rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin = x;
        rlp.topMargin = y;
        // Every call creates a new view and player and inserts the view; an earlier player is
        // stopped and an earlier view destroyed and taken out of the window first.
        if (mLivePlayer != null) {
            mLivePlayer.stopPlay(true);
        }
        if (videoView != null) {
            videoView.onDestroy();
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoView = new TXCloudVideoView(moduleContext.getContext());
        mLivePlayer = new TXLivePlayer(moduleContext.getContext());
        mLivePlayer.setPlayerView(videoView);
        insertViewToCurWindow(videoView, rlp);
        ToastHelper.show("init:" + "w:" + w + "h:" + h + "x:" + x + "y:" + y);
        try {
            jsonObject.put("setupPreView", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }


    /**
     * Needs a prior setupPreView; the type argument is kept in liveType and handed to the player.
     */
    public void jsmethod_startPlay(UZModuleContext moduleContext) {
        url = moduleContext.optString("url");
        liveType = moduleContext.optInt("type");
        // Returns without any callback for an empty url, or unless setupPreView has created the
        // view and the player since the last stopPlay.
        if (videoView == null || TextUtils.isEmpty(url) || mLivePlayer == null) {
            return;
        } else {
            mLivePlayer.startPlay(url, liveType);
            // Play events only write status into the shared jsonObject and send nothing, so the
            // latest event reaches JavaScript in the next reply of any method that uses that
            // object.
            mLivePlayer.setPlayListener(new ITXLivePlayListener() {
                @Override
                public void onPlayEvent(int event, Bundle bundle) {
                    try {
                        jsonObject.put("status", event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNetStatus(Bundle bundle) {

                }
            });
            // The first reply goes out before startPlay is set, so on a first play it lacks that
            // key; the second reply carries it.
            moduleContext.success(jsonObject, false);
            ToastHelper.show("startPlay----" + liveType + "---:" + url);
            try {
                jsonObject.put("startPlay", "true");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }


    /**
     * Only the view is asked to remove its video view; the player is kept, and the reply is sent
     * even when no view exists.
     */
    public void jsmethod_removeVideoWidget(UZModuleContext moduleContext) {
        if (videoView != null) {
            videoView.removeVideoView();
        }
        try {
            jsonObject.put("removeVideoWidget", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    /**
     * When no player exists, nothing is replied at all.
     */
    public void jsmethod_setMute(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            boolean mute = moduleContext.optBoolean("mute");
            mLivePlayer.setMute(mute);
            try {
                jsonObject.put("setMute(", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    public void jsmethod_setRate(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            // The double argument is narrowed to float for TXLivePlayer.setRate; there is no reply
            // without a player.
            float setRate = (float) moduleContext.optDouble("setRate");
            mLivePlayer.setRate(setRate);
            try {
                jsonObject.put("setRate(", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    public void jsmethod_setRenderMode(UZModuleContext moduleContext) {
        renderModeType = moduleContext.optInt("renderMode");
        if (mLivePlayer != null) {
            mLivePlayer.setRenderMode(renderModeType);
        }
        try {
            jsonObject.put("setRenderMode(", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    /**
     * The local url hides the field, so the url field keeps the value from the last startPlay
     * call.
     */
    public void jsmethod_switchStream(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            String url = moduleContext.optString("url");
            mLivePlayer.switchStream(url);
            try {
                jsonObject.put("switchStream", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    /**
     * The roation index is mapped to degrees, for example 2 gives setRenderRotation(180); any
     * value outside 0 to 3 leaves rotation unchanged but still reports true.
     */
    public void jsmethod_setRenderRotation(UZModuleContext moduleContext) {
        int roation;
        if (mLivePlayer != null) {
            roation = moduleContext.optInt("roation");
            switch (roation) {
                case 0:
                    mLivePlayer.setRenderRotation(0);
                    break;
                case 1:
                    mLivePlayer.setRenderRotation(90);
                    break;
                case 2:
                    mLivePlayer.setRenderRotation(180);
                    break;
                case 3:
                    mLivePlayer.setRenderRotation(270);
                    break;
                default:
                    break;
            }
            try {
                jsonObject.put("setRenderRotation", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    /**
     * Replies true even when no player exists and nothing was paused.
     */
    public void jsmethod_pause(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            mLivePlayer.pause();
        }
        try {
            jsonObject.put("pause", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    /**
     * Like pause, the reply does not depend on a player being present.
     */
    public void jsmethod_resume(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            mLivePlayer.resume();
        }
        try {
            jsonObject.put("resume", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    /**
     * The view is destroyed and the player dropped, so startPlay needs setupPreView again; the
     * view stays in the window until then.
     */
    public void jsmethod_stopPlay(UZModuleContext moduleContext) {
        if (mLivePlayer != null) {
            mLivePlayer.stopPlay(true);
            mLivePlayer = null;
        }
        if (videoView != null) {
            // The view is destroyed but stays referenced, so setupPreView can later take it out of
            // its parent.
            videoView.onDestroy();
        }
        if (pushListener != null) {
            pushListener = null;
        }
        try {
            jsonObject.put("stopPlay", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    /**
     * Uses its own fresh JSONObject, so the reply holds only status, which is false when no player
     * exists.
     */
    public void jsmethod_isPlaying(UZModuleContext moduleContext) {
        boolean isPlaying = false;
        if (mLivePlayer != null) {
            isPlaying = mLivePlayer.isPlaying();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", isPlaying);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }


    /**
     * Lays the twelve statistics out in four rows of three, four, three and two left-aligned,
     * fixed-width columns; for example FPS:25 is padded to eight characters.
     */
    protected String getNetStatusString(Bundle status) {
        return String.format("%-14s %-14s %-12s\n%-8s %-8s %-8s %-8s\n%-14s %-14s %-12s\n%-14s %-14s",
                "CPU:" + status.getString("CPU_USAGE"),
                "RES:" + status.getInt("VIDEO_WIDTH") + "*" + status.getInt("VIDEO_HEIGHT"),
                "SPD:" + status.getInt("NET_SPEED") + "Kbps",
                "JIT:" + status.getInt("NET_JITTER"),
                "FPS:" + status.getInt("VIDEO_FPS"),
                "GOP:" + status.getInt("VIDEO_GOP") + "s",
                "ARA:" + status.getInt("AUDIO_BITRATE") + "Kbps",
                "QUE:" + status.getInt("CODEC_CACHE") + "|" + status.getInt("CACHE_SIZE"),
                "DRP:" + status.getInt("CODEC_DROP_CNT") + "|" + status.getInt("DROP_SIZE"),
                "VRA:" + status.getInt("VIDEO_BITRATE") + "Kbps",
                "SVR:" + status.getString("SERVER_IP"),
                "AUDIO:" + status.getString("AUDIO_PLAY_INFO")
        );
    }

    /**
     * BitmapFactory takes the source density from the resource, so setting the target density to
     * the same value keeps the bitmap from being scaled to the screen density.
     */
    private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }

    /**
     * Turns push events into toasts and callbacks, and tracks whether the camera and the
     * microphone are still usable.
     */
    private class TXLivePushListenerImpl implements ITXLivePushListener {
        private boolean mCameraEnable = true;
        private boolean mMicEnable = true;
        /**
         * Null until setCallback is called; while it is null, errors are shown only as toasts.
         */
        private HZLivePush.PusherStreamCallback mCallback = null;

        public void setCallback(HZLivePush.PusherStreamCallback callback) {
            mCallback = callback;
        }

        public boolean cameraEnable() {
            return mCameraEnable;
        }

        public boolean micEnable() {
            return mMicEnable;
        }

        @Override
        public void onPushEvent(int event, Bundle param) {
            // Event 1002 reports success; -1301 and -1302 clear the camera or microphone flag and
            // report code -1.
            if (event == 1002) {
                ToastHelper.show("推流成功");
                if (mCallback != null)
                    mCallback.onSuccess();
            } else if (event == -1301) {
                mCameraEnable = false;
                ToastHelper.show("推流失败：打开摄像头失败");
                if (mCallback != null) {
                    mCallback.onError(-1, "获取摄像头权限失败");
                } else {
                    ToastHelper.show("获取摄像头权限失败");
                }
            } else if (event == -1302) {
                mMicEnable = false;
                ToastHelper.show("推流失败：打开麦克风失败");
                if (mCallback != null) {
                    mCallback.onError(-1, "获取麦克风权限失败");
                } else {
                    ToastHelper.show("获取麦克风权限失败");
                }
            } else if (event == -1307 || event == -1313) {
                ToastHelper.show("网络断开，推流失败");
            }
        }

        @Override
        public void onNetStatus(Bundle status) {

            getNetStatusString(status);
        }
    }

    protected interface PusherStreamCallback {
        void onSuccess();

        void onError(int code, String msg);
    }


}

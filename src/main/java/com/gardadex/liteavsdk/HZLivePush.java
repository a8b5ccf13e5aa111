/*
 * Exposes a live camera and audio push to a web view through `jsmethod_` entry points. Each one
 * reads parameters from its `UZModuleContext`, acts on one shared `TXLivePusher`,
 * `TXLivePushConfig` and `TXCloudVideoView`, then usually answers success with the shared
 * `jsonObject`. `jsmethod_setLivePushconfig` stores the orientation that `jsmethod_startPreview`
 * applies. `startPreview` or `startPush` lazily creates the config and pusher, so either may run
 * first. `startPush` restarts the preview and stream with the stored quality and beauty defaults
 * and attaches a fresh listener for push events. The later setters act only once a pusher exists,
 * yet most still reply success when it does not.
 */
package com.gardadex.liteavsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.gardadex.mediasdk.ToastHelper;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HZLivePush extends UZModule {

    /**
     * Created lazily by `startPreview`, `startPush` or `startAudioPush` and kept for the module's
     * life, so settings put on it persist across pushes.
     */
    private TXLivePushConfig mLivePushConfig;       //给当前SDK配置私有的数据
    /**
     * Null until one of the start methods runs; every setter checks it, and `stopPush` stops it
     * but keeps the object for reuse.
     */
    private TXLivePusher mLivePusher;           //Push SDK 的核心类
    private TXCloudVideoView videoView;         //一个View，显示摄像头的画面和礼物特效，还可以渲染水印。
    private TXLivePushListenerImpl pushListener;

    /**
     * These quality and beauty defaults are applied only inside `jsmethod_startPush`;
     * `jsmethod_setVideoQuality` and `jsmethod_setBeauty` pass their values straight to the pusher
     * without updating them, so a later `startPush` brings these defaults back.
     */
    private int mVideoQuality = 1;  //视频质量，底层会根据视频质量自动设置码率、分辨率、帧率
    private boolean mAutoBitrate = false;       //是否开启码率自适应
    private boolean mAutoResolution = false;    //是否开启自适应分辨率调整
    private int mBeautyLevel = 5;               //美颜：亮度
    private int mWhiteningLevel = 3;            //美颜：美白
    private int mRuddyLevel = 2;                //美颜：血色
    private int mBeautyStyle = 0;
    /**
     * Overwritten by `startPreview` from the caller's `w`, `h`, `x` and `y` before the layout
     * params are built.
     */
    private int w = -1, h = -1, x = 20, y = 50;
    private int liveType = 1;
    private String url;
    private int renderModeType = 1;
    /**
     * Stored by `jsmethod_setLivePushconfig` and read only in `jsmethod_startPreview`, so it must
     * be set before the preview starts to take effect.
     */
    private int homeOrientation = 0;
    /**
     * One object is reused for every reply, and each method only adds its own key. A reply
     * therefore also carries keys from earlier calls; after `startPreview` then `startPush`, both
     * `"startPreview"` and `"startPush"` are present.
     */
    private JSONObject jsonObject = new JSONObject();
    private RelativeLayout.LayoutParams rlp;

    /**
     * When a callback is set on the listener, push success and camera or microphone failure are
     * reported through it instead of only by toast.
     */
    protected interface PusherStreamCallback {
        public void onSuccess();       //调用成功时调用

        public void onError(int code, String msg);       //调用失败时调用
    }

    /**
     * A new instance is made on each `startPush`, so the camera and microphone flags start true
     * for every push and are cleared only by the matching failure event.
     */
    private class TXLivePushListenerImpl implements ITXLivePushListener {
        private boolean mCameraEnable = true;   //记录 camera 是否可以使用
        private boolean mMicEnable = true;   //记录 mic 是否可以使用
        private PusherStreamCallback mCallback = null;

        public void setCallback(PusherStreamCallback cb) {
            mCallback = cb;
        }

        public boolean cameraEnable() {
            return mCameraEnable;
        }

        public boolean micEnable() {
            return mMicEnable;
        }

        @Override
        public void onPushEvent(int event, Bundle param) {
            // The code treats event 1002 as a successful push: a toast is always shown, and
            // `onSuccess` is called when a callback is set.
            if (event == 1002) {
                ToastHelper.show("推流成功");
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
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

    /**
     * The video view is created once here and reused by every preview and push start, so no start
     * method has to check it for null.
     */
    public HZLivePush(UZWebView webView) {
        super(webView);
        //初始化videoView
        videoView = new TXCloudVideoView(getContext());
    }

    //初始化摄像头配置信息
    public void jsmethod_setLivePushconfig(UZModuleContext moduleContext) {
        // 初始化摄像头配置信息，默认采用手机的Home键在下面的方向
        homeOrientation = moduleContext.optInt("homeOrientation");

        // Put errors from `JSONObject` are only printed, and the success reply is still sent.
        try {
            jsonObject.put("init", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //开启视频预览功能
    public void jsmethod_startPreview(UZModuleContext moduleContext) {

        // Size and margins are pixel values for `RelativeLayout.LayoutParams`; `-1` and `-2` act
        // as `MATCH_PARENT` and `WRAP_CONTENT`. For example, w=360, h=640, x=20, y=50 gives a
        // 360×640 view placed 20 px from the left and 50 px from the top.
        w = moduleContext.optInt("w");
        h = moduleContext.optInt("h");
        x = moduleContext.optInt("x");
        y = moduleContext.optInt("y");
        rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin = x;
        rlp.topMargin = y;

        // Same lazy creation as in `startPush`, so whichever start method runs first creates the
        // shared config and pusher.
        if (mLivePushConfig == null) {
            mLivePushConfig = new TXLivePushConfig();
        }
        if (mLivePusher == null) {
            mLivePusher = new TXLivePusher(getContext());
        }

        //画面方向调整
        mLivePushConfig.setHomeOrientation(homeOrientation);    //摄像头的方向调整

        // The orientation is set on the config before `setConfig`, so the preview that starts next
        // uses it.
        mLivePusher.setConfig(mLivePushConfig);
        mLivePusher.startCameraPreview(videoView);

        // The view is inserted only after the preview has been started on it.
        insertViewToCurWindow(videoView, rlp);
        try {
            jsonObject.put("startPreview", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //开始推流
    public void jsmethod_startPush(UZModuleContext moduleContext) {
        // Push address is read from key `"rtmp"`, while `startAudioPush` reads key `"url"`.
        url = moduleContext.optString("rtmp");

        // An empty or missing address shows a toast and returns without any reply.
        if (TextUtils.isEmpty(url)) {
            ToastHelper.show("推流地址为空");
            return;
        }
        if (mLivePushConfig == null) {
            mLivePushConfig = new TXLivePushConfig();
        }
        if(mLivePusher == null)
        {
            mLivePusher = new TXLivePusher(getContext());
        }

        // Stopping the preview and stream and detaching the old listener first means a repeated
        // `startPush` restarts cleanly, without an earlier stream or listener left running.
        mLivePusher.stopCameraPreview(true);
        mLivePusher.stopPusher();
        mLivePusher.setPushListener(null);
        mLivePusher.startCameraPreview(videoView);

        // The GOP and beauty values go into the config before `setConfig`, so they take effect for
        // this push.
        mLivePushConfig.setVideoEncodeGop(5); // GOP周期
        mLivePushConfig.setBeautyFilter(mBeautyLevel, mWhiteningLevel, mRuddyLevel);

        mLivePusher.setConfig(mLivePushConfig);
        // Uses the field defaults (quality 1, both adaptive flags off), not values from an earlier
        // `jsmethod_setVideoQuality` call.
        mLivePusher.setVideoQuality(mVideoQuality, mAutoBitrate, mAutoResolution);

        // The listener is attached before `startPusher`, so it receives the first events of this
        // push.
        pushListener = new TXLivePushListenerImpl();
        mLivePusher.setPushListener(pushListener);
        mLivePusher.startPusher(url);
        try {
            jsonObject.put("startPush", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //切换摄像头
    public void jsmethod_switchCamera(UZModuleContext moduleContext) {
        // Like most setters below, this does nothing when no pusher exists yet but still replies
        // success.
        if (mLivePusher != null)
            mLivePusher.switchCamera();
        try {
            jsonObject.put("switchCamera", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //镜像SDK采集的画面
    public void jsmethod_setMirror(UZModuleContext moduleContext) {
        boolean mirror = moduleContext.optBoolean("isMirror");
        if (mLivePusher != null)
            mLivePusher.setMirror(mirror);

        try {
            jsonObject.put("isMirror", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);

    }

    //打开｜关闭手电筒
    public void jsmethod_toggleTorch(UZModuleContext moduleContext) {
        boolean torch = moduleContext.optBoolean("bEnable");
        if (mLivePusher != null)
            mLivePusher.turnOnFlashLight(torch);

        try {
            jsonObject.put("toggleTorch", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);

    }

    //设置视频流上的水印
    public void jsmethod_setWatermark(UZModuleContext moduleContext) {
        moduleContext.optString("path");
        moduleContext.optInt("x");
        moduleContext.optInt("y");
        moduleContext.optInt("w");

        if (mLivePusher != null) {
            mLivePushConfig.setWatermark(null, 0.02f, 0.05f, 0.2f);
            mLivePusher.setConfig(mLivePushConfig);
        }
        try {
            jsonObject.put("setWatermark", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);


    }

    //纯音频推流
    public void jsmethod_startAudioPush(UZModuleContext moduleContext) {
        url = moduleContext.optString("url");
        // Nothing happens and no reply is sent unless a non-empty `url` is given. The pure-audio
        // flag set below stays on in the shared config, because `startPush` reuses the config
        // without clearing it.
        if (videoView != null && !TextUtils.isEmpty(url)) {
            if (mLivePushConfig == null) {
                mLivePushConfig = new TXLivePushConfig();
            }
            mLivePushConfig.enablePureAudioPush(true);
            // This always replaces the field with a new pusher, after stopping the old one's
            // preview and stream; later calls act on this one. No push listener is attached to it.
            if (mLivePusher != null) {
                mLivePusher.stopCameraPreview(true);
                mLivePusher.stopPusher();
            }
            mLivePusher = new TXLivePusher(getContext());
            mLivePusher.setConfig(mLivePushConfig);
            mLivePusher.startPusher(url);
            try {
                jsonObject.put("startAudioPush", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    //设置视频质量
    public void jsmethod_setVideoQuality(UZModuleContext moduleContext) {
        // Values go straight to the pusher and are not stored, so the next `startPush` restores
        // the field defaults.
        int quality = moduleContext.optInt("quality");              //视频质量
        boolean adjustBitrate = moduleContext.optBoolean("adjustBitrate");      //是否开启码率自适应
        boolean adjustResolution = moduleContext.optBoolean("adjustResolution");     //是否开启自适应分辨率调整
        if (mLivePusher != null)
            mLivePusher.setVideoQuality(quality, adjustBitrate, adjustResolution);

        try {
            jsonObject.put("setVideoQuality", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置混响
    public void jsmethod_setReverbType(UZModuleContext moduleContext) {
        int reverbType = moduleContext.optInt("reverbType");        //混响的类型
        if (mLivePusher != null)
            mLivePusher.setReverb(reverbType);

        try {
            jsonObject.put("setReverbType", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置变声
    public void jsmethod_setVoiceChangerType(UZModuleContext moduleContext) {
        // Unlike the other setters, this sends no reply to the caller.
        int voiceChangerType = moduleContext.optInt("voiceChangerType");       //变声的类型
        if (mLivePusher != null)
            mLivePusher.setVoiceChangerType(voiceChangerType);
    }

    //修改预览角度
    public void jsmethod_setRenderRotation(UZModuleContext moduleContext) {
        int rotation = moduleContext.optInt("rotation");        //视频预览解析角度
        if (mLivePusher != null)
            mLivePusher.setRenderRotation(rotation);

        try {
            jsonObject.put("setRenderRotation", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置美颜，美白，红润效果级别
    public void jsmethod_setBeauty(UZModuleContext moduleContext) {
        // `beautyStyle` goes first, ahead of the three levels; the stored beauty fields are not
        // updated.
        int beautyStyle = moduleContext.optInt("beautyStyle");
        int beautyLevel = moduleContext.optInt("beautyLevel");
        int whiteningLevel = moduleContext.optInt("whiteningLevel");
        int ruddyLevel = moduleContext.optInt("ruddyLevel");
        if (mLivePusher != null) {
            mLivePusher.setBeautyFilter(beautyStyle, beautyLevel, whiteningLevel, ruddyLevel);
        }

        try {
            jsonObject.put("setBeauty", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置特效比例
    public void jsmethod_setSpecialRatio(UZModuleContext moduleContext) {
        // The double from the caller is narrowed to float, as the pusher's setter takes.
        float ratio = (float) moduleContext.optDouble("specialValue");
        if (mLivePusher != null)
            mLivePusher.setSpecialRatio(ratio);
        try {
            jsonObject.put("setSpecialRatio", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置滤镜
    public void jsmethod_setFilter(UZModuleContext moduleContext) {
        Bitmap bmp = null;
        // Numbers 1 to 10 each pick one bundled filter bitmap. Any other number, for example 0 or
        // 11, falls to `default` and passes null.
        int filter = moduleContext.optInt("filter");
        switch (filter) {
            case 1:
                // Each bitmap is decoded with `decodeResource` at its own stored density, using
                // the calling context's resources.
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_bailan);
                break;
            case 2:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_biaozhun);
                break;
            case 3:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_chaotuo);
                break;
            case 4:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_chunzhen);
                break;
            case 5:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_fennen);
                break;
            case 6:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_huaijiu);
                break;
            case 7:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_landiao);
                break;
            case 8:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_langman);
                break;
            case 9:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_qingliang);
                break;
            case 10:
                bmp = decodeResource(moduleContext.getContext().getResources(), R.drawable.filter_qingxin);
                break;
            default:
                break;
        }
        if (mLivePusher != null)
            mLivePusher.setFilter(bmp);

        try {
            jsonObject.put("setFilter", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置静音
    public void jsmethod_setMute(UZModuleContext moduleContext) {
        // The reply is sent only when a pusher exists; without one the caller gets no answer.
        boolean mute = moduleContext.optBoolean("bEnable");
        if (mLivePusher != null) {
            mLivePusher.setMute(mute);
            try {
                jsonObject.put("setMute", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject, false);
        }
    }

    //设置焦点
    public void jsmethod_setFocusPosition(UZModuleContext moduleContext) {
        // The focus coordinates arrive as doubles and are narrowed to float.
        float x = (float) moduleContext.optDouble("x");
        float y = (float) moduleContext.optDouble("y");
        if (mLivePusher != null)
            mLivePusher.setFocusPosition(x, y);
        try {
            jsonObject.put("setFocusPosition", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置手机焦距
    public void jsmethod_setZoom(UZModuleContext moduleContext) {
        int zoom = moduleContext.optInt("zoom");
        if (mLivePusher != null)
            mLivePusher.setZoom(zoom);

        try {
            jsonObject.put("setZoom", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //设置麦克风的音量
    public void jsmethod_setMicVolume(UZModuleContext moduleContext) {
        float volume = (float) moduleContext.optDouble("volume");
        if (mLivePusher != null)
            mLivePusher.setMicVolume(volume);
        try {
            jsonObject.put("setMicVolume", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //暂停推流
    public void jsmethod_pausePush(UZModuleContext moduleContext) {
        // The view is paused before the pusher, and both steps are skipped unless the pusher and
        // view exist; success is replied either way.
        if (mLivePusher!=null && videoView!=null)
        {
            //暂停摄像头画面采集,SurfaceView设为不可见
            videoView.onPause();
            //暂停推流的接口，暂停后 SDK 会继续采集音视频数据，但这些数据会被丢弃，不再继续上行。
            mLivePusher.pausePusher();
        }
        try {
            jsonObject.put("pausePush", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);


    }

    //恢复推流
    public void jsmethod_resumePush(UZModuleContext moduleContext) {
        // Mirrors `pausePush`: the view resumes before the pusher.
        if (mLivePusher!=null && videoView != null)
        {
            //恢复摄像头数据采集，SurfaceView设置可见
            videoView.onResume();
            //恢复推流的接口
            mLivePusher.resumePusher();
        }
        try {
            jsonObject.put("resumePush", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //判断是否在推流
    public void jsmethod_isPublishing(UZModuleContext moduleContext) {
        // Reports false when no pusher exists. `"isPublishing"` is always true in the reply, and
        // the real state is under `"pushStatus"`.
        boolean result = false;
        if (mLivePusher != null)
            result =  mLivePusher.isPushing();

        try {
            jsonObject.put("isPublishing", true);
            jsonObject.put("pushStatus",result);
            // The success reply sits inside the `try`, so a JSON error here means no reply is
            // sent.
            moduleContext.success(jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //停止推流
    public void jsmethod_stopPush(UZModuleContext moduleContext) {
        // The pusher object is kept, so later setters still act on it and the next `startPush`
        // reuses it after its own stop and restart.
        if (mLivePusher != null) {
            mLivePusher.stopCameraPreview(true);
            mLivePusher.stopPusher();
            mLivePusher.setPushListener(null);

        }
        try {
            jsonObject.put("stopPush", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    //停止预览
    public void jsmethod_stopPreview(UZModuleContext moduleContext) {
        // Stops only the camera preview; the stream keeps its state, and no reply is sent.
        if (mLivePusher != null) {
            mLivePusher.stopCameraPreview(true);
        }
    }

    /**
     * Builds a three-column, four-line text from the status bundle, each label left-aligned and
     * padded to its width. For example, `VIDEO_WIDTH` 540 and `VIDEO_HEIGHT` 960 give
     * `"RES:540*960"` padded to 14 characters.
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
                "AUDIO:" + status.getString("AUDIO_PLAY_INFO"));
    }

    /**
     * 根据id 获取到Bitmap
     *
     * @param id
     * @return 解码后的Bitmap
     */
    private Bitmap decodeResource(Resources resources, int id) {

        // Reads the resource's own density into `value` so the decode below can match it.
        TypedValue value = new TypedValue();

        resources.getValue(id, value, true);

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // Setting the target density equal to the resource density makes the scale factor 1, so
        // the bitmap keeps its stored pixel size. For example, a 512×512 image stays 512×512
        // instead of being scaled up to the device density.
        opts.inTargetDensity = value.density;

        return BitmapFactory.decodeResource(resources, id, opts);
    }
}

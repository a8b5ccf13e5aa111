/*
 * Wraps an IMediaSDK instance in an RTMP push session that reports results to a listener taken
 * from the Context given to the constructor. start builds an SDK callback that turns SDK event
 * codes into LivePushCallback calls with LiveConstant codes. It then hands that callback to
 * _Start, which configures the SDK, applies the stored microphone and camera flags, and begins
 * publishing only if setParams accepts the parameters. The control methods forward to the SDK and
 * report each operation's success or failure through an OperationCallback. mCameraIndex is shared
 * by _Start and switchCamera, so toggling continues from the camera chosen at start.
 */
package com.gardadex.mediasdk.wrapper;

import android.content.Context;
import android.util.Log;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.event.MediaEventConstant;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

public class RTMPLivePushSession {
    private static final String TAG = "RTMPLivePushSession";


    /**
     * Listener the host Context must implement; the err_code and disconnect arguments receive
     * LiveConstant values.
     */
    public interface LivePushCallback {
        void onConnected();

        void onDisconnected(int event);

        void onSwitchCamera(int err_code);
        void onEnableCamera(int err_code);
        void onEnableFlash(int err_code);

        void onEnableMicrophone(int err_code);
        void onBeautyEffect(int err_code);
        void onReconnecting();
        void onNetStatistics(int bytesRate, int bitratePeak);
        void onNetType(int type);
    }


    protected IMediaSDK mMediaSDK;
    protected LivePushCallback livePushCallback;

    //当前摄像头序号
    private int mCameraIndex = 0;


    /**
     * Kept so _Start can apply choices made before streaming; both start out disabled.
     */
    private boolean enableMicrophone = false;
    private boolean enableCamera = false;


    private DefaultGLSurfaceView mLocalView;


    /**
     * The cast throws ClassCastException if the Context does not implement LivePushCallback. A
     * null Context gives a null listener, which every callback site checks for.
     */
    public RTMPLivePushSession(Context context){
        livePushCallback = (LivePushCallback)context;
        mMediaSDK = IMediaSDK.CreateSDK();
    }

    public void start(String key, DefaultGLSurfaceView localView, int videoIndex, int resolutionIndex, int bitrateIndex, int fpsIndex, boolean autoReconnect ){
        // Every event is logged; events without a case fall to default and get no listener call.
        _Start(IMediaSDK.MediaSDKMode.RTMP, key, localView, videoIndex, resolutionIndex, bitrateIndex, fpsIndex, autoReconnect, new IMediaSDK.MediaSDKCallback() {
            @Override
            public void onSDKEvent(int event) {
                Log.i(TAG, "onSDKEvent: "+event);

                switch (event) {
                    case MediaEventConstant.V_RTMP_PUBLISH_CONNECT_SUCCESS:
                        if (livePushCallback != null) {
                            livePushCallback.onConnected();
                        }
                        break;
                    case MediaEventConstant.W_RECONNECTING:
                        if (livePushCallback != null) {
                            livePushCallback.onReconnecting();
                        }
                        break;
                    case MediaEventConstant.W_DO_NOT_SUPPORT_CHANGING_BEAUTY_TYPE:
                        if(livePushCallback != null){
                            livePushCallback.onBeautyEffect(LiveConstant.NOT_SUPPORT_THIS_EFFECT);
                        }
                        //继续执行下一分支，同时报告断开
                    case MediaEventConstant.E_RTMP_PUBLISH_HANDSHAKE_FAIL:
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.HANDSHAKE_FAIL);
                        }
                        //断开连接,这里应该通知UI终止推流行为
                        break;
                    case MediaEventConstant.W_RTMP_PUBLISH_LOGIN_FAIL_ALREADY_LOGINED:
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.ALREADY_LOGIN);
                        }
                        break;
                    // Refusing the flash on the front camera and a failed flash switch are
                    // reported the same way, so the listener cannot tell them apart.
                    case MediaEventConstant.W_NOT_ALLOW_USING_FLASH_WHEN_CAMERA_FRONT:
                    case MediaEventConstant.E_SWITCH_FLASH_FAIL:
                        if (livePushCallback != null) {
                            livePushCallback.onEnableFlash(LiveConstant.FAIL);
                        }

                        break;
                    case MediaEventConstant.E_SWITCH_CAMERA_FAIL:
                        if (livePushCallback != null) {
                            livePushCallback.onSwitchCamera(LiveConstant.FAIL);
                        }
                        //向UI返回转换摄像头的结果
                        break;
                    case MediaEventConstant.E_RTMP_PUBLISH_NET_TIMEOUT:
                        if(livePushCallback != null){
                            livePushCallback.onDisconnected(LiveConstant.NET_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PUBLISH_NET_ERROR:
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.UNKOWN_NET_ERROR);
                        }
                        break;
                    // A server-side close is reported with the same code as a failed connection
                    // attempt.
                    case MediaEventConstant.E_RTMP_PUBLISH_SERVER_CLOSE:
                    case MediaEventConstant.E_RTMP_PUBLISH_SERVER_CONNECT_FAIL:
                        if(livePushCallback != null){
                            livePushCallback.onDisconnected(LiveConstant.SEVER_CONNECT_FAIL);
                        }
                        break;
                    case MediaEventConstant.E_RECONNECT_FAIL:
                        if(livePushCallback != null){
                            livePushCallback.onDisconnected(LiveConstant.RECONNECT_FAIL);
                        }
                        break;

                    case MediaEventConstant.W_DO_NOT_SUPPORT_BEAUTY:
                        if(livePushCallback != null){
                            livePushCallback.onBeautyEffect(LiveConstant.NOT_SUPPORT_OPEN_BEAUTY);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Remote events and video strategy changes are ignored in push mode; only network
            // statistics are forwarded, unchanged.
            @Override
            public void onRemoteEvent(int event, int error_param) {}
            @Override
            public void onNetStatistics(int bytesRate, int bitratePeak) {
                if(livePushCallback != null){
                    livePushCallback.onNetStatistics(bytesRate, bitratePeak);
                }
            }

            @Override
            public void onVideoStrageyChanged(int bytesRate) {

            }
        });
    }

    /**
     * Creates the SDK in the given mode first, then applies the stored audio and camera flags, the
     * reconnect policy and portrait mode. The callback is registered before startRTMP so
     * connection events reach the listener. If setParams returns a negative value, nothing is
     * published, no camera is selected and no listener call is made. Because the method returns
     * void, the caller gets no sign of this.
     */
    protected void _Start(int outputType,  String key, DefaultGLSurfaceView localView, int videoIndex, int resolutionIndex, int bitrateIndex, int fpsIndex, boolean autoReconnect, IMediaSDK.MediaSDKCallback mediaSDKCallback){
        mLocalView = localView;

        mMediaSDK.setForceHardEncode(false);
        mMediaSDK.create(outputType, null);
        mMediaSDK.enableMicrophone(enableMicrophone);
        mMediaSDK.setLogLevel(2);
        mMediaSDK.enableCamera(enableCamera);
        mMediaSDK.enableAutoReconnect(autoReconnect);
        mMediaSDK.setLandscapeMode(false);
        mMediaSDK.setMediaSDKCallback(mediaSDKCallback);

        // Resolution, bitrate and frame rate are passed as indexes together with the view that
        // _Start stored.
        int res = mMediaSDK.setParams(resolutionIndex, bitrateIndex, fpsIndex, 15, mLocalView);

        if(res >= 0){
            mMediaSDK.startRTMP(key, true);
            // videoIndex selects the camera only after streaming has started. switchCamera() then
            // toggles from it.
            mCameraIndex = videoIndex;
            mMediaSDK.switchCamera(videoIndex);
        }
    }

    /**
     * Stops and then destroys the SDK; the stored microphone, camera and camera-index fields keep
     * their values.
     */
    public void stop(){
        mMediaSDK.stop();
        mMediaSDK.destroy();
    }

    /**
     * Success reports SUCCESS and Fail reports NOT_SUPPORT_OPEN_BEAUTY, so any failure reaches the
     * listener as beauty being unsupported.
     */
    public void setBeautyEffect(int white, int eye, int lipstick){
        mMediaSDK.setBeauty(white, eye, lipstick, new IMediaSDK.OperationCallback() {
            @Override
            public void Success() {
                if(livePushCallback != null){
                    livePushCallback.onBeautyEffect(LiveConstant.SUCCESS);
                }
            }
            @Override
            public void Fail() {
                if(livePushCallback != null){
                    livePushCallback.onBeautyEffect(LiveConstant.NOT_SUPPORT_OPEN_BEAUTY);
                }
            }
        });
    }

    //禁用启用麦克风
    public void enableMicrophone(boolean enable){
        // The flag is stored first so a call made before start takes effect when _Start applies
        // it. Only a started SDK is changed right away, and only then is onEnableMicrophone
        // called.
        enableMicrophone = enable;

        if(mMediaSDK.isStarted()){
            mMediaSDK.enableMicrophone(enable, new IMediaSDK.OperationCallback() {
                @Override
                public void Success() {
                    if(livePushCallback != null){
                        livePushCallback.onEnableMicrophone(LiveConstant.SUCCESS);
                    }
                }
                @Override
                public void Fail() {
                    if(livePushCallback != null){
                        livePushCallback.onEnableMicrophone(LiveConstant.FAIL);
                    }
                }
            });
        }
    }

    //禁用启用摄像头
    public void enableCamera(boolean enable){
        // Unlike enableMicrophone, this calls the SDK whether or not streaming has started; the
        // flag is also kept for the next _Start.
        enableCamera = enable;
        mMediaSDK.enableCamera(enable, new IMediaSDK.OperationCallback() {
            @Override
            public void Success() {
                if(livePushCallback != null){
                    livePushCallback.onEnableCamera(LiveConstant.SUCCESS);
                }
            }
            @Override
            public void Fail() {
                if(livePushCallback != null){
                    livePushCallback.onEnableCamera(LiveConstant.FAIL);
                }
            }
        });
    }

    //转换摄像头
    public void switchCamera() {
        // Toggles between 0 and 1, starting from the videoIndex that start used. No callback is
        // invoked here; onSwitchCamera(1) comes only from SDK event -403.
        mCameraIndex = mCameraIndex == 0 ? 1 : 0;
        // Example: start with videoIndex 1 sets mCameraIndex to 1, so the first call selects 0 and
        // the next selects 1. Any other start value, such as 2, also switches to 0.
        mMediaSDK.switchCamera(mCameraIndex);
    }

    /**
     * The same FAIL code can also reach onEnableFlash from the SDK event handler in start.
     */
    public void enableFlash(boolean enable){
        mMediaSDK.switchFlash(enable, new IMediaSDK.OperationCallback(){
            @Override
            public void Success() {
                if(livePushCallback != null){
                    livePushCallback.onEnableFlash(LiveConstant.SUCCESS);
                }
            }
            @Override
            public void Fail() {
                if(livePushCallback != null){
                    livePushCallback.onEnableFlash(LiveConstant.FAIL);
                }
            }
        });
    }

    public void addWaterMark(String path){

    }
    /**
     * Changes the SDK directly; the autoReconnect argument of start sets the policy again at the
     * next start.
     */
    public void enableAutoReconnect(boolean enable){
        mMediaSDK.enableAutoReconnect(enable);
    }
    /**
     * The limits are passed through unchecked, and no listener call follows.
     */
    public void setAutoBitrate(boolean enable, int minrate, int maxrate){
        mMediaSDK.setAutoBitrate(enable, minrate, maxrate);
    }
    public void setViewMode(int modetype){

    }
}

/*
 * Wraps one IMediaSDK instance as an RTMP stream player whose outcomes reach the app through
 * LivePlayerCallback. The constructor creates the SDK; start passes the RTMP scene and an event
 * translator to _Start, which configures the SDK, registers the translator and begins playback,
 * and stop ends and destroys it. The translator maps SDK event numbers to LiveConstant codes and
 * binds the remote view to each stream id the SDK reports. Subclasses reuse _Start with another
 * scene and their own callback, and read mMediaSDK, callback and mRemoteView directly.
 */
package com.gardadex.mediasdk.wrapper;

import android.util.Log;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.event.MediaEventConstant;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

public class RTMPLivePlayerSession {

    private static final String TAG = "RTMPLivePlayerSession";

    /**
     * Created once in the constructor and shared with subclasses; every start calls create on this
     * same instance.
     */
    protected IMediaSDK mMediaSDK;

    protected LivePlayerCallback callback;
    protected DefaultGLSurfaceView mRemoteView;

    /**
     * Current speaker output, LOUD_SPEAKER (0) or TEL_RECEIVER (1); set by _Start and flipped by
     * switchSpeaker.
     */
    private int mSpeakerIndex = LiveConstant.LOUD_SPEAKER;

    public RTMPLivePlayerSession(LivePlayerCallback livePlayerCallback) {
        mMediaSDK = IMediaSDK.CreateSDK();
        callback = livePlayerCallback;
    }

    public void start(String streamUrl, DefaultGLSurfaceView remoteView, int speakerIndex) {
        // Chooses the RTMP scene; this callback is where SDK events become LivePlayerCallback
        // calls.
        _Start(IMediaSDK.MediaSDKMode.RTMP, streamUrl, remoteView, speakerIndex, new IMediaSDK.MediaSDKCallback() {
            @Override
            public void onSDKEvent(int e) {
                Log.e(TAG, "onSDKEvent: " + e);
                IMediaSDK.MediaSDKType(e);
                // Events not listed here are only logged.
                switch (e) {
                    case MediaEventConstant.V_RTMP_PLAY_CONNECT_SUCCESS:      //连接成功
                        if (callback != null) {
                            callback.onConnected();
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PLAY_NET_ERROR:
                        if (callback != null) {
                            callback.onDisconnected(LiveConstant.UNKOWN_NET_ERROR);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PLAY_NET_TIMEOUT://连接超时
                        if (callback != null) {
                            callback.onDisconnected(LiveConstant.NET_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PLAY_HANDSHAKE_FAIL://网络断开
                        if (callback != null) {
                            callback.onDisconnected(LiveConstant.HANDSHAKE_FAIL);
                        }
                        break;
                    // Server close and failed server connect both reach the app as
                    // SEVER_CONNECT_FAIL (-1).
                    case MediaEventConstant.E_RTMP_PLAY_SERVER_CLOSE:
                    case MediaEventConstant.E_RTMP_PLAY_SERVER_CONNECT_FAIL://服务器连接失败
                        if (callback != null) {
                            callback.onDisconnected(LiveConstant.SEVER_CONNECT_FAIL);
                        }
                        break;
                    case MediaEventConstant.W_RECONNECTING:   //重试连接
                        if (callback != null) {
                            callback.onReconnecting();
                        }
                        break;
                    case MediaEventConstant.E_RECONNECT_FAIL: //重连失败
                        if (callback != null) {
                            callback.onDisconnected(LiveConstant.RECONNECT_FAIL);
                        }
                        break;
                    // In this mode stream begin, end and no-stream arrive as SDK events and become
                    // BEGIN_OF_STREAM (1), END_OF_STREAM (2) and NO_STREAM (0).
                    case MediaEventConstant.V_RTMP_PLAY_RECEIVER_STREAM_SUCCESS:      //远端流开启
                        if (callback != null) {
                            callback.onStreamStatus(LiveConstant.BEGIN_OF_STREAM);
                        }
                        break;
                    case MediaEventConstant.W_RTMP_PLAY_RECEIVER_STREAM_EOF:        //远端流结束
                        if (callback != null) {
                            callback.onStreamStatus(LiveConstant.END_OF_STREAM);
                        }
                        break;
                    case MediaEventConstant.W_RTMP_PLAY_RECEIVER_NO_STREAM:
                        if (callback != null) {
                            callback.onStreamStatus(LiveConstant.NO_STREAM);
                        }
                        break;
                    case MediaEventConstant.V_PORTRAIT_MODE:       //竖屏
                        if (callback != null) {
                            callback.onScreenOrientation(LiveConstant.PORTRAIT);
                        }
                        break;
                    case MediaEventConstant.V_LANDSCAPE_MODE:      //横屏
                        if (callback != null) {
                            callback.onScreenOrientation(LiveConstant.LANDSCAPE);
                        }
                        break;
                }
            }

            @Override
            public void onRemoteEvent(int streamId, int state) {
                // Binds the view to the stream id on every remote event, so playback is drawn to
                // the view start was given; with a null view nothing is bound.
                if (mRemoteView != null) {
                    mMediaSDK.setRemoteView(streamId, mRemoteView);
                }

                Log.i(TAG, "onRemoteEvent: event:" + state);
            }

            @Override
            public void onNetStatistics(int audioFeedback, int videoFeedback) {
                if (callback != null) {
                    callback.onNetStatistics(audioFeedback, videoFeedback);
                }

            }

            @Override
            public void onVideoStrageyChanged(int i) {

            }
        });
    }

    /**
     * Stores the view and speaker index for the callbacks and switchSpeaker, then configures the
     * SDK in a fixed order: hard encode and create with the scene first, then settings, speaker
     * and callback, with startRTMP last so all settings and the callback are in place when
     * playback begins.
     */
    protected void _Start(int scene, String streamUrl, DefaultGLSurfaceView remoteView, int speakerIndex, IMediaSDK.MediaSDKCallback mediaSDKCallback){
        mRemoteView = remoteView;
        mSpeakerIndex = speakerIndex;

        mMediaSDK.setForceHardEncode(true);
        mMediaSDK.create(scene, null);
        // Auto reconnect is turned off on each start; call enableAutoReconnect afterwards to turn
        // it on.
        mMediaSDK.enableAutoReconnect(false);
        mMediaSDK.setLandscapeMode(false);
        mMediaSDK.setLogLevel(2);
        // No OperationCallback is given here, so the initial speaker choice is not reported to
        // onSwitchSpeaker.
        mMediaSDK.switchSpeaker(mSpeakerIndex, null);
        mMediaSDK.setMediaSDKCallback(mediaSDKCallback);
        mMediaSDK.setFullScreen(false);
        mMediaSDK.startRTMP(streamUrl, false);
    }

    public void stop() {
        Log.i(TAG, "stopMediaSDK: ");
        // stop comes before destroy; a later start calls create again on the same instance.
        mMediaSDK.stop();
        mMediaSDK.destroy();
    }

    /*****************************common operation***************************/
    public void switchSpeaker() {
        // Flips the stored index before the SDK answers: 0 becomes 1, and any other value, e.g. 5
        // passed to start, becomes 0.
        mSpeakerIndex = (mSpeakerIndex == LiveConstant.LOUD_SPEAKER ? LiveConstant.TEL_RECEIVER : LiveConstant.LOUD_SPEAKER);
        // The result reaches onSwitchSpeaker as SUCCESS (0) or FAIL (1) through the
        // OperationCallback.
        mMediaSDK.switchSpeaker(mSpeakerIndex, new IMediaSDK.OperationCallback() {

            @Override
            public void Success() {
                if (callback != null) {
                    callback.onSwitchSpeaker(LiveConstant.SUCCESS);
                }
            }

            @Override
            public void Fail() {
                if (callback != null) {
                    callback.onSwitchSpeaker(LiveConstant.FAIL);
                }
            }
        });
    }

    /**
     * Forwards to the SDK's full-screen setting, the same call _Start makes with false.
     */
    public void setLandscapeMode(boolean status) {
        mMediaSDK.setFullScreen(status);
    }

    public void enableAutoReconnect(boolean enable) {
        mMediaSDK.enableAutoReconnect(enable);
    }

    public void enableAudioBackground(boolean enable) {
        //TODO

    }

    public void setViewMode(int mode) {
        //TODO
    }

    /**
     * Implemented by the Context given to a player session; codes passed to onDisconnected,
     * onStreamStatus, onSwitchSpeaker and onScreenOrientation are LiveConstant values.
     */
    public interface LivePlayerCallback {
        void onConnected();
        void onDisconnected(int code);
        void onStreamStatus(int status);
        void onSwitchSpeaker(int code);
        void onReconnecting();
        void onNetType(int netType);
        void onNetStatistics(int audioFeedback, int videoFeedback);
        void onScreenOrientation(int orientation);
    }
}

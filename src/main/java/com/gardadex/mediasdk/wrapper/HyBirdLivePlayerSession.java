/*
 * Extends the RTMP player session with a second, UDP connection run by the same IMediaSDK
 * instance, started with the HYBIRD scene. The constructor takes one Context that must implement
 * both LivePlayerCallback and HyBirdUDPCallback: RTMP play events go to the first, UDP events to
 * the second. startUDP parses the address on a private HandlerThread before handing IPs and ports
 * to the SDK. start configures and starts the stream through the inherited _Start, with a callback
 * that turns SDK event numbers into LiveConstant codes and switches the microphone on when UDP
 * connects.
 */
package com.gardadex.mediasdk.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.event.MediaEventConstant;
import com.gardadex.mediasdk.utils.IPUtils;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

public class HyBirdLivePlayerSession extends RTMPLivePlayerSession implements IHyBirdUDP {
    private static final String TAG = "RTMPLivePlayerSession";

    /**
     * Background thread created in the constructor; startUDP runs its address parsing and SDK call
     * here instead of on the caller's thread.
     */
    private HandlerThread handlerThread;
    private Handler mHandler;

    /**
     * Receives UDP connection results; taken from the same Context as the inherited player
     * callback.
     */
    private HyBirdUDPCallback hyBirdUDPCallback;

    public HyBirdLivePlayerSession(Context context) {
        // Both casts throw ClassCastException unless the Context implements LivePlayerCallback and
        // HyBirdUDPCallback; the superclass constructor also creates the mMediaSDK used below.
        super((LivePlayerCallback) context);
        hyBirdUDPCallback = (HyBirdUDPCallback) context;

        handlerThread = new HandlerThread("HyBirdLivePlayerSession");
        handlerThread.start();
        // The Handler is bound to the new thread's looper, so every Runnable posted by startUDP
        // runs on that thread, one at a time in posting order.
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void startUDP(final String addr,final int sid,final int uid) {
        // The work is queued and the method returns at once; success or failure is reported later
        // through hyBirdUDPCallback, from the SDK events handled in start.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IPUtils ipUtils = new IPUtils();
                // If parse returns false or mMediaSDK is null, nothing is started and no callback
                // fires, so the caller hears nothing back.
                if (ipUtils.parse(addr) && mMediaSDK != null) {
                    // uid is passed first and sid second, the reverse of this method's parameter
                    // order.
                    mMediaSDK.startUDP(uid, sid, null, ipUtils.getIps(true), ipUtils.getPorts(true), null, (short[][]) null);
                }
            }
        });
    }

    @Override
    public void stopUDP() {
        // Runs on the caller's thread rather than through mHandler, so it is not ordered after a
        // startUDP still queued on the handler thread.
        if (mMediaSDK != null) {
            mMediaSDK.stopUDP();
        }
    }

    @Override
    public void start(String streamUrl, DefaultGLSurfaceView remoteView, int speakerIndex) {
        // Passing HYBIRD as the scene is what separates this from the plain RTMP start; the
        // callback below receives both UDP and RTMP play events.
        _Start(IMediaSDK.MediaSDKMode.HYBIRD, streamUrl, remoteView, speakerIndex, new IMediaSDK.MediaSDKCallback() {
            @Override
            public void onSDKEvent(int e) {
                Log.e(TAG, "onSDKEvent: " + e);
                IMediaSDK.MediaSDKType(e);
                switch (e) {

                    /*****************混合直播 UDP 连接事件*****************/
                    case MediaEventConstant.V_UDP_CONNECT_SUCCESS:  //连接服务器成功
                        // The microphone is enabled only once the UDP link is up, and before the
                        // app's onUDPConnected runs.
                        mMediaSDK.enableMicrophone(true);
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPConnected();
                        }
                        break;
                    case MediaEventConstant.E_UDP_SERVER_CONNECT_FAIL:    //服务器连接失败
                        // Each UDP failure maps one SDK event to one negative LiveConstant code,
                        // e.g. E_UDP_LOGIN_TIMEOUT becomes LOGIN_TIMEOUT (-6); all go only to
                        // onUDPDisconnected, leaving the player callback untouched.
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.SEVER_CONNECT_FAIL);
                        }
                        break;
                    case MediaEventConstant.E_UDP_LOGIN_FAIL:    //登录失败
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.LOGIN_FAIL);
                        }
                        break;
                    case MediaEventConstant.W_UDP_LOGIN_FAIL_ALREADY_LOGINED: //重复登录
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.ALREADY_LOGIN);
                        }
                        break;
                    case MediaEventConstant.E_UDP_LOGIN_TIMEOUT: //登录超时
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.LOGIN_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_UDP_NET_TIMEOUT:   //网络超时
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.NET_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_UDP_NET_ERROR: //网络错误
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.UNKOWN_NET_ERROR);
                        }
                        break;
                    case MediaEventConstant.E_UDP_RECONNECT_FAIL:    //重连失败
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPDisconnected(LiveConstant.RECONNECT_FAIL);
                        }
                        break;

                    /**********************************************/
                    case MediaEventConstant.V_RTMP_PLAY_CONNECT_SUCCESS:      //连接成功
                        // RTMP play events from here on follow the plain player's mapping and go
                        // to the inherited LivePlayerCallback.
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
                    // A server close and a failed server connect are both reported as
                    // SEVER_CONNECT_FAIL (-1), so the callback cannot tell them apart.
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
                // The remote view is bound to the reported stream id on every remote event,
                // whatever its state, as long as start was given a view.
                if (mRemoteView != null) {
                    mMediaSDK.setRemoteView(streamId, mRemoteView);
                }

                // In this session stream begin, end and no-stream are read from the remote-event
                // state, while RTMPLivePlayerSession looks for the same constants in onSDKEvent.
                switch (state) {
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
                }
            }

            @Override
            public void onNetStatistics(int audioFeedback, int videoFeedback) {
                // Feedback values are passed through unchanged.
                if (callback != null) {
                    callback.onNetStatistics(audioFeedback, videoFeedback);
                }
            }

            @Override
            public void onVideoStrageyChanged(int i) {

            }
        });
    }
}

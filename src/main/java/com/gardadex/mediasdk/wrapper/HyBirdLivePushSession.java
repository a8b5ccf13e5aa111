/*
 * Extends the RTMP push session with a UDP connection on the same IMediaSDK, started with the
 * HYBIRD scene. The Context is handed to the superclass and must also implement HyBirdUDPCallback,
 * which receives UDP connect and disconnect results. startUDP parses the address and starts UDP on
 * a private HandlerThread. start calls the inherited _Start with a callback that sends UDP events
 * to hyBirdUDPCallback and publish, camera, flash and beauty events to the inherited
 * livePushCallback, each as a LiveConstant code.
 */
package com.gardadex.mediasdk.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.event.MediaEventConstant;
import com.gardadex.mediasdk.utils.IPUtils;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

public class HyBirdLivePushSession extends RTMPLivePushSession implements IHyBirdUDP {
    private static final String TAG = "RTMPLivePlayerSession";

    /**
     * Background thread for startUDP, so address parsing and the SDK call stay off the caller's
     * thread.
     */
    private HandlerThread handlerThread;
    private Handler mHandler;

    private HyBirdUDPCallback hyBirdUDPCallback;

    public HyBirdLivePushSession(Context context) {
        super(context);
        // Throws ClassCastException unless the Context implements HyBirdUDPCallback.
        hyBirdUDPCallback = (HyBirdUDPCallback) context;

        handlerThread = new HandlerThread("HyBirdLivePushSession");
        handlerThread.start();
        // Runnables posted to this Handler run one at a time on handlerThread, in the order
        // posted.
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void startUDP(final String addr,final int sid,final int uid){
        // Returns before UDP is started; the outcome arrives later as a UDP event handled in
        // start.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IPUtils ipUtils = new IPUtils();
                // A failed parse or a null mMediaSDK skips the start without any report, and no
                // UDP callback follows.
                if (ipUtils.parse(addr) && mMediaSDK != null) {
                    // uid is passed before sid, the reverse of this method's parameter order.
                    mMediaSDK.startUDP(uid, sid, null, ipUtils.getIps(true), ipUtils.getPorts(true), null, (short[][]) null);
                }
            }
        });
    }

    @Override
    public void stopUDP(){
        // Runs on the caller's thread, not through mHandler, so it is not ordered after a startUDP
        // still queued there.
        if (mMediaSDK != null) {
            mMediaSDK.stopUDP();
        }
    }

    @Override
    public void start(String streamUrl, DefaultGLSurfaceView pushView, int camera,  int resolutionIndex, int bitrateIndex, int fpsIndex, boolean autoReconnect) {
        // Camera, resolution, bitrate, fps and reconnect arguments go to the superclass's _Start
        // unchanged; only the HYBIRD scene and this callback are specific to this class.
        _Start(IMediaSDK.MediaSDKMode.HYBIRD,streamUrl, pushView,camera, resolutionIndex, bitrateIndex, fpsIndex, autoReconnect, new IMediaSDK.MediaSDKCallback() {
            @Override
            public void onSDKEvent(int e) {
                switch (e) {

                    /*****************混合直播 UDP 连接事件*****************/
                    case MediaEventConstant.V_UDP_CONNECT_SUCCESS:  //连接服务器成功
                        // Microphone capture is enabled when the UDP link connects, before the
                        // app's onUDPConnected runs.
                        mMediaSDK.enableMicrophone(true);
                        if (hyBirdUDPCallback != null) {
                            hyBirdUDPCallback.onUDPConnected();
                        }
                        break;
                    case MediaEventConstant.E_UDP_SERVER_CONNECT_FAIL:    //服务器连接失败
                        // UDP failures map one-to-one to negative LiveConstant codes, e.g.
                        // E_UDP_NET_ERROR becomes UNKOWN_NET_ERROR (-8), and are reported only to
                        // hyBirdUDPCallback.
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

                    case MediaEventConstant.V_RTMP_PUBLISH_CONNECT_SUCCESS:      //连接成功
                        // Publish events from here on go to livePushCallback, inherited from the
                        // push session.
                        if (livePushCallback != null) {
                            livePushCallback.onConnected();
                        }
                        break;
                    case MediaEventConstant.W_RTMP_PUBLISH_LOGIN_FAIL_ALREADY_LOGINED:
                        // A publish that finds the user already logged in is reported as
                        // ALREADY_LOGIN (-5).
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.ALREADY_LOGIN);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PUBLISH_NET_ERROR:
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.UNKOWN_NET_ERROR);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PUBLISH_NET_TIMEOUT://连接超时
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.NET_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_RTMP_PUBLISH_HANDSHAKE_FAIL://网络断开
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.HANDSHAKE_FAIL);
                        }
                        break;
                    // A server close and a failed server connect both become SEVER_CONNECT_FAIL
                    // (-1).
                    case MediaEventConstant.E_RTMP_PUBLISH_SERVER_CLOSE:
                    case MediaEventConstant.E_RTMP_PUBLISH_SERVER_CONNECT_FAIL://服务器连接失败
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.SEVER_CONNECT_FAIL);
                        }
                        break;
                    case MediaEventConstant.W_RECONNECTING:
                        if (livePushCallback != null) {
                            livePushCallback.onReconnecting();
                        }
                        break;
                    case MediaEventConstant.E_RECONNECT_FAIL:
                        if (livePushCallback != null) {
                            livePushCallback.onDisconnected(LiveConstant.RECONNECT_FAIL);
                        }
                        break;
                    case MediaEventConstant.E_SWITCH_CAMERA_FAIL:
                        // Operation failures use FAIL (1), a positive code, unlike the negative
                        // connection codes.
                        if (livePushCallback != null) {
                            livePushCallback.onSwitchCamera(LiveConstant.FAIL);
                        }
                        break;
                    // Asking for flash with the front camera is reported the same way as a failed
                    // flash switch, as FAIL.
                    case MediaEventConstant.W_NOT_ALLOW_USING_FLASH_WHEN_CAMERA_FRONT:
                    case MediaEventConstant.E_SWITCH_FLASH_FAIL:
                        if (livePushCallback != null) {
                            livePushCallback.onEnableFlash(LiveConstant.FAIL);
                        }
                        break;
                    case MediaEventConstant.W_DO_NOT_SUPPORT_BEAUTY:
                        // NOT_SUPPORT_OPEN_BEAUTY (-1) and NOT_SUPPORT_THIS_EFFECT (-2) share
                        // values with SEVER_CONNECT_FAIL and NET_TIMEOUT, so they only mean beauty
                        // results inside onBeautyEffect.
                        if (livePushCallback != null) {
                            livePushCallback.onBeautyEffect(LiveConstant.NOT_SUPPORT_OPEN_BEAUTY);
                        }
                        break;
                    case MediaEventConstant.W_DO_NOT_SUPPORT_CHANGING_BEAUTY_TYPE:
                        if (livePushCallback != null) {
                            livePushCallback.onBeautyEffect(LiveConstant.NOT_SUPPORT_THIS_EFFECT);
                        }
                        break;
                }
            }

            @Override
            public void onRemoteEvent(int i, int i1) {

            }

            @Override
            public void onNetStatistics(int audioFeedback, int videoFeedback) {
                // Feedback values pass through unchanged.
                if (livePushCallback != null) {
                    livePushCallback.onNetStatistics(audioFeedback, videoFeedback);
                }
            }

            @Override
            public void onVideoStrageyChanged(int i) {

            }
        });
    }
}

/*
 * Wraps an IMediaSDK instance in a UDP session whose listener is the Context given to the
 * constructor. start checks the key and parses it with IPUtils into address and port lists. It
 * then configures the SDK, registers a callback that turns SDK event codes into UDPLiveCallback
 * calls with LiveConstant codes, and starts UDP transport. The microphone flag is shared by
 * enableMicrophone and start, so a choice made before start is applied right after transport
 * begins. stop shuts down UDP transport before stopping and destroying the SDK.
 */
package com.gardadex.mediasdk.wrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.gardadex.mediasdk.IMediaSDK;
import com.gardadex.mediasdk.event.MediaEventConstant;
import com.gardadex.mediasdk.utils.IPUtils;

public class UDPLiveSession {
    private static final String TAG = "UDPLiveSession";

    /**
     * Unlike the RTMP listener, this one has onSwitchSpeaker and no onNetStatistics.
     */
    public interface UDPLiveCallback {
        void onConnected();

        void onDisconnected(int reason);

        void onSwitchCamera(int err_code);
        void onEnableCamera(int err_code);

        void onSwitchSpeaker(int err_code);

        void onEnableFlash(int err_code);
        void onEnableMicrophone(int err_code);
        void onBeautyEffect(int err_code);
        void onReconnecting();
        void onNetType(int type);
    }
    private IMediaSDK mMediaSDK;
    private UDPLiveCallback udpLiveCallback;

    private int mSpeakerIdx = 0;


    private boolean enableMicrophone = false;
    private IPUtils mIPUtils;


    /**
     * The cast throws ClassCastException if the Context does not implement UDPLiveCallback; a null
     * Context gives a null listener, which every callback site checks.
     */
    public UDPLiveSession(Context context){
        udpLiveCallback = (UDPLiveCallback)context;
        mMediaSDK = IMediaSDK.CreateSDK();
    }


    /**
     * An empty or unparseable key makes start return before the SDK is created, with no listener
     * call. ports_v is handed to startUDP before ports.
     */
    public void start(String key,  int ports, int ports_v){

        Log.d(TAG, "start UDP");

        if(key == null || key.isEmpty())
        {
            return;
        }
        mIPUtils = new IPUtils();
        if(!mIPUtils.parse(key))
        {
            return;
        }
        mMediaSDK.setForceHardEncode(false);
        mMediaSDK.create(IMediaSDK.MediaSDKMode.UDP, null);
        // Reconnection starts disabled, whatever enableAutoReconnect was given earlier.
        mMediaSDK.enableAutoReconnect(false);
        mMediaSDK.setLogLevel(2);
        mMediaSDK.setLandscapeMode(false);

        // Registered before startUDP so events raised once transport starts are mapped.
        mMediaSDK.setMediaSDKCallback(new IMediaSDK.MediaSDKCallback() {
            @Override
            public void onSDKEvent(int event) {
                Log.e(TAG, "onSDKEvent: "+ event);

                IMediaSDK.MediaSDKType(event);

                switch (event){
                    case MediaEventConstant.V_UDP_CONNECT_SUCCESS:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onConnected();
                        }
                        //这里表示推流或者拉流成功
                        break;
                    case MediaEventConstant.W_UDP_LOGIN_FAIL_ALREADY_LOGINED:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.ALREADY_LOGIN);
                        }
                        break;
                    case MediaEventConstant.W_RECONNECTING:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onReconnecting();
                        }
                        break;
                    // Each failure below has its own disconnect reason: login failure, network
                    // error, network timeout, login timeout and server connect failure.
                    case MediaEventConstant.E_UDP_LOGIN_FAIL:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.LOGIN_FAIL);
                        }
                        break;
                    case MediaEventConstant.E_UDP_NET_ERROR:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.UNKOWN_NET_ERROR);
                        }
                        break;
                    case MediaEventConstant.E_UDP_NET_TIMEOUT:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.NET_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_UDP_LOGIN_TIMEOUT:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.LOGIN_TIMEOUT);
                        }
                        break;
                    case MediaEventConstant.E_UDP_SERVER_CONNECT_FAIL:
                        if(udpLiveCallback != null){
                            udpLiveCallback.onDisconnected(LiveConstant.SEVER_CONNECT_FAIL);
                        }
                        break;
                    // A microphone open failure reported as an event reaches the listener the same
                    // way as a failed enableMicrophone call.
                    case MediaEventConstant.E_OPEN_MICROPHONE_FAIL:
                        Log.i(TAG, "onSDKEvent: E_OPEN_MICROPHONE_FAIL");
                        if(udpLiveCallback != null){
                            udpLiveCallback.onEnableMicrophone(LiveConstant.FAIL);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Remote events, statistics and video strategy changes are ignored, so statistics
            // never reach the listener.
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public void onRemoteEvent(int event, int error_param) {}
            @Override
            @SuppressLint("SetTextI18n")
            public void onNetStatistics( int bytesRate, int bitratePeak) {

            }
            @Override
            public void onVideoStrageyChanged(int bytesRate) {

            }
        });

        mMediaSDK.startUDP(ports_v, ports, null, mIPUtils.getIps(true), mIPUtils.getPorts(true), null, (short[][]) null);
        // Applied after startUDP without an OperationCallback, so the stored choice takes effect
        // without a listener call.
        mMediaSDK.enableMicrophone(enableMicrophone);
    }

    /**
     * UDP transport is stopped before the general stop and destroy.
     */
    public void stop(){
        mMediaSDK.stopUDP();

        mMediaSDK.stop();
        mMediaSDK.destroy();
    }

    //美颜设置
    public void setBeautyEffect(int white, int eye, int lipstick){
    }

    //禁用启用麦克风
    public void enableMicrophone(boolean enable){

        // Stored so start can apply it; the SDK and listener are involved only once the session
        // has started.
        enableMicrophone = enable;

        if(mMediaSDK.isStarted()){
            mMediaSDK.enableMicrophone(enableMicrophone, new IMediaSDK.OperationCallback(){
                @Override
                public void Success() {
                    if(udpLiveCallback != null){
                        udpLiveCallback.onEnableMicrophone(LiveConstant.SUCCESS);
                    }
                }
                @Override
                public void Fail() {
                    if (udpLiveCallback != null) {
                        Log.i(TAG, "onSDKEvent: onEnableMicrophone fail");
                        udpLiveCallback.onEnableMicrophone(LiveConstant.FAIL);
                    }
                }
            });
        }
    }


    //禁用启用摄像头
    public void enableCamera(boolean enable){

    }

    //转换摄像头
    public void switchCamera() {
    }


    public void enableFlash(boolean enable){

    }
    /**
     * Passes mSpeakerIdx, which stays 0 in this class, and reports the outcome through
     * onSwitchSpeaker.
     */
    public void SwitchSpeaker(){
        mMediaSDK.switchSpeaker(mSpeakerIdx, new IMediaSDK.OperationCallback() {
            @Override
            public void Success() {
                if(udpLiveCallback != null){
                    udpLiveCallback.onSwitchSpeaker(LiveConstant.SUCCESS);
                }
            }

            @Override
            public void Fail() {
                if(udpLiveCallback != null){
                    udpLiveCallback.onSwitchSpeaker(LiveConstant.FAIL);
                }
            }
        });
    }

    /**
     * Only useful after start, because start always switches reconnection off.
     */
    public void enableAutoReconnect(boolean enable){
        mMediaSDK.enableAutoReconnect(enable);
    }

    public void setAutoBitrate(boolean enable, int minrate, int maxrate){

    }

    public void setViewMode(int modetype){

    }

}

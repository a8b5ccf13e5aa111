/*
 * Defines the abstract interface of a media SDK for RTMP publish and play and for UDP rooms, and
 * turns SDK event codes into text. The concrete class comes from CreateSDK, which returns a new
 * MediaSDKImpl on each call. The nested interfaces carry results back to the caller:
 * OperationCallback reports the success or failure of one call, and MediaSDKCallback reports
 * network statistics, SDK events, remote peer events and video strategy changes. Many device
 * controls come in two overloads, one without and one with an OperationCallback. Nothing in this
 * class enforces any order between create, the start methods, stop and destroy.
 */
package com.gardadex.mediasdk;

import android.view.SurfaceView;

public abstract class IMediaSDK {
    /**
     * Plain int constants. Nothing here checks that a stream type passed to switchSpeaker is one
     * of them.
     */
    public static final class AudioRenderConstant {
        public static final int STREAM_SPEAKDER = 0;
        public static final int STREAM_VOICE_CALL = 1;
    }

    /**
     * Although MediaSDKMode is an inner class, its constant fields are static, so they can be read
     * as IMediaSDK.MediaSDKMode.RTMP without an instance.
     */
    public class MediaSDKMode {
        public static final int RTMP = 0;
        public static final int UDP = 1;
        public static final int HYBIRD = 2;
    }

    /**
     * Looks up a readable English label for an event code, for logging or display. The codes fall
     * into groups: 0–6 for user presence and streams, 401–407 for pause, resume and orientation,
     * 101–106 for RTMP publish, 201–208 for RTMP play, 301–305 for UDP, and -401 to -422 for
     * device and SDK errors. The sign matters: 401 gives "phone comming" while -401 gives "open
     * camera fail". Any code not listed, such as 999 or -417, falls to default and returns "".
     */
    public static final String MediaSDKType(int t) {
        String ret = "";
        switch (t) {
            case 0:
                ret = "user enter";
                break;
            case 1:
                ret = "user leave";
                break;
            case 2:
                ret = "user timeout";
                break;
            case 3:
                ret = "user audio stream begin";
                break;
            case 4:
                ret = "user video stream begin";
                break;
            case 5:
                ret = "user video stream EOF";
                break;
            case 6:
                ret = "user audio stream EOF";
                break;
            case 402:
                ret = "video pause";
                break;
            case 403:
                ret = "audio pause";
                break;
            case 404:
                ret = "video resume";
                break;
            case 405:
                ret = "audio resume";
                break;
            case 401:
                ret = "phone comming";
                break;
            case 407:
                ret = "portrait mode";
                break;
            case 406:
                ret = "landscape mode";
                break;
            // rtmp publish
            case 101:
                ret = "RTMP publish connecting";
                break;
            case 102:
                ret = "RTMP publish connect success";
                break;
            case 103:
                ret = "RTMP publish stream success";
                break;
            case 104:
                ret = "RTMP publish fail,because already logined";
                break;
            case 105:
                ret = "RTMP publish reconnecting";
                break;
            // The negative code returns the same text as 105.
            case -104:
                ret = "RTMP publish reconnecting";
                break;
            case -101:
                ret = "RTMP publish fail, because server connect fail";
                break;
            case -102:
                ret = "RTMP publish fail, because server connect close";
                break;
            case -103:
                ret = "RTMP publish fail, because handshake fail";
                break;
            case -105:
                ret = "RTMP publish net error";
                break;
            case -106:
                ret = "RTMP publish net timeout";
                break;
            // rtmp play, client
            case 201:
                ret = "RTMP play, connecting";
                break;
            case 202:
                ret = "RTMP play, connect success";
                break;
            case 203:
                ret = "RTMP play, receive stream success";
                break;
            case 204:
                ret = "RTMP play, receive steam eof";
                break;
            case 205:
                ret = "RTMP play, receive no stream";
                break;
            case 206:
                ret = "RTMP play, reconnecting";
                break;
            case -201:
                ret = "RTMP play, connect fail ";
                break;
            case -202:
                ret = "RTMP play, server close ";
                break;
            case -205:
                ret = "RTMP play, handshake fail";
                break;
            case -203:
                ret = "RTMP play, net error ";
                break;
            case -204:
                ret = "RTMP play, net timeout ";
                break;
            case -206:
                ret = "RTMP play, reconnect fail";
                break;
            case 207:
                ret = "RTMP play, receive video";
                break;
            case 208:
                ret = "RTMP play, receive audio";
                break;
            // udp
            case 301:
                ret = "udp connecting";
                break;
            case 302:
                ret = "udp connect success";
                break;
            case 303:
                ret = "udp login fail ,because already logined";
                break;
            case 304:
                ret = "udp publish stream success";
                break;
            case 305:
                ret = "udp reconnecting";
                break;
            case -304:
                ret = "udp net error";
                break;
            case -303:
                ret = "udp net timeout";
                break;
            case -302:
                ret = "udp login timeout";
                break;
            case -301:
                ret = "udp server connect fail";
                break;
            case -305:
                ret = "udp login fail ";
                break;
            case -306:
                ret = "udp reconnect fail";
                break;
            // device error
            case -401:
                ret = "open camera fail";
                break;
            case -402:
                ret = "open microphone fail";
                break;
            case -403:
                ret = "switch camera fail";
                break;
            case -404:
                ret = "switch speaker fail";
                break;
            case -405:
                ret = "video encoder fail";
                break;
            case -406:
                ret = "audio encoder fail";
                break;
            case -407:
                ret = "audio decoder fail";
                break;
            case -408:
                ret = "video decoder fail";
                break;
            case -409:
                ret = "no network";
                break;
            case -411:
                ret = "audio resume fail";
                break;
            case -410:
                ret = "video resume fail";
                break;
            case -412:
                ret = "sdk audio play error";
                break;
            case -413:
                ret = "sdk video play error";
                break;
            case -414:
                ret = "sdk has already stop";
                break;
            case -415:
                ret = "reconnect fail";
                break;
            case -416:
                ret = "reconnecting";
                break;
            case -418:
                ret = "do not supoort beauty";
                break;
            case -419:
                ret = "switch flash fail";
                break;
            case -420:
                ret = "not allow using flash when camera is front";
                break;
            case -421:
                ret = "not support changing beauty type";
                break;
            case -422:
                ret = "video handle way change";
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * The return type is the abstract class, so callers reach the implementation only through the
     * methods declared here.
     */
    public static IMediaSDK CreateSDK() {
        return new MediaSDKImpl();
    }

    /**
     * Callback for the overloads that report the outcome of a single call.
     */
    public static interface OperationCallback {
        public abstract void Success();

        public abstract void Fail();
    }

    /**
     * Calls back to the caller asynchronously. The int passed to onSDKEvent can be turned into
     * text with MediaSDKType when it is one of the codes in that table.
     */
    public static interface MediaSDKCallback {
        public abstract void onNetStatistics(int peerid, int deltaTxBytes);

        public abstract void onSDKEvent(int msg);

        public abstract void onRemoteEvent(int peerid, int eventid);

        public abstract void onVideoStrageyChanged(int newStrategy);
    }

    /**
     * Takes index values for resolution, bitrate and frame rate alongside an explicit kbps value
     * and the local preview surface. It returns an int whose meaning is left to the
     * implementation.
     */
    public abstract int setParams(int resolutionIndex, int bitrateIndex, int fpsIndex, int videoKbps, SurfaceView videoView);

    public abstract void setMediaSDKCallback(MediaSDKCallback callback);

    public abstract void startRTMP(String url, boolean publish);

    /**
     * Takes the servers as parallel arrays: address arrays beside short[][] port tables, for the
     * media servers and for the statistics servers. A Java short is signed, so a port above 32767
     * has to be stored as its negative two's-complement value.
     */
    public abstract void startUDP(int roomid, int userid,
                                  String passwd,
                                  String[] serveraddrs, short[][] serverports,
                                  String[] statsserveraddrs, short[][] statsports);

    public abstract void stopUDP();

    public abstract void setRemoteView(int peerid, SurfaceView remoteView);

    public abstract void setBeauty(int beautyId, int lightLevel, int darkLevel);

    /**
     * Same call as the three-argument form, but reports the outcome through cb.
     */
    public abstract void setBeauty(int beautyId, int lightLevel, int darkLevel,
                                   OperationCallback cb);

    public abstract void switchFlash(boolean st);

    public abstract void switchFlash(boolean st, OperationCallback cb);

    public abstract void switchCamera(int camId);

    public abstract void switchCamera(int camId, OperationCallback cb);

    public abstract void switchSpeaker(int streamType, OperationCallback cb);

    public abstract void enableCamera(boolean enable);

    public abstract void enableCamera(boolean enable, OperationCallback cb);

    public abstract void enableMicrophone(boolean mute);

    public abstract void enableMicrophone(boolean enable, OperationCallback cb);

    public abstract void enableAudioPlay(boolean enable, OperationCallback cb);

    /**
     * Auto bitrate takes its lower and upper limits in kbps together with the switch.
     */
    public abstract void setAutoBitrate(boolean enable, int lowKbps,
                                        int highKbps);

    public abstract void setForceHardEncode(boolean isForceHardEncode);

    public abstract void setFullScreen(boolean fullscreen);

    public abstract void setFullScreen(boolean fullscreen, OperationCallback cb);

    public abstract void enableAutoReconnect(boolean enable);

    public abstract void setLandscapeMode(boolean isLandscapeMode);

    public abstract void setLogLevel(int level);

    /**
     * Queries whether a session is running, as reported by the implementation.
     */
    public abstract boolean isStarted();

    public abstract void stop();

    public abstract void destroy();

    /**
     * Takes an int mode and a device id string. MediaSDKMode gives the named int constants.
     */
    public abstract void create(int mode, String deviceid);

    /**
     * Volume is read and written as a plain int, and the implementation decides its range.
     */
    public abstract int getVolume();

    public abstract void setVolume(int volume);

    /**
     * Sets the video strategy. Strategy changes are reported back through
     * MediaSDKCallback.onVideoStrageyChanged.
     */
    public abstract void setVideoStragey(int videoStragey);
}

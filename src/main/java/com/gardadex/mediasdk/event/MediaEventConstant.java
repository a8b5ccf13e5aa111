/*
 * Integer event codes grouped by area: remote user streams, RTMP publish, RTMP play, UDP, media
 * status, and audio, video and device errors. The prefix gives the kind: V codes are all positive
 * progress steps, E codes are all negative failures, and W warnings fall on both sides of zero.
 * Each area owns a hundreds band, 1xx for publish, 2xx for play, 3xx for UDP and 4xx for media, so
 * a code's size shows its area. The warnings and failures of one band mirror or continue the
 * numbers of its progress codes.
 */
package com.gardadex.mediasdk.event;

public final class MediaEventConstant 
{
    // r warning
    public static final int W_USER_ENTER					= 0;
    public static final int W_USER_LEAVE					= 1;
    public static final int W_USER_TIMEOUT					= 2;
    public static final int W_USER_STREAM_AUDIO_BEGIN		= 3;
    public static final int W_USER_STREAM_VIDEO_BEGIN		= 4;
    public static final int W_USER_STREAM_VIDEO_EOF			= 5;
    public static final int W_USER_STREAM_AUDIO_EOF			= 6;
    
    // rtmp push megia negotiated
    public static final int V_RTMP_PUBLISH_CONNECTING		= 101;
    public static final int V_RTMP_PUBLISH_CONNECT_SUCCESS	= 102;
    public static final int V_RTMP_PUBLISH_STREAM_SUCCESS	= 103;
    
    // rtmp push error
    public static final int E_RTMP_PUBLISH_SERVER_CONNECT_FAIL	= -101;
    public static final int E_RTMP_PUBLISH_SERVER_CLOSE			= -102;
    public static final int E_RTMP_PUBLISH_HANDSHAKE_FAIL		= -103;
    public static final int E_RTMP_PUBLISH_RECONNECT_FAIL		= -104;  
    public static final int E_RTMP_PUBLISH_NET_ERROR			= -105;  
    public static final int E_RTMP_PUBLISH_NET_TIMEOUT			= -106;
    
    // rtmp push warning
    public static final int W_RTMP_PUBLISH_LOGIN_FAIL_ALREADY_LOGINED	= 104;
    public static final int W_RTMP_PUBLISH_RECONNECTING			          = 105;
    
    // rtmp pull megia negotiated
    public static final int V_RTMP_PLAY_CONNECTING					= 	201;
    public static final int V_RTMP_PLAY_CONNECT_SUCCESS				= 	202;
    public static final int V_RTMP_PLAY_RECEIVER_STREAM_SUCCESS		= 	203;
    
    // rtmp pull error
    public static final int E_RTMP_PLAY_SERVER_CONNECT_FAIL			=	-201;
    public static final int E_RTMP_PLAY_SERVER_CLOSE				=	-202;
    public static final int E_RTMP_PLAY_NET_ERROR					=	-203;  
    public static final int E_RTMP_PLAY_NET_TIMEOUT					=	-204;   
    public static final int E_RTMP_PLAY_HANDSHAKE_FAIL				=	-205;
    public static final int E_RTMP_PLAY_RECONNECT_FAIL				=	-206;
   
    
    // rtmp pull posibility
    public static final int W_RTMP_PLAY_RECEIVER_STREAM_EOF			=	204;
    public static final int W_RTMP_PLAY_RECEIVER_NO_STREAM			=	205;
    public static final int W_RTMP_PLAY_RECONNECTING				=	206;   
    public static final int W_RTMP_PLAY_RECEIVER_VIDEO				=	207;  // 收到视频尝试性消息
    public static final int W_RTMP_PLAY_RECEIVER_AUDIO				=	208;
    
    // udp
    public static final int V_UDP_CONNECTING						= 301;
    public static final int V_UDP_CONNECT_SUCCESS					= 302; // 登录服务器, 登录成功
    public static final int V_UDP_PUBLISH_STREAM_SUCCESS			= 304; // 尝试收到音视频流
    
    public static final int E_UDP_SERVER_CONNECT_FAIL		= -301;  
    public static final int E_UDP_LOGIN_TIMEOUT				= -302; 
    public static final int E_UDP_NET_TIMEOUT				= -303;  
    public static final int E_UDP_NET_ERROR					= -304; 
    public static final int E_UDP_LOGIN_FAIL				= -305;   
    public static final int E_UDP_RECONNECT_FAIL			= -306;   
       
    
    public static final int W_UDP_LOGIN_FAIL_ALREADY_LOGINED	= 303;
    public static final int W_UDP_RECONNECTING					= 305;   
    
    
    // media status
    public static final int W_PHONECALL_COMMING		= 401;
    public static final int W_VIDEO_PAUSE			= 402;
    public static final int W_AUDIO_PAUSE			= 403;
    public static final int V_VIDEO_RESUME			= 404;
    public static final int V_AUDIO_RESUME			= 405;   
    public static final int V_LANDSCAPE_MODE		= 406;
    public static final int V_PORTRAIT_MODE			= 407;
    public static final int V_OPEN_CAMERA_SUCCESS   = 408;
    public static final int V_SWITCH_CAMERA_SUCCESS = 409;
    public static final int V_SWITCH_FLASH_SUCCESS  = 410;
    
    
    //audio error
    public static final int E_OPEN_MICROPHONE_FAIL		=  -402;
    public static final int E_AUDIO_ENCODER_FAIL		=  -406;
    public static final int E_AUDIO_DECODER_FAIL		=  -408;
    public static final int E_AUDIO_RESUME_FAIL			=  -411;
    public static final int E_SDK_AUDIO_PLAY_ERROR		=  -412;
    
    // video error
    public static final int E_OPEN_CAMERA_FAIL			=  -401;
    public static final int E_SWITCH_CAMERA_FAIL		=  -403;
    public static final int E_VIDEO_ENCODER_FAIL		=  -405;
    public static final int E_VIDEO_DECODER_FAIL		=  -407;
    public static final int E_VIDEO_RESUME_FAIL			=  -410;
    public static final int E_SDK_VIDEO_PLAY_ERROR		=  -413;
    public static final int E_SWITCH_SPEAKER_FAIL		=  -404;


    
    //sdk resources not enough
    public static final int E_NO_NETWORK				= -409;
    public static final int E_SDK_STOPPED				= -414;
    
    // r warning
    public static final int W_RECONNECTING					= -416;
    public static final int E_RECONNECT_FAIL					= -415;
    
    /**
     * -417 is not assigned between -416 and -418.
     */
    public static final int E_SWITCH_FLASH_FAIL				= -419;
    public static final int W_DO_NOT_SUPPORT_BEAUTY			= -418;
    public static final int W_RESET_VIDEO_HANDLE_WAY	    = -422;
    public static final int W_NOT_ALLOW_USING_FLASH_WHEN_CAMERA_FRONT = -420;
    public static final int W_DO_NOT_SUPPORT_CHANGING_BEAUTY_TYPE = -421;
    
    
}

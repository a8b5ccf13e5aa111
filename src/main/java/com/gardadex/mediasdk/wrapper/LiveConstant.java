/*
 * Integer codes that the session classes pass to app callbacks for stream status, orientation,
 * speaker, camera, errors and network type.
 */
package com.gardadex.mediasdk.wrapper;

public class LiveConstant {

    public static final int NO_STREAM          = 0;

    public static final int BEGIN_OF_STREAM    = 1;//开启
    public static final int END_OF_STREAM      = 2;

    /**
     * Values repeat across groups, e.g. PORTRAIT and BEGIN_OF_STREAM are both 1, so a code only
     * has meaning together with the callback that delivered it.
     */
    public static final int PORTRAIT          = 1;//竖屏
    public static final int LANDSCAPE         = 0;//横屏

    /**
     * switchSpeaker toggles between these two: LOUD_SPEAKER (0) becomes TEL_RECEIVER (1), and any
     * other index becomes LOUD_SPEAKER.
     */
    public static final int TEL_RECEIVER    = 1;//听筒
    public static final int LOUD_SPEAKER    = 0;//扬声器

    public static final int CAMERA_FRONT   = 1;//前置摄像头
    public static final int CAMERA_BACK    = 0;//后置摄像头

    public static final int AUTO_SIZE      = 1;//自适应
    public static final int FULL_SIZE      = 0;//全屏

    /**
     * Connection results are 0 for success or negative, while FAIL is a positive 1.
     */
    public static final int SUCCESS             = 0;
    public static final int SEVER_CONNECT_FAIL = -1;//服务器连接错误
    public static final int  NET_TIMEOUT        = -2;//连接超时
    public static final int  HANDSHAKE_FAIL     = -3;//握手失败
    public static final int  LOGIN_FAIL         = -4;//登录失败
    public static final int ALREADY_LOGIN       = -5;//重复登录
    public static final int LOGIN_TIMEOUT       = -6;//登录超时
    public static final int RECONNECT_FAIL      = -7;//重连失败
    public static final int UNKOWN_NET_ERROR    = -8;//未知连接错误
    public static final int FAIL                = 1;  //调用失败

    /*****************推流专属错误*****************/
    public static final int NOT_SUPPORT_OPEN_BEAUTY   = -1;//不支持开启美颜
    public static final int NOT_SUPPORT_THIS_EFFECT    = -2;//不支持此效果

    /*****************推流专属错误*****************/



    public static final int NET_2G    = 0;
    public static final int NET_3G    = 1;
    public static final int NET_4G    = 2;
    public static final int NET_WIFI    = 3;

}

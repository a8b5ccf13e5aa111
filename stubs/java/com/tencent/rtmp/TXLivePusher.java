/*
 * Stand-in for the LiteAV SDK's live pusher (the SDK's classes fail verification on a JVM and its
 * natives are ARM-Android only). startPusher opens a TCP connection to the URL's host:port (rtmp
 * default 1935) on its own thread, as TXLivePlayer does (STUB_HOST for a host that is not a literal
 * IPv4 address): PUSH_EVT_PUSH_BEGIN when it connects, PUSH_ERR_NET_DISCONNECT when it fails or the
 * server closes it. Without the CAMERA permission the camera preview fails (PUSH_ERR_OPEN_CAMERA_FAIL),
 * without RECORD_AUDIO the push (PUSH_ERR_OPEN_MIC_FAIL). Events reach the listener on the main
 * thread. Nothing is captured or sent; camera, effect and audio settings are kept as plain state.
 */
package com.tencent.rtmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.net.Socket;

public class TXLivePusher {
    private static final int PUSH_EVT_PUSH_BEGIN = 1002;
    private static final int PUSH_ERR_OPEN_CAMERA_FAIL = -1301;
    private static final int PUSH_ERR_OPEN_MIC_FAIL = -1302;
    private static final int PUSH_ERR_NET_DISCONNECT = -1307;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePushListener mListener;
    private TXLivePushConfig mConfig;
    private TXCloudVideoView mPreview;
    /** The current push's connection; null while not pushing. Used on the main thread only. */
    private Socket mSocket;
    private boolean mPaused;
    private boolean mFrontCamera = true;
    private boolean mMirror;
    private boolean mTorch;
    private boolean mMute;
    private int mVideoQuality;
    private boolean mAdjustBitrate;
    private boolean mAdjustResolution;
    private int mReverbType;
    private int mVoiceChangerType;
    private int mRenderRotation;
    private int mBeautyStyle, mBeautyLevel, mWhiteningLevel, mRuddyLevel;
    private float mSpecialRatio;
    private Bitmap mFilter;
    private float mFocusX, mFocusY;
    private int mZoom;
    private float mMicVolume;

    public TXLivePusher(Context context) {
        mContext = context;
    }

    public void setConfig(TXLivePushConfig config) {
        mConfig = config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        mListener = listener;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            report(null, PUSH_ERR_OPEN_CAMERA_FAIL);
            return;
        }
        mPreview = view;
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        mPreview = null;
    }

    public void startPusher(String url) {
        stopPusher();
        mPaused = false;
        if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            report(null, PUSH_ERR_OPEN_MIC_FAIL);
            return;
        }
        final Socket socket = new Socket();
        mSocket = socket;
        TXLivePlayer.connect("TXLivePusher", socket, url, PUSH_EVT_PUSH_BEGIN, PUSH_ERR_NET_DISCONNECT,
                event -> report(socket, event));
    }

    public void stopPusher() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    public boolean isPushing() {
        return mSocket != null;
    }

    public void pausePusher() {
        mPaused = true;
    }

    public void resumePusher() {
        mPaused = false;
    }

    /** Hands event to the listener on the main thread; a connection's events only while it is current. */
    private void report(final Socket socket, final int event) {
        mMainHandler.post(() -> {
            if (socket != null && socket != mSocket) {
                return; // stopped or restarted since
            }
            if (event == PUSH_ERR_NET_DISCONNECT) {
                mSocket = null;
            }
            if (mListener != null) {
                mListener.onPushEvent(event, new Bundle());
            }
        });
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void turnOnFlashLight(boolean enable) {
        mTorch = enable;
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        mVideoQuality = quality;
        mAdjustBitrate = adjustBitrate;
        mAdjustResolution = adjustResolution;
    }

    public void setReverb(int reverbType) {
        mReverbType = reverbType;
    }

    public void setVoiceChangerType(int voiceChangerType) {
        mVoiceChangerType = voiceChangerType;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    public void setBeautyFilter(int style, int beautyLevel, int whiteningLevel, int ruddyLevel) {
        mBeautyStyle = style;
        mBeautyLevel = beautyLevel;
        mWhiteningLevel = whiteningLevel;
        mRuddyLevel = ruddyLevel;
    }

    public void setSpecialRatio(float ratio) {
        mSpecialRatio = ratio;
    }

    public void setFilter(Bitmap bmp) {
        mFilter = bmp;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void setFocusPosition(float x, float y) {
        mFocusX = x;
        mFocusY = y;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    public void setMicVolume(float volume) {
        mMicVolume = volume;
    }
}

/*
 * Stand-in for the LiteAV SDK's push configuration (the SDK does not run on a JVM).
 * Plain state: each setter stores its values.
 */
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePushConfig {
    private int mHomeOrientation;
    private int mVideoEncodeGop;
    private int mBeautyLevel, mWhiteningLevel, mRuddyLevel;
    private Bitmap mWatermark;
    private float mWatermarkX, mWatermarkY, mWatermarkWidth;
    private boolean mPureAudio;

    public void setHomeOrientation(int homeOrientation) {
        mHomeOrientation = homeOrientation;
    }

    public void setVideoEncodeGop(int gop) {
        mVideoEncodeGop = gop;
    }

    public void setBeautyFilter(int beautyLevel, int whiteningLevel, int ruddyLevel) {
        mBeautyLevel = beautyLevel;
        mWhiteningLevel = whiteningLevel;
        mRuddyLevel = ruddyLevel;
    }

    public void setWatermark(Bitmap watermark, float x, float y, float width) {
        mWatermark = watermark;
        mWatermarkX = x;
        mWatermarkY = y;
        mWatermarkWidth = width;
    }

    public void enablePureAudioPush(boolean enable) {
        mPureAudio = enable;
    }
}

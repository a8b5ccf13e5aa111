/*
 * Turns a drag on the video surface into one of three effects, picked once per gesture: seeking,
 * volume, or window brightness. Calls must come in the order touchSurfaceDown, touchSurfaceMove
 * any number of times, then touchSurfaceUp. Down stores the start point and clears the chosen
 * effect. Each move measures from that start point and applies volume and brightness at once
 * through the callback. A seek is only recorded during the drag and reaches setProgress on up.
 */
package com.gardadex.mediasdk;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Turns drags on the video surface into volume (right half), brightness (left half) and, when
 * seeking is allowed, position (horizontal) changes. Gestures only act in landscape.
 */
public class MoSurfaceTouchView {

    public interface SurfaceTouchCallback {
        void setBrightness(int progress);

        void setProgress(int position);

        int getCurrentPositionWhenPlaying();

        void setVolume(int volume);

        int getVolume();

        int getMaxVolume();
    }

    /** Pixels a drag must cover before it picks its direction. */
    private static final int THRESHOLD = 80;
    /** A drag across the whole width moves the position by this many milliseconds. */
    private static final int SEEK_RANGE_MS = 60 * 1000;

    private final Activity mActivity;
    private final boolean mSeekable;
    private final SurfaceTouchCallback mCallback;

    private int mScreenWidth;
    private int mScreenHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mLand;

    private float mDownX;
    private float mDownY;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private int mDownPosition;
    private int mDownVolume;
    private int mDownBrightness;
    private int mSeekPosition;

    public MoSurfaceTouchView(Activity activity, boolean seekable, SurfaceTouchCallback callback) {
        mActivity = activity;
        mSeekable = seekable;
        mCallback = callback;
    }

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void setLand(boolean land) {
        mLand = land;
    }

    public void touchSurfaceDown(float x, float y) {
        mDownX = x;
        mDownY = y;
        mChangePosition = false;
        mChangeVolume = false;
        mChangeBrightness = false;
    }

    /**
     * Every delta is measured from the down point, not from the previous move. So the effect is
     * the start value plus the total drag.
     */
    public void touchSurfaceMove(float x, float y) {
        if (!mLand) {
            return;
        }
        // An unknown surface size falls back to the screen size.
        int width = mSurfaceWidth > 0 ? mSurfaceWidth : mScreenWidth;
        int height = mSurfaceHeight > 0 ? mSurfaceHeight : mScreenHeight;
        // With neither size known, the divisions below would divide by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        float deltaX = x - mDownX;
        float deltaY = y - mDownY;
        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
            // A horizontal pick needs at least 80 px sideways and more sideways than vertical
            // movement. When seeking is off, nothing locks here, so a later move can still pick
            // volume or brightness.
            if (Math.abs(deltaX) >= THRESHOLD && Math.abs(deltaX) > Math.abs(deltaY)) {
                if (mSeekable) {
                    mChangePosition = true;
                    mDownPosition = mCallback.getCurrentPositionWhenPlaying();
                }
            } else if (Math.abs(deltaY) >= THRESHOLD) {
                // The side is chosen by where the drag began, not where the finger is now.
                if (mDownX < width / 2f) {
                    mChangeBrightness = true;
                    float brightness = mActivity.getWindow().getAttributes().screenBrightness;
                    // A window that follows the system setting starts from the middle.
                    mDownBrightness = brightness < 0 ? 50 : (int) (brightness * 100);
                } else {
                    mChangeVolume = true;
                    mDownVolume = mCallback.getVolume();
                }
            }
        }
        if (mChangePosition) {
            // Example: a 480 px drag on a 1920 px surface moves 480 * 60000 / 1920 = 15000 ms
            // forward. The position is floored at 0.
            mSeekPosition = Math.max(0, mDownPosition + (int) (deltaX * SEEK_RANGE_MS / width));
        } else if (mChangeVolume) {
            // Dragging up raises the volume; the full height spans the whole range.
            int max = mCallback.getMaxVolume();
            // Example: max 15, height 1080, dragging up 540 px adds (int) 7.5 = 7. The result is
            // then clamped to 0..max.
            int volume = mDownVolume + (int) (-deltaY * max / height);
            mCallback.setVolume(Math.max(0, Math.min(max, volume)));
        } else if (mChangeBrightness) {
            int progress = mDownBrightness + (int) (-deltaY * 100 / height);
            // The floor is 1, so dragging never sets brightness 0.
            progress = Math.max(1, Math.min(100, progress));
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.screenBrightness = progress / 100f;
            mActivity.getWindow().setAttributes(lp);
            mCallback.setBrightness(progress);
        }
    }

    /**
     * A drag that picked volume or brightness has already been applied, so only a seek is
     * committed here.
     */
    public void touchSurfaceUp() {
        if (mChangePosition) {
            mCallback.setProgress(mSeekPosition);
        }
        mChangePosition = false;
        mChangeVolume = false;
        mChangeBrightness = false;
    }
}

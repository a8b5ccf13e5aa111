package com.gardadex.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Gesture layer of the video view. A drag that starts mostly sideways seeks: the full view width
 * is SEEK_RANGE_MS, and the delta is counted from where the finger went down. A drag that starts
 * mostly upright sets the window brightness on the left half and the music volume on the right
 * half; the full view height is the whole range. Subclasses show the values and act when the
 * finger lifts (endGesture).
 */
public class VideoBehaviorView extends FrameLayout implements GestureDetector.OnGestureListener {

    /**
     * Behavior types passed to endGesture.
     */
    private static final int FINGER_BEHAVIOR_PROGRESS = 1;
    private static final int FINGER_BEHAVIOR_VOLUME = 2;
    private static final int FINGER_BEHAVIOR_BRIGHTNESS = 3;

    private static final int SEEK_RANGE_MS = 120 * 1000;

    protected Activity activity;

    private GestureDetector mGestureDetector;
    private AudioManager mAudioManager;
    private int mMaxVolume;
    private int mOldVolume;
    private float mOldBrightness;
    /**
     * 0 until a drag picks its behavior; reset on every down.
     */
    private int mFingerBehavior;
    private boolean mNoBehavior;

    public VideoBehaviorView(Context context) {
        super(context);
        init(context);
    }

    public VideoBehaviorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoBehaviorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        activity = (Activity) context;
        mGestureDetector = new GestureDetector(context, this);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * While true, drags do nothing; taps still reach onSingleTapUp.
     */
    public void setNoBehavior(boolean noBehavior) {
        mNoBehavior = noBehavior;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mFingerBehavior != 0) {
                endGesture(mFingerBehavior);
                mFingerBehavior = 0;
            }
        }
        // Always true, so the rest of the gesture arrives even when onDown refused it.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mFingerBehavior = 0;
        mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mOldBrightness = activity.getWindow().getAttributes().screenBrightness;
        if (mOldBrightness < 0) {
            // The window follows the system setting (0..255) until it sets its own.
            mOldBrightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mNoBehavior || e1 == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (mFingerBehavior == 0) {
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                mFingerBehavior = FINGER_BEHAVIOR_PROGRESS;
            } else if (e1.getX() < getWidth() / 2f) {
                mFingerBehavior = FINGER_BEHAVIOR_BRIGHTNESS;
            } else {
                mFingerBehavior = FINGER_BEHAVIOR_VOLUME;
            }
        }
        float deltaX = e2.getX() - e1.getX();
        // Upward is positive.
        float deltaY = e1.getY() - e2.getY();
        switch (mFingerBehavior) {
            case FINGER_BEHAVIOR_PROGRESS:
                updateSeekUI((int) (deltaX / getWidth() * SEEK_RANGE_MS));
                break;
            case FINGER_BEHAVIOR_VOLUME:
                int volume = mOldVolume + Math.round(deltaY / getHeight() * mMaxVolume);
                volume = Math.max(0, Math.min(mMaxVolume, volume));
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                updateVolumeUI(mMaxVolume, volume);
                break;
            case FINGER_BEHAVIOR_BRIGHTNESS:
                // 0 would turn some screens off, so the lowest is 0.01.
                float brightness = Math.max(0.01f, Math.min(1f, mOldBrightness + deltaY / getHeight()));
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = brightness;
                activity.getWindow().setAttributes(lp);
                updateLightUI(100, Math.round(brightness * 100));
                break;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The finger lifted after a drag of this type (FINGER_BEHAVIOR_*).
     */
    protected void endGesture(int behaviorType) {
    }

    /**
     * @param delProgress seek delta in ms from where the drag started
     */
    protected void updateSeekUI(int delProgress) {
    }

    protected void updateVolumeUI(int max, int progress) {
    }

    protected void updateLightUI(int max, int progress) {
    }
}

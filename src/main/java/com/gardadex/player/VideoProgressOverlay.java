package com.gardadex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.player.utils.StringUtils;

/**
 * Seek box shown during a horizontal drag. The target is the position at the drag's first show
 * plus the drag's delta, kept within 0..duration (all in ms).
 */
public class VideoProgressOverlay extends FrameLayout {

    private ImageView seekDirection;
    private TextView seekCurrent;
    private TextView seekDuration;
    /**
     * -1 while hidden; set by the first show of a drag.
     */
    private int mStartProgress = -1;
    private int mTargetProgress;

    public VideoProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_overlay_progress, this);
        seekDirection = findViewById(R.id.iv_seek_direction);
        seekCurrent = findViewById(R.id.tv_seek_current_progress);
        seekDuration = findViewById(R.id.tv_seek_duration);
        hide();
    }

    public void show(int delProgress, int curPosition, int duration) {
        if (mStartProgress < 0) {
            mStartProgress = curPosition;
        }
        mTargetProgress = Math.max(0, Math.min(duration, mStartProgress + delProgress));
        seekDirection.setImageResource(delProgress >= 0 ? R.drawable.video_forward_icon : R.drawable.video_backward_icon);
        seekCurrent.setText(StringUtils.stringForTime(mTargetProgress));
        seekDuration.setText(" / " + StringUtils.stringForTime(duration));
        setVisibility(VISIBLE);
    }

    public int getTargetProgress() {
        return mTargetProgress;
    }

    public void hide() {
        mStartProgress = -1;
        setVisibility(GONE);
    }
}

/*
 * Shows an error message with a retry button and passes retry clicks to an OnVideoControlListener.
 * showError and hideError set curStatus at the same time as they change visibility. So onRetry
 * receives STATUS_VIDEO_ERROR while a showError message is up, and STATUS_NORMAL once hideError
 * has run.
 */
package com.gardadex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardadex.player.listener.OnVideoControlListener;

/**
 * Error message with a retry button. Retry reports the current status: 1 while an error shows,
 * 0 otherwise.
 */
public class VideoErrorView extends FrameLayout {

    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_VIDEO_ERROR = 1;

    /**
     * The constructor's hideError call also writes this, so a newly inflated view starts hidden
     * and reports 0.
     */
    private int curStatus = STATUS_NORMAL;
    private TextView errorInfo;
    private OnVideoControlListener onVideoControlListener;

    public VideoErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_controller_error, this);
        errorInfo = findViewById(R.id.video_error_info);
        findViewById(R.id.video_error_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before a listener is set are dropped.
                if (onVideoControlListener != null) {
                    onVideoControlListener.onRetry(curStatus);
                }
            }
        });
        // Starts hidden; the view appears only after showError.
        hideError();
    }

    public void setOnVideoControlListener(OnVideoControlListener onVideoControlListener) {
        this.onVideoControlListener = onVideoControlListener;
    }

    public void showError(String content) {
        curStatus = STATUS_VIDEO_ERROR;
        errorInfo.setText(content);
        setVisibility(VISIBLE);
    }

    public void hideError() {
        curStatus = STATUS_NORMAL;
        setVisibility(GONE);
    }
}

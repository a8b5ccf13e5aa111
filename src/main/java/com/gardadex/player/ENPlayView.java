/*
 * Draws a background ring with either two upright bars (playing) or a closed triangle (paused) in
 * the line paint. play and pause both go through setPlaying, which ignores the current state and
 * otherwise runs mFraction from 0 to 1, invalidating on each update so onDraw scales the line
 * alpha by it. The view starts paused with mFraction 1, so the triangle shows fully before any
 * call.
 */
package com.gardadex.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Play/pause button drawn as a ring with a symbol: a triangle while paused, two bars while
 * playing. A state change fades the new symbol in over setDuration ms. Colors and widths come from
 * the styleable play.
 */
public class ENPlayView extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Alpha of the configured line color, kept so the fade scales it rather than 255; e.g. alpha
     * 200 at mFraction 0.5 draws with 100.
     */
    private int mLineAlpha;
    private boolean mPlaying;
    private int mDuration = 300;
    private float mFraction = 1f;
    private ValueAnimator mAnimator;

    public ENPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.play);
        int lineColor = a.getColor(R.styleable.play_play_line_color, Color.WHITE);
        mPaint.setColor(lineColor);
        mPaint.setStrokeWidth(a.getDimension(R.styleable.play_play_line_width, 4 * density));
        mBgPaint.setColor(a.getColor(R.styleable.play_play_bg_line_color, 0x80FFFFFF));
        mBgPaint.setStrokeWidth(a.getDimension(R.styleable.play_play_bg_line_width, 4 * density));
        a.recycle();
        mLineAlpha = Color.alpha(lineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mBgPaint.setStyle(Paint.Style.STROKE);
    }

    public void play() {
        setPlaying(true);
    }

    public void pause() {
        setPlaying(false);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    private void setPlaying(boolean playing) {
        if (mPlaying == playing) {
            return;
        }
        mPlaying = playing;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // mDuration is read here, so setDuration only affects the next state change; a running
        // fade is cancelled above and this one restarts from 0.
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - mBgPaint.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, r, mBgPaint);
        mPaint.setAlpha((int) (mLineAlpha * mFraction));
        // The symbol's half-height is half the radius; e.g. r 40 gives s 20: bars at cx - 10 and
        // cx + 10 from cy - 20 to cy + 20, and a triangle from (cx - 10, cy - 20) to (cx + 20, cy)
        // to (cx - 10, cy + 20).
        float s = r / 2;
        if (mPlaying) {
            canvas.drawLine(cx - s / 2, cy - s, cx - s / 2, cy + s, mPaint);
            canvas.drawLine(cx + s / 2, cy - s, cx + s / 2, cy + s, mPaint);
        } else {
            // The shared path is reset on each draw so triangles don't accumulate across frames.
            mPath.reset();
            mPath.moveTo(cx - s / 2, cy - s);
            mPath.lineTo(cx + s, cy);
            mPath.lineTo(cx - s / 2, cy + s);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}

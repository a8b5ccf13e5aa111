/*
 * Draws a background ring and, on top of it, a quarter arc whose start angle is mAngle. start()
 * drives mAngle from 0 to 360 each second with a repeating linear ValueAnimator, and each update
 * stores the angle and invalidates so onDraw picks it up. The animator stops when start() is
 * called again, when an update finds the view not VISIBLE, or when the view is detached; only
 * another start() resumes the spin.
 */
package com.gardadex.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: a quarter arc turning on a ring, once a second, from start() until the view
 * is hidden or detached. Colors and widths come from the styleable download.
 */
public class ENDownloadView extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mAngle;
    private ValueAnimator mAnimator;

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Unset attributes fall back to a white line and a half-transparent white ring, each 4 dp
        // wide converted to pixels by density.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.download);
        mPaint.setColor(a.getColor(R.styleable.download_download_line_color, Color.WHITE));
        mPaint.setStrokeWidth(a.getDimension(R.styleable.download_download_line_width, 4 * density));
        mBgPaint.setColor(a.getColor(R.styleable.download_download_bg_line_color, 0x80FFFFFF));
        mBgPaint.setStrokeWidth(a.getDimension(R.styleable.download_download_bg_line_width, 4 * density));
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mBgPaint.setStyle(Paint.Style.STROKE);
    }

    public void start() {
        // Cancelling the previous animator first keeps a single update listener driving mAngle, so
        // repeated calls never stack spins.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 360f).setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A hidden view stops its own animator here instead of being redrawn, and showing
                // it again does not restart it.
                if (getVisibility() != VISIBLE) {
                    animation.cancel();
                    return;
                }
                mAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insetting by the wider stroke keeps both drawings inside the view; e.g. 100x80 px with 8
        // px strokes gives cx 50, cy 40, r = 40 - 8 = 32, and r <= 0 draws nothing.
        float r = Math.min(cx, cy) - Math.max(mPaint.getStrokeWidth(), mBgPaint.getStrokeWidth());
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, r, mBgPaint);
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        // Subtracting 90 puts the arc's start at the top when mAngle is 0, and it sweeps a quarter
        // turn clockwise.
        canvas.drawArc(mRect, mAngle - 90, 90, false, mPaint);
    }
}

/*
 * Draws a grey full ring with the progress arc over it in R.color.ring. setProgress either jumps
 * to a value or animates to it from the current one.
 */
package com.qualadex.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/** A ring filled clockwise from the top to a percentage (full from 100). */
public class ProgressRing extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;

    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float percent, boolean animate) {
        // The description is rounded, so 66.6 reads as 67%.
        setContentDescription(Math.round(percent) + "%");
        if (animate) {
            // Starts from mProgress, which may be partway through an earlier animation, and uses
            // ValueAnimator's default duration.
            ValueAnimator animator = ValueAnimator.ofFloat(mProgress, percent);
            animator.addUpdateListener(animation -> {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            mProgress = percent;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, for example 10 for 200 by 100. The oval is
        // inset by half of it so the stroke stays inside the view, and a non-square view draws an
        // ellipse.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, 0, 360, false, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.ring));
        // The arc sweeps 3.6 degrees per percent, clockwise from the top: 50 gives 180, and
        // anything over 100 stays a full ring.
        canvas.drawArc(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, -90, 3.6f * Math.min(mProgress, 100), false, mPaint);
    }
}

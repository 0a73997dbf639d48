/*
 * Draws a grey full ring, a green arc over it that grows clockwise from the top with the value,
 * and centred text. The value changes only through setValueAnimated, whose animator writes mValue
 * and redraws on every frame.
 */
package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galridex.learn.reader.R;

/**
 * A progress ring (0-100) with a text in its centre; setValueAnimated moves the arc from its
 * current value to the new one.
 */
public class CircleProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mValue;
    private String mText = "";

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(getResources().getColor(R.color.text_color_normal));
    }

    public void setValueAnimated(int value) {
        // The target is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The animation
        // starts from the value currently drawn, so a call made mid-animation continues from where
        // the arc is.
        ValueAnimator animator = ValueAnimator.ofFloat(mValue, Math.max(0, Math.min(100, value)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /** The centre text size in pixels. */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the bounds are inset by half of it to
        // keep the stroke inside the view: a 200x200 view gets a 20 px stroke on a circle from 10
        // to 190.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        mPaint.setColor(getResources().getColor(R.color.dark_grey));
        canvas.drawArc(mBounds, 0, 360, false, mPaint);
        mPaint.setColor(getResources().getColor(R.color.green_button));
        // -90 degrees is the top, and each unit of value is 3.6 degrees, so a value of 50 sweeps
        // 180 degrees.
        canvas.drawArc(mBounds, -90, mValue * 3.6f, false, mPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text sits vertically centred.
        canvas.drawText(mText, getWidth() / 2f, getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}

package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galridex.learn.reader.R;

/**
 * A ring split into a correct arc (green), then an incorrect arc (red); the rest of the circle is
 * the skipped arc (blue). Angles are in degrees; until they are set the whole ring is skipped.
 */
public class DonutChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mCorrectAngle;
    private int mIncorrectAngle;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        mCorrectAngle = correctAngle;
        mIncorrectAngle = incorrectAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 6f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        drawArc(canvas, -90, mCorrectAngle, R.color.green_button);
        drawArc(canvas, -90 + mCorrectAngle, mIncorrectAngle, R.color.red);
        drawArc(canvas, -90 + mCorrectAngle + mIncorrectAngle, 360 - mCorrectAngle - mIncorrectAngle, R.color.galridex_blue);
    }

    private void drawArc(Canvas canvas, float start, float sweep, int color) {
        if (sweep > 0) {
            mPaint.setColor(getResources().getColor(color));
            canvas.drawArc(mBounds, start, sweep, false, mPaint);
        }
    }
}

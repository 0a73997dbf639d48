// Stand-in for AChartEngine's XYSeriesRenderer: keeps the settings the app makes. Not the library's code.
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    /**
     * The point style starts as null in this stub, while AChartEngine's XYSeriesRenderer starts
     * with PointStyle.POINT.
     */
    private PointStyle mPointStyle;
    private float mPointStrokeWidth = 1;
    private boolean mFillPoints;
    private float mChartValuesSpacing = 5;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
    private float mLineWidth = 1;

    public void setPointStyle(PointStyle style) { mPointStyle = style; }
    public PointStyle getPointStyle() { return mPointStyle; }
    public void setPointStrokeWidth(float width) { mPointStrokeWidth = width; }
    public float getPointStrokeWidth() { return mPointStrokeWidth; }
    public void setFillPoints(boolean fill) { mFillPoints = fill; }
    public boolean isFillPoints() { return mFillPoints; }
    public void setChartValuesSpacing(float spacing) { mChartValuesSpacing = spacing; }
    public float getChartValuesSpacing() { return mChartValuesSpacing; }
    public void setChartValuesTextAlign(Paint.Align align) { mChartValuesTextAlign = align; }
    public Paint.Align getChartValuesTextAlign() { return mChartValuesTextAlign; }
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
}

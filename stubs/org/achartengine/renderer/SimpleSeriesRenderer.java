// Stand-in for AChartEngine's SimpleSeriesRenderer: keeps the settings the app makes. Not the library's code.
package org.achartengine.renderer;

/**
 * Stores the settings it is given; unlike the library's class, the stroke and bounding-point
 * setting have no getters here.
 */
public class SimpleSeriesRenderer {

    private int mColor = 0xff0000ff;
    private boolean mDisplayChartValues;
    private boolean mDisplayBoundingPoints = true;
    private float mChartValuesTextSize = 10;
    private BasicStroke mStroke;

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    public void setDisplayChartValues(boolean display) { mDisplayChartValues = display; }
    public boolean isDisplayChartValues() { return mDisplayChartValues; }
    public void setDisplayBoundingPoints(boolean display) { mDisplayBoundingPoints = display; }
    public void setChartValuesTextSize(float size) { mChartValuesTextSize = size; }
    public float getChartValuesTextSize() { return mChartValuesTextSize; }
    public void setStroke(BasicStroke stroke) { mStroke = stroke; }
}

// Stand-in for AChartEngine's XYMultipleSeriesRenderer: keeps the settings the app makes. Not the library's code.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    public enum Orientation { HORIZONTAL, VERTICAL }

    private Orientation mOrientation = Orientation.HORIZONTAL;
    private String mXTitle = "", mYTitle = "";
    private float mAxisTitleTextSize = 12;
    private int mXLabels = 5, mYLabels = 5;
    private float mYLabelsPadding;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER, mYLabelsAlign = Paint.Align.CENTER;
    /**
     * Unset axis limits are NaN in this stub, while AChartEngine marks them with
     * MathHelper.NULL_VALUE, which is Double.MAX_VALUE.
     */
    private double mXAxisMin = Double.NaN, mXAxisMax = Double.NaN, mYAxisMax = Double.NaN;
    private double mBarSpacing;
    private boolean mShowGridX, mShowGridY;
    private boolean mPanX = true, mPanY = true, mZoomX = true, mZoomY = true;
    private int mMarginsColor = Color.TRANSPARENT;
    private final TreeMap<Double, String> mXTextLabels = new TreeMap<>();

    public void setOrientation(Orientation orientation) { mOrientation = orientation; }
    public void setXTitle(String title) { mXTitle = title; }
    public void setYTitle(String title) { mYTitle = title; }
    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public void setXLabels(int count) { mXLabels = count; }
    public void setYLabels(int count) { mYLabels = count; }
    public int getYLabels() { return mYLabels; }
    public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
    public float getYLabelsPadding() { return mYLabelsPadding; }
    public void setXLabelsAlign(Paint.Align align) { mXLabelsAlign = align; }
    public Paint.Align getXLabelsAlign() { return mXLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }
    public void setXAxisMin(double min) { mXAxisMin = min; }
    public double getXAxisMin() { return mXAxisMin; }
    public void setXAxisMax(double max) { mXAxisMax = max; }
    public double getXAxisMax() { return mXAxisMax; }
    public void setYAxisMax(double max) { mYAxisMax = max; }
    public double getYAxisMax() { return mYAxisMax; }
    public void setBarSpacing(double spacing) { mBarSpacing = spacing; }
    public void setShowGridX(boolean show) { mShowGridX = show; }
    public boolean isShowGridX() { return mShowGridX; }
    public void setShowGridY(boolean show) { mShowGridY = show; }
    public boolean isShowGridY() { return mShowGridY; }
    public void setPanEnabled(boolean x, boolean y) { mPanX = x; mPanY = y; }
    public void setZoomEnabled(boolean x, boolean y) { mZoomX = x; mZoomY = y; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public int getMarginsColor() { return mMarginsColor; }
    public void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }
    public TreeMap<Double, String> getXTextLabels() { return mXTextLabels; }
}

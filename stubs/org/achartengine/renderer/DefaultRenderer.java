// Stand-in for AChartEngine's DefaultRenderer: keeps the settings the app makes. Not the library's code.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    /**
     * The legend height and fit settings are only stored here and do not change how the legend is
     * drawn, unlike AChartEngine, which sizes the legend area with them.
     */
    private int mLegendHeight;
    private boolean mFitLegend;
    private boolean mShowLabels = true;
    private boolean mShowGrid;
    private boolean mDisplayValues;
    private float mStartAngle;
    private int[] mMargins = {20, 30, 10, 20};
    private Typeface mTypeface = Typeface.DEFAULT;
    /**
     * The zoom, pan, zoom-button, click, external-zoom and in-scroll settings are only stored and
     * never read, while in AChartEngine they control touch zooming, panning, zoom buttons and
     * clicks on the chart.
     */
    private boolean mZoomEnabled = true, mPanEnabled = true, mZoomButtonsVisible, mClickEnabled, mExternalZoomEnabled, mAntialiasing = true, mInScroll;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { mRenderers.add(renderer); }
    public int getSeriesRendererCount() { return mRenderers.size(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
    public void setChartTitle(String title) { mChartTitle = title; }
    public String getChartTitle() { return mChartTitle; }
    public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
    public float getChartTitleTextSize() { return mChartTitleTextSize; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public float getLabelsTextSize() { return mLabelsTextSize; }
    public void setLegendTextSize(float size) { mLegendTextSize = size; }
    public float getLegendTextSize() { return mLegendTextSize; }
    public void setLegendHeight(int height) { mLegendHeight = height; }
    public void setFitLegend(boolean fit) { mFitLegend = fit; }
    public void setShowLabels(boolean show) { mShowLabels = show; }
    public boolean isShowLabels() { return mShowLabels; }
    public void setShowGrid(boolean show) { mShowGrid = show; }
    public void setDisplayValues(boolean display) { mDisplayValues = display; }
    public boolean isDisplayValues() { return mDisplayValues; }
    public void setStartAngle(float angle) { mStartAngle = angle; }
    public float getStartAngle() { return mStartAngle; }
    /** Margins: top, left, bottom, right. */
    public void setMargins(int[] margins) { mMargins = margins; }
    public int[] getMargins() { return mMargins; }
    public void setTextTypeface(String family, int style) { mTypeface = Typeface.create(family, style); }
    public Typeface getTextTypeface() { return mTypeface; }
    public void setZoomEnabled(boolean enabled) { mZoomEnabled = enabled; }
    public void setPanEnabled(boolean enabled) { mPanEnabled = enabled; }
    public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
    public void setClickEnabled(boolean enabled) { mClickEnabled = enabled; }
    public void setExternalZoomEnabled(boolean enabled) { mExternalZoomEnabled = enabled; }
    public void setAntialiasing(boolean antialiasing) { mAntialiasing = antialiasing; }
    public boolean isAntialiasing() { return mAntialiasing; }
    public void setInScroll(boolean inScroll) { mInScroll = inScroll; }
}

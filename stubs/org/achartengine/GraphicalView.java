// Stand-in for AChartEngine's GraphicalView: draws the pie (categories as slices, with a legend of
// their values) or the line chart (each series as a polyline over its points, with axis labels)
// that it is given, plainly, with the renderer's colours and sizes. Not the library's code.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Has no touch handling and no zoom buttons, unlike AChartEngine's GraphicalView, which pans and
 * zooms on touch when the renderer allows it.
 */
public class GraphicalView extends View {

    private final DefaultRenderer mRenderer;
    private final CategorySeries mPie;
    private final XYMultipleSeriesDataset mLines;
    private final Paint mPaint = new Paint();
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    GraphicalView(Context context, DefaultRenderer renderer, CategorySeries pie, XYMultipleSeriesDataset lines) {
        super(context);
        mRenderer = renderer;
        mPie = pie;
        mLines = lines;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DefaultRenderer r = mRenderer;
        mPaint.reset();
        mPaint.setAntiAlias(r.isAntialiasing());
        mPaint.setTypeface(r.getTextTypeface());
        int[] m = r.getMargins();
        RectF area = new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
        if (r instanceof XYMultipleSeriesRenderer && r.isApplyBackgroundColor()) {
            canvas.drawColor(((XYMultipleSeriesRenderer) r).getMarginsColor());
        }
        if (r.isApplyBackgroundColor()) {
            mPaint.setColor(r.getBackgroundColor());
            canvas.drawRect(area, mPaint);
        }
        mPaint.setColor(r.getLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(r.getChartTitleTextSize());
        if (r.getChartTitle() != null && r.getChartTitle().length() > 0) {
            canvas.drawText(r.getChartTitle(), getWidth() / 2f, area.top + r.getChartTitleTextSize(), mPaint);
            area.top += r.getChartTitleTextSize() * 1.5f;
        }
        if (mPie != null) {
            drawPie(canvas, area);
        } else {
            drawLines(canvas, area, (XYMultipleSeriesRenderer) r);
        }
    }

    private int colorAt(int i) {
        int n = mRenderer.getSeriesRendererCount();
        return n == 0 ? 0xff0000ff : mRenderer.getSeriesRendererAt(i % n).getColor();
    }

    private void drawPie(Canvas canvas, RectF area) {
        DefaultRenderer r = mRenderer;
        int count = mPie.getItemCount();
        float legend = r.getLegendTextSize() * 1.4f;
        area.bottom -= legend * count;
        double total = 0;
        for (int i = 0; i < count; i++) total += mPie.getValue(i);
        float radius = Math.max(0, Math.min(area.width(), area.height()) / 2f);
        RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius, area.centerY() + radius);
        float angle = r.getStartAngle();
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count && total > 0; i++) {
            float sweep = (float) (mPie.getValue(i) / total * 360);
            mPaint.setColor(colorAt(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            if (r.isShowLabels()) {
                double mid = Math.toRadians(angle + sweep / 2);
                mPaint.setColor(r.getLabelsColor());
                mPaint.setTextSize(r.getLabelsTextSize());
                canvas.drawText(mPie.getCategory(i), oval.centerX() + (float) Math.cos(mid) * radius * 0.6f,
                        oval.centerY() + (float) Math.sin(mid) * radius * 0.6f, mPaint);
            }
            angle += sweep;
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(r.getLegendTextSize());
        for (int i = 0; i < count; i++) {
            float y = area.bottom + legend * (i + 1);
            mPaint.setColor(colorAt(i));
            canvas.drawRect(area.left, y - r.getLegendTextSize() * 0.8f, area.left + r.getLegendTextSize() * 0.8f, y, mPaint);
            mPaint.setColor(r.getLabelsColor());
            String text = mPie.getCategory(i).trim() + (r.isDisplayValues() ? ": " + mFormat.format(mPie.getValue(i)) : "");
            canvas.drawText(text, area.left + r.getLegendTextSize() * 1.2f, y, mPaint);
        }
    }

    private void drawLines(Canvas canvas, RectF area, XYMultipleSeriesRenderer r) {
        // The y axis starts at 0, or lower if a point has a negative y, and the renderer's y
        // minimum is never read, unlike AChartEngine, which uses a y minimum set on the renderer
        // and otherwise the lowest y in the data.
        double minX = r.getXAxisMin(), maxX = r.getXAxisMax(), maxY = r.getYAxisMax(), minY = 0;
        double dataMinX = Double.MAX_VALUE, dataMaxX = -Double.MAX_VALUE, dataMaxY = 0;
        for (int s = 0; s < mLines.getSeriesCount(); s++) {
            XYSeries series = mLines.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
                minY = Math.min(minY, series.getY(i));
            }
        }
        if (Double.isNaN(minX)) minX = dataMinX == Double.MAX_VALUE ? 0 : dataMinX;
        if (Double.isNaN(maxX)) maxX = dataMaxX > minX ? dataMaxX : minX + 1;
        if (Double.isNaN(maxY) || maxY <= minY) maxY = dataMaxY > minY ? dataMaxY : minY + 1;
        float legend = r.getLegendTextSize() * 1.4f;
        area.bottom -= legend + r.getLabelsTextSize() * 1.5f;
        mPaint.setTextSize(r.getLabelsTextSize());
        area.left = Math.max(area.left, mPaint.measureText(mFormat.format(maxY) + ".00") + r.getYLabelsPadding());
        float w = area.width(), h = area.height();
        float[] xy = new float[2];
        mPaint.setColor(r.getLabelsColor());
        mPaint.setStrokeWidth(1);
        canvas.drawLine(area.left, area.top, area.left, area.bottom, mPaint);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, mPaint);
        mPaint.setTextSize(r.getLabelsTextSize());
        mPaint.setTextAlign(r.getYLabelsAlign());
        for (int i = 0; i <= r.getYLabels(); i++) {
            double v = minY + (maxY - minY) * i / Math.max(1, r.getYLabels());
            float y = area.bottom - (float) ((v - minY) / (maxY - minY) * h);
            canvas.drawText(mFormat.format(v), area.left - r.getYLabelsPadding(), y, mPaint);
            if (r.isShowGridY()) canvas.drawLine(area.left, y, area.right, y, mPaint);
        }
        mPaint.setTextAlign(r.getXLabelsAlign());
        // Only the text labels given for x values are drawn, with no numeric x labels, unlike
        // AChartEngine, which also draws evenly spaced numeric x labels.
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            float x = area.left + (float) ((label.getKey() - minX) / (maxX - minX) * w);
            canvas.drawText(label.getValue(), x, area.bottom + r.getLabelsTextSize() * 1.2f, mPaint);
            if (r.isShowGridX()) canvas.drawLine(x, area.top, x, area.bottom, mPaint);
        }
        for (int s = 0; s < mLines.getSeriesCount(); s++) {
            XYSeries series = mLines.getSeriesAt(s);
            XYSeriesRenderer sr = s < r.getSeriesRendererCount() && r.getSeriesRendererAt(s) instanceof XYSeriesRenderer
                    ? (XYSeriesRenderer) r.getSeriesRendererAt(s) : new XYSeriesRenderer();
            float px = 0, py = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                xy[0] = area.left + (float) ((series.getX(i) - minX) / (maxX - minX) * w);
                xy[1] = area.bottom - (float) ((series.getY(i) - minY) / (maxY - minY) * h);
                mPaint.setColor(sr.getColor());
                mPaint.setStrokeWidth(sr.getLineWidth());
                if (i > 0) canvas.drawLine(px, py, xy[0], xy[1], mPaint);
                if (sr.getPointStyle() == PointStyle.CIRCLE) {
                    mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    mPaint.setStrokeWidth(sr.getPointStrokeWidth());
                    canvas.drawCircle(xy[0], xy[1], sr.getPointStrokeWidth() + 3, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);
                }
                if (sr.isDisplayChartValues()) {
                    mPaint.setTextSize(sr.getChartValuesTextSize());
                    mPaint.setTextAlign(sr.getChartValuesTextAlign());
                    canvas.drawText(mFormat.format(series.getY(i)), xy[0], xy[1] - sr.getChartValuesSpacing(), mPaint);
                }
                px = xy[0];
                py = xy[1];
            }
            mPaint.setTextSize(r.getLegendTextSize());
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setColor(sr.getColor());
            canvas.drawText(series.getTitle(), area.left, getHeight() - r.getMargins()[2] - legend * (mLines.getSeriesCount() - 1 - s) - 2, mPaint);
        }
    }
}

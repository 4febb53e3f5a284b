// Stand-in for MPAndroidChart's LineChart (not served by the registries): only the members the
// app calls. It draws each data set as a coloured line over the visible entries, the left axis
// with its grid, and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float[] extraOffsets = new float[4];
    /**
     * The grid background is on by default here, while the library's default is off.
     */
    private boolean drawGridBackground = true, autoScaleMinMax = false;
    private float visibleXRange = Float.NaN, viewLowX = -Float.MAX_VALUE;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public YAxis getAxisLeft() { return axisLeft; }
    /**
     * The right axis, the x-axis labels and the description are kept but never drawn, unlike the
     * library, which draws the right axis and the description by default.
     */
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; invalidate(); }
    public void setExtraOffsets(float left, float top, float right, float bottom) { extraOffsets = new float[] {left, top, right, bottom}; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { autoScaleMinMax = enabled; }
    public void setVisibleXRangeMaximum(float range) { visibleXRange = range; }
    public void moveViewToX(float x) { viewLowX = x; invalidate(); }
    /**
     * This only redraws, while the library also recalculates the axes and offsets here.
     */
    public void notifyDataSetChanged() { invalidate(); }
    public void clearValues() { if (data != null) data.clearValues(); invalidate(); }

    /** The lowest x shown: where moveViewToX put it, kept inside the data. */
    public float getLowestVisibleX() {
        if (data == null || data.getEntryCount() == 0) return 0;
        float range = Float.isNaN(visibleXRange) ? data.getXMax() - data.getXMin() : visibleXRange;
        return Math.max(data.getXMin(), Math.min(viewLowX, data.getXMax() - range));
    }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = extraOffsets[0] * density + (axisLeft.isEnabled() ? 36 * density : 4 * density);
        float top = extraOffsets[1] * density + 4 * density;
        float right = getWidth() - extraOffsets[2] * density - 4 * density;
        float bottom = getHeight() - extraOffsets[3] * density - (legend.isEnabled() ? 20 * density : 4 * density);
        if (drawGridBackground) { paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFF0F0F0); canvas.drawRect(left, top, right, bottom, paint); }
        if (legend.isEnabled() && data != null) drawLegend(canvas, density, bottom);
        if (data == null || data.getEntryCount() == 0) return;
        float lowX = getLowestVisibleX();
        float highX = Float.isNaN(visibleXRange) ? data.getXMax() : lowX + visibleXRange;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!autoScaleMinMax || (e.getX() >= lowX && e.getX() <= highX)) { minY = Math.min(minY, e.getY()); maxY = Math.max(maxY, e.getY()); }
            }
        }
        float span = Math.max(maxY - minY, 1f);
        maxY += span * axisLeft.getSpaceTop() / 100f;
        minY -= span * axisLeft.getSpaceBottom() / 100f;
        float xSpan = Math.max(highX - lowX, 1f);
        paint.setStrokeWidth(density);
        paint.setTextSize(axisLeft.getTextSize() * density);
        // This always draws five evenly spaced rows with values rounded to whole numbers, while
        // the library chooses the label count and decimals itself.
        for (int g = 0; g <= 4; g++) {
            float value = minY + (maxY - minY) * g / 4f, y = bottom - (bottom - top) * g / 4f;
            if (axisLeft.isDrawGridLinesEnabled()) { paint.setColor(0xFFC0C0C0); canvas.drawLine(left, y, right, y, paint); }
            if (axisLeft.isEnabled()) { paint.setStyle(Paint.Style.FILL); paint.setColor(axisLeft.getTextColor()); canvas.drawText(String.valueOf(Math.round(value)), left - 34 * density, y, paint); }
        }
        if (axisLeft.isDrawAxisLineEnabled()) { paint.setColor(axisLeft.getTextColor()); canvas.drawLine(left, top, left, bottom, paint); }
        if (xAxis.isDrawAxisLineEnabled()) { paint.setColor(xAxis.getTextColor()); canvas.drawLine(left, bottom, right, bottom, paint); }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < lowX - 1 || e.getX() > highX + 1) continue;
                float px = left + (e.getX() - lowX) / xSpan * (right - left);
                float py = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (started) path.lineTo(px, py); else path.moveTo(px, py);
                started = true;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    private void drawLegend(Canvas canvas, float density, float chartBottom) {
        float form = 12 * density, x = getPaddingLeft() + 8 * density, y = chartBottom + 6 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(legend.getTextSize() * density);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y, x + form, y + form, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + form + 4 * density, y + form, paint);
            x += form + paint.measureText(set.getLabel()) + 16 * density;
        }
    }
}

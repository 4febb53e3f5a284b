// Stand-in for the PolarChart view (not served by the registries): only the members the app
// calls. It draws its circles and sections, and the sector values as a closed shape in the
// shape paint, one circle a unit of value.
package com.aurelhubert.polarchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PolarChart extends View {
    public interface PolarChartListener {
        void onValueChanged(int section, float value);
    }

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> values = new ArrayList<>();
    private int nbSections = 12, nbCircles = 4;
    private boolean useBezierCurve, canChangeValue, displayTouchValue;
    private PolarChartListener listener;

    public PolarChart(Context context) { super(context); }
    public PolarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setNbSections(int nbSections) { this.nbSections = nbSections; invalidate(); }
    public void setNbCircles(int nbCircles) { this.nbCircles = nbCircles; invalidate(); }
    /** Takes a copy of the values, one a section; this stand-in redraws at once, animated or not. */
    public void setSectorValues(List<Float> sectorValues, boolean animate) { values = new ArrayList<>(sectorValues); invalidate(); }
    public void setUseBezierCurve(boolean useBezierCurve) { this.useBezierCurve = useBezierCurve; }
    public void setCanChangeValue(boolean canChangeValue) { this.canChangeValue = canChangeValue; }
    public void setDisplayTouchValue(boolean displayTouchValue) { this.displayTouchValue = displayTouchValue; }
    public void setPolarChartListener(PolarChartListener listener) { this.listener = listener; }
    public void setShapePaint(Paint paint) { shapePaint = paint; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.95f;
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xFFB0BEC5);
        int step = Math.max(1, nbCircles / 4);
        for (int c = step; c <= nbCircles; c += step) canvas.drawCircle(cx, cy, radius * c / nbCircles, gridPaint);
        for (int s = 0; s < nbSections; s++) {
            double angle = Math.toRadians(s * 360.0 / nbSections - 90);
            canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), gridPaint);
        }
        if (values.isEmpty()) return;
        Path shape = new Path();
        for (int s = 0; s < values.size(); s++) {
            double angle = Math.toRadians(s * 360.0 / values.size() - 90);
            float r = radius * Math.min(values.get(s), nbCircles) / nbCircles;
            float x = cx + r * (float) Math.cos(angle), y = cy + r * (float) Math.sin(angle);
            if (s == 0) shape.moveTo(x, y); else shape.lineTo(x, y);
        }
        shape.close();
        canvas.drawPath(shape, shapePaint);
    }
}

// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    /**
     * Form, form size, entry space, alignment, orientation and drawInside are only stored, and
     * LineChart always draws 12 dp squares in a row under the plot.
     */
    protected float formSize = 8f, xEntrySpace = 6f;
    protected LegendForm form = LegendForm.SQUARE;
    protected LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    protected LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    protected LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    protected boolean drawInside = false;

    public void setFormSize(float size) { formSize = size; }
    public void setForm(LegendForm form) { this.form = form; }
    public void setXEntrySpace(float space) { xEntrySpace = space; }
    public void setVerticalAlignment(LegendVerticalAlignment value) { verticalAlignment = value; }
    public void setHorizontalAlignment(LegendHorizontalAlignment value) { horizontalAlignment = value; }
    public void setOrientation(LegendOrientation value) { orientation = value; }
    public void setDrawInside(boolean value) { drawInside = value; }
}

// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /** Room left above and below the data, in percent of its span. */
    protected float spaceTop = 10f, spaceBottom = 10f;

    public void setSpaceTop(float percent) { spaceTop = percent; }
    public void setSpaceBottom(float percent) { spaceBottom = percent; }
    public float getSpaceTop() { return spaceTop; }
    public float getSpaceBottom() { return spaceBottom; }
}

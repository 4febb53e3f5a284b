// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = 0xFF000000;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    /**
     * Any size is taken here, unlike the library, which clamps it to between 6 and 24.
     */
    public void setTextSize(float size) { textSize = size; }
    public float getTextSize() { return textSize; }
}

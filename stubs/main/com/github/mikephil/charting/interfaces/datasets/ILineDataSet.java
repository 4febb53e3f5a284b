// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();
    Entry getEntryForIndex(int index);
    boolean addEntry(Entry entry);
    String getLabel();
    int getColor();
    float getLineWidth();
}

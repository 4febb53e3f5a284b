// Stand-in for MPAndroidChart (not served by the registries): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();
    /**
     * Only the x bounds are kept here, while the library's data also tracks y bounds per axis,
     * which LineChart here recomputes on each draw.
     */
    private float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;

    public ILineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }
    public List<ILineDataSet> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
        for (int i = 0; i < set.getEntryCount(); i++) include(set.getEntryForIndex(i));
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) { set.addEntry(entry); include(entry); }
    }

    /** Entries of all data sets together. */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }

    private void include(Entry e) { xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX()); }

    /** Recomputes the x bounds of all entries. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE; xMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) include(set.getEntryForIndex(i));
        }
    }

    public void clearValues() { dataSets.clear(); notifyDataChanged(); }
    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
}

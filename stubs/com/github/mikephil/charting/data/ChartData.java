// Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data): the data sets of a
// chart and their joint bounds.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** The set at index, or null when there is none. */
    public T getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    /** Adds an entry to the set at dataSetIndex; an index with no set is ignored. */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry, int dataSetIndex) {
        T set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            ((IDataSet<Entry>) set).addEntry(entry);
        }
    }

    /** Recomputes every set's bounds after its entries were changed directly. */
    public void notifyDataChanged() {
        for (T set : mDataSets) {
            set.calcMinMax();
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : mDataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    /** Sets that have entries; empty sets take no part in the bounds. */
    private List<T> filled() {
        List<T> list = new ArrayList<>();
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0) list.add(set);
        }
        return list;
    }

    /**
     * Computed from the sets on every call, whereas the library returns bounds cached by
     * calcMinMax.
     */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : filled()) min = Math.min(min, set.getXMin());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : filled()) max = Math.max(max, set.getXMax());
        return max;
    }

    /** Lowest y of the sets on the axis, or of all sets when none is on that axis. */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = Float.MAX_VALUE;
        for (T set : onAxis(axis)) min = Math.min(min, set.getYMin());
        return min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : onAxis(axis)) max = Math.max(max, set.getYMax());
        return max;
    }

    private List<T> onAxis(YAxis.AxisDependency axis) {
        List<T> list = new ArrayList<>();
        for (T set : filled()) {
            if (set.getAxisDependency() == axis) list.add(set);
        }
        return list.isEmpty() ? filled() : list;
    }
}

// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data): line data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {
    public LineData() {
        super();
    }

    /** Shares the given list of sets. */
    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}

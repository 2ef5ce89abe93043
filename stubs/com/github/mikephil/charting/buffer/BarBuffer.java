// Stand-in for MPAndroidChart's BarBuffer (com.github.mikephil.charting.buffer): the rectangles of
// one bar data set in values, four floats per drawn bar segment (left, top, right, bottom); a
// stacked entry gives one rectangle per stack value, in stack order.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {
    public float[] buffer = new float[0];
    private int index;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private int dataSetIndex;
    private boolean inverted;
    private float barWidth = 1f;

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        dataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Number of floats filled by the last feed. */
    public int size() {
        return index;
    }

    /** Fills the buffer from the set's first phaseX share of entries, heights scaled by phaseY. */
    public void feed(IBarDataSet data) {
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        count = Math.min(count, data.getEntryCount());
        int segments = 0;
        for (int i = 0; i < count; i++) {
            float[] vals = data.getEntryForIndex(i).getYVals();
            segments += vals == null ? 1 : vals.length;
        }
        if (buffer.length < segments * 4) {
            buffer = new float[segments * 4];
        }
        index = 0;
        float half = barWidth / 2f;
        for (int i = 0; i < count; i++) {
            BarEntry e = data.getEntryForIndex(i);
            float[] vals = e.getYVals();
            if (vals == null) {
                addBar(e.getX() - half, e.getY() >= 0 ? e.getY() : 0, e.getX() + half, e.getY() <= 0 ? e.getY() : 0);
                continue;
            }
            // positive values stack upwards from 0, negative ones downwards
            float posY = 0f;
            float negY = 0f;
            for (float v : vals) {
                float from = v >= 0 ? posY : negY;
                float to = from + v;
                if (v >= 0) posY = to; else negY = to;
                addBar(e.getX() - half, Math.max(from, to), e.getX() + half, Math.min(from, to));
            }
        }
    }

    private void addBar(float left, float top, float right, float bottom) {
        top *= phaseY;
        bottom *= phaseY;
        buffer[index++] = left;
        buffer[index++] = inverted ? bottom : top;
        buffer[index++] = right;
        buffer[index++] = inverted ? top : bottom;
    }
}

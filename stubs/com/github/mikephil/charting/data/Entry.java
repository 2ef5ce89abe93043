// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data): one point of a data set,
// with optional data attached to it.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Protected here, though public in the library, which can also change x through setX.
     */
    protected void setY(float y) {
        this.y = y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

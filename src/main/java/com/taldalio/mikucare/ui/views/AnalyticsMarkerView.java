/*
 * Chart marker that prints the highlighted entry's time, read from the entry data as epoch
 * milliseconds, in 12-hour form with an AM/PM marker, centered horizontally on the point.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.taldalio.mikucare.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class AnalyticsMarkerView extends MarkerView {
    private final TextView timeTextView;

    public AnalyticsMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        timeTextView = findViewById(R.id.text_time);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // The entry data must be a non-null Long; anything else fails the cast or the unboxing.
        long timestamp =  (long) entry.getData();
        DateTime dateTime = new DateTime(timestamp);
        String formatted = dateTime.toString(DateTimeFormat.forPattern("hh:mm a"));
        timeTextView.setText(formatted);

        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so the marker sits centered
        // just above the point.
        return new MPPointF(-(getWidth()/2f), -(getHeight()));
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        // Ignores posX and posY and returns the same offset wherever the marker is drawn.
        return new MPPointF(-(getWidth()/2f), 0);
    }
}

/*
 * Sets the marker's tvContent text to the selected entry's y value as String.valueOf(float) prints
 * it, for example 12.5f becomes "12.5".
 */
package com.ca.x1146.views;

import android.content.Context;
import android.widget.TextView;

import com.ca.x1146.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * The chart's marker: shows the value of the selected entry.
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e) {
        tvContent.setText(String.valueOf(e.getY()));
        // The text is set before the base refresh because MarkerView measures and lays out the
        // marker there, so it sizes to the new content.
        super.refreshContent(e);
    }
}

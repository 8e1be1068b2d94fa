/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;

/** Drawn by the chart over the selected entry. */
public interface IMarker {

    /**
     * Takes only the entry, while the library's version also receives a Highlight.
     */
    void refreshContent(Entry e);

    void draw(Canvas canvas, float posX, float posY);
}

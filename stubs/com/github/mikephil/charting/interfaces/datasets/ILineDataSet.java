/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A data set LineData holds and LineChart draws. */
public interface ILineDataSet {

    boolean addEntry(Entry e);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();
}

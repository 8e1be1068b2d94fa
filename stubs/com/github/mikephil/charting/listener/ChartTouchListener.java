/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use.
 */
package com.github.mikephil.charting.listener;

public class ChartTouchListener {

    /** The gesture a touch on the chart made. */
    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP, DOUBLE_TAP
    }
}

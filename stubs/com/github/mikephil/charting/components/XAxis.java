/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTTOM_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}

/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}

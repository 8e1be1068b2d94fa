/*
 * Formats chart axis values as HH:mm:ss clock labels, treating each value as a count of refresh
 * steps after a reference timestamp in milliseconds.
 */
package com.ca.x1146.views;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyAxisTimeValueFormatter extends ValueFormatter {

    private DateFormat mDateFormat;
    private Date mDate;
    private int mRefreshDelay = 1000; // For the change from the index value to the timestamp
    private long referenceTimestamp;

    public MyAxisTimeValueFormatter(long referenceTimestamp, int refreshDelay) {
        this.referenceTimestamp = referenceTimestamp;
        this.mDateFormat = new SimpleDateFormat("HH:mm:ss");
        this.mDate = new Date();
        this.mRefreshDelay = refreshDelay;
    }

    @Override
    public String getFormattedValue(float value) {
        // The cast truncates toward zero, so 5.7 becomes 5; with refreshDelay 1000 that label
        // shows referenceTimestamp plus 5000 ms.
        long convertedTimestamp = (long) value;

        // Retrieve original timestamp
        long originalTimestamp = referenceTimestamp + (convertedTimestamp * mRefreshDelay);

        // Convert timestamp to hour:minute:second
        return getHour(originalTimestamp);
    }

    /**
     * Reuses the one Date and formatter held in fields; any exception yields the label "xx".
     */
    private String getHour(long timestamp) {
        try{
            mDate.setTime(timestamp);
            return mDateFormat.format(mDate);
        } catch(Exception ex){
            return "xx";
        }
    }
}

/*
 * Hosts a line chart of live readings for one device, with the device name and a y-axis caption
 * above it. setDeviceName or drawMeasures configure the chart first; addEntry then takes each new
 * reading, or a whole list, and passes lists on to addListEntry. A reading of -1 closes the
 * current data set, so the line shows a break, and any change of label or measurement settings
 * wipes the chart and restarts x at 0. Gesture callbacks set the zoom and scroll flags that stop
 * addEntry from jumping to the newest point while the user is looking elsewhere.
 */
package com.ca.x1146.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ca.x1146.R;
import com.ca.x1146.communication.Device;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class ChartLayout extends LinearLayout {

    /**
     * Also holds the current series label, which addEntry reads back from the caption and compares
     * with each incoming label.
     */
    private TextView yAxisTxt;
    private LineChart mChart;
    private Context mContext;
    /**
     * Index of the data set that single readings go into; it rises by one each time a -1 gap
     * closes an open set.
     */
    private int mLineDataSetsCount = 0;
    /**
     * X position for the next reading; gaps also advance it, so the x axis keeps counting across
     * breaks.
     */
    private int mCurrentPositionSet = 0;
    /**
     * True while no set is open at mLineDataSetsCount, so a run of -1 values closes only one set.
     */
    private boolean mIsNewLineDataSetNeeded = true;
    /**
     * These five strings and the label form the settings key; any mismatch on the next addEntry
     * clears the chart.
     */
    private String mCurrentCouplingType = "";
    private String mCurrentRangeValue = "";
    private String mCurrentFrequencyMeter = "";
    private String mCurrentTemperatureUnit = "";
    private String mCurrentProbType = "";
    /**
     * While either flag is set, new readings no longer scroll the view to the newest x.
     */
    private boolean isZoomed = false;
    private boolean isScrolled = false;

    public ChartLayout(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with true makes this layout the parent of the chart_item views, so the
        // findViewById calls below can reach the chart and caption.
        inflater.inflate(R.layout.chart_item, this, true);
        mChart = findViewById(R.id.chart);
        yAxisTxt = findViewById(R.id.yAxisTxt);
    }

    /**
     * device.mDevice must be non-null; the start time and period go on to the x-axis formatter.
     */
    public void setDeviceName(Device device,long epochStartTime,int listPeriod) {
        // Set device name for the current chart layout
        TextView txt_device_name = findViewById(R.id.txt_device_name);
        txt_device_name.setText(device.mDevice.getName());

        // Set chart settings and style
        drawMeasures(epochStartTime,listPeriod);
    }

    public void drawMeasures(long epochStartTime,int listPeriod) {
        mChart.setDrawGridBackground(false);

        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Ending a gesture while fully zoomed out clears both flags, so a pan at default
                // zoom brings back auto-follow; any remaining zoom keeps both set.
                isZoomed = !mChart.isFullyZoomedOut();
                isScrolled = isZoomed;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // Set during the gesture itself, so readings that arrive mid-gesture do not move
                // the view.
                isScrolled = true;
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                isScrolled = true;
            }
        });

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(true);

        // Zero offsets let the plot fill the whole view, which is why both axes draw their labels
        // inside the chart.
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);

        mChart.getLegend().setEnabled(false);

        MyMarkerView mv = new MyMarkerView(mContext, R.layout.custom_marker_view);
        // set MarkerView to display for selected entry
        mv.setChartView(mChart);
        mChart.setMarker(mv);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setTextSize(8f);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.GRAY);
        // Granularity 1 keeps x labels on whole steps, matching the integer positions addEntry
        // assigns.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setValueFormatter(new MyAxisTimeValueFormatter(epochStartTime,listPeriod));

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setYOffset(-7f);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(false);
        // This later call overrides the holo blue set above, so the left-axis labels end up gray.
        leftAxis.setTextColor(Color.GRAY);
        mChart.getAxisRight().setEnabled(false);
    }

    /**
     * The settings check runs first, so a list that arrives with new settings is drawn on an empty
     * chart. Exceptions are printed and the reading is dropped.
     */
    public void addEntry(float measureValue,List<Float> lst_measureValues,String label, String rangeValue, String couplingType, String frequencyMeter, String temperatureUnit, String probType,boolean animatable)  {
            try {
                if (!((yAxisTxt.getText().toString()).equals(label) &&
                        mCurrentRangeValue.equals(rangeValue) &&
                        mCurrentCouplingType.equals(couplingType) &&
                        mCurrentFrequencyMeter.equals(frequencyMeter) &&
                        mCurrentTemperatureUnit.equals(temperatureUnit) &&
                        mCurrentProbType.equals(probType)
                )) {
                    refreshChartView();
                    clearChartData();
                    yAxisTxt.setText(label);
                    mCurrentRangeValue = rangeValue;
                    mCurrentCouplingType = couplingType;
                    mCurrentTemperatureUnit = temperatureUnit;
                    mCurrentFrequencyMeter = frequencyMeter;
                    mCurrentProbType = probType;


                    // Restarting at 0 puts the new series at the left edge; clearChartData leaves
                    // this counter alone.
                    mCurrentPositionSet = 0;
                }

                if (lst_measureValues != null && !lst_measureValues.isEmpty()) {
                    addListEntry(lst_measureValues,label, rangeValue, couplingType, frequencyMeter, temperatureUnit, probType,animatable);
                } else if (measureValue == -1) {
                    if (!mIsNewLineDataSetNeeded) {
                        // Close the current data set and start a new one
                        mIsNewLineDataSetNeeded = true;
                        mLineDataSetsCount++;
                    }
                    mCurrentPositionSet++;
                    return;
                } else {
                    LineData data = mChart.getLineData();

                    if (data == null) {
                        data = new LineData();
                    }

                    // Null on a fresh chart or after a gap has moved the index past the last set.
                    // The index is then equal to the set count, so the appended set lands at
                    // exactly this index.
                    ILineDataSet set = data.getDataSetByIndex(mLineDataSetsCount);

                    if (set == null) {
                        set = createSet(null);
                        data.addDataSet(set);
                        mIsNewLineDataSetNeeded = false;
                    }

                    data.addEntry(new Entry(mCurrentPositionSet, measureValue), mLineDataSetsCount);
                    // let the chart know it's data has changed

                    mChart.setData(data);

                    // move to the latest entry
                    if (!isZoomed && !isScrolled) {
                        mChart.moveViewToX(mCurrentPositionSet);
                        mChart.notifyDataSetChanged();

                    }
                    mCurrentPositionSet++;
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * A list containing -1 is replayed one reading at a time through addEntry, with a null list,
     * so gaps split sets and values append after what is already shown. Any other list replaces
     * the chart with a single set. Null elements are skipped on both paths.
     */
    public void addListEntry(List<Float> lst_measureValues,String label, String rangeValue, String couplingType, String frequencyMeter, String temperatureUnit, String probType,boolean animatable)  {

        // contains uses Float.equals, so only an element exactly equal to -1.0f selects the replay
        // path.
        if (lst_measureValues != null && !lst_measureValues.isEmpty() && lst_measureValues.contains(Float.valueOf("-1"))) {
            for (int i = 0; i < lst_measureValues.size(); i++) {
                if (lst_measureValues.get(i) != null) {
                    addEntry(lst_measureValues.get(i), null, label, rangeValue, couplingType, frequencyMeter, temperatureUnit, probType,animatable);
                }
            }
        } else if (lst_measureValues != null && !lst_measureValues.isEmpty()) {
            refreshChartView();
            clearChartData();
            // The next single reading continues after the list. For [1.0, null, 3.0], entries go
            // to x 0 and 2, and the next reading gets x 3.
            mCurrentPositionSet = lst_measureValues.size();

            List<Entry> valuesSet = new ArrayList<>();
            for (int i = 0; i < lst_measureValues.size(); i++) {
                if (lst_measureValues.get(i) != null) {
                    valuesSet.add(new Entry(i, (lst_measureValues.get(i))));
                }
                }

            // Set 0 is reused when the chart still holds data; otherwise a fresh set and LineData
            // are built.
            if (mChart.getData() != null &&
                    mChart.getData().getDataSetCount() > 0) {
                ((LineDataSet) mChart.getData().getDataSetByIndex(0)).setValues(valuesSet);
                mChart.getData().notifyDataChanged();
                mChart.notifyDataSetChanged();
            } else {
                // create a dataset and give it a type
                LineDataSet set1 = createSet(valuesSet);

                // create a data object with the datasets
                LineData data = new LineData(set1);

                // set data
                mChart.setData(data);
                mChart.getData().notifyDataChanged();
                mChart.notifyDataSetChanged();
                // Marks set 0 as open, so a following -1 closes it and moves single readings on to
                // set 1.
                mIsNewLineDataSetNeeded = false;
            }
        }
    }

    /**
     * Every set gets the same blue style with value labels hidden.
     */
    public LineDataSet createSet(List<Entry> y_values) {
        LineDataSet set = new LineDataSet(y_values, "Dynamic Data");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(Color.BLUE);
        set.setCircleColor(Color.BLUE);
        set.setLineWidth(1.5f);
        set.setCircleRadius(1.2f);
        set.setHighLightColor(mContext.getResources().getColor(R.color.color_highlight_indicator));
        set.setValueTextColor(Color.BLACK);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Resets the set index and the open-set flag together with the chart; the caller sets the x
     * counter.
     */
    public void clearChartData() {
        mChart.clear();
        mLineDataSetsCount = 0;
        mIsNewLineDataSetNeeded = true;
    }

    /**
     * Clearing both flags lets the next reading scroll the view to the newest point again.
     */
    public void refreshChartView() {
        mChart.resetZoom();
        mChart.resetTracking();
        mChart.fitScreen();
        isZoomed = false;
        isScrolled = false;
    }

    /**
     * Swaps the formatter for a new start time or period; entries already drawn keep their x
     * positions.
     */
    public void updateXAxisLabels(long epochStartTime,int listPeriod) {
        MyAxisTimeValueFormatter formatter = new MyAxisTimeValueFormatter(epochStartTime,listPeriod);
        mChart.getXAxis().setValueFormatter(formatter);
    }
}

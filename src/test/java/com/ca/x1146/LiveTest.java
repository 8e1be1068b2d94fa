/*
 * Tests the live measurement list and the live chart. Each test clears the two static measure
 * lists, connects a meter and opens RealTimeMeasurementActivity. The meter's register 0xA048 is
 * loaded with frames from Phone.frame, and each poll() lets one more frame be read. The tests
 * cover row formatting, pausing the display while recording continues, how the chart grows, breaks
 * and clears its series, and what the chart hands back to the live screen.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ca.x1146.communication.Measure;
import com.ca.x1146.host.Phone;
import com.ca.x1146.meter.MeterStandIn;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Live measurement and live chart. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * Codes passed to Phone.frame. The tests pair VOLT with the "V" unit and TEMP with "°C".
     */
    private static final int DC = 1;
    private static final int VOLT = 0;
    private static final int AMP = 1;
    private static final int TEMP = 8;

    private MeterStandIn meter;
    private ActivityController<RealTimeMeasurementActivity> liveScreen;
    private RealTimeMeasurementActivity live;

    @Before
    public void openLiveScreen() {
        // The lists are static and outlive each activity, so without clearing them one test's
        // readings would leak into the next.
        RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
        RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
        Phone.boot();
        BluetoothDevice device = Phone.device("00:11:22:33:44:01", "C.A529 A", BluetoothDevice.BOND_BONDED);
        meter = Phone.meter();
        Phone.inRange(device, meter);
        MainActivity home = Ui.connect(device).get();
        Ui.click(home, R.id.btn_real_time_measurements);
        liveScreen = Ui.next(home, RealTimeMeasurementActivity.class);
        live = liveScreen.get();
        Phone.idle();
    }

    /** The chart screen, opened from the live screen, which the system then stops. */
    private RealTimeChartActivity openChart() {
        Ui.click(live, R.id.btn_Bfirst);
        // Robolectric does not stop the activity underneath by itself, so the test drives the
        // pause and stop. The chart test later restarts this screen to deliver the result.
        liveScreen.pause().stop();
        RealTimeChartActivity chart = Ui.next(live, RealTimeChartActivity.class).get();
        Phone.idle();
        return chart;
    }

    /**
     * Advances the main looper's clock by one second. The size checks below count one new reading
     * per call.
     */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View row() {
        ListView list = live.findViewById(R.id.lstv_rtm);
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsEachFrameFormatted() {
        // The meter's starting frame shows 123.45 V DC in range 10V with 80% battery in green, no
        // HOLD and the filter icon hidden.
        View row = row();
        assertEquals("123.45", text(row, R.id.txt_measure_value));
        assertEquals("V", text(row, R.id.txt_measure_unit));
        assertEquals("DC", text(row, R.id.txt_coupling));
        assertEquals("10V", text(row, R.id.txt_range));
        assertEquals("80%", text(row, R.id.txt_battery_level));
        assertEquals(live.getColor(android.R.color.holo_green_dark),
                ((TextView) row.findViewById(R.id.txt_battery_level)).getCurrentTextColor());
        assertEquals("", text(row, R.id.txt_hold_status));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img_filter).getVisibility());

        // Setting registers 0x7012 and 0x7000 to 1 with a TEMP frame turns on HOLD and the filter
        // icon. Value 235 with a second argument of 1 reads "0023.5", and a last argument of 15
        // turns the battery text orange.
        meter.putRegisters(0x7012, 1).putRegisters(0x7000, 1)
                .putBytes(0xA048, Phone.frame(235, 1, 0xFF, 0, TEMP, 0x30, 15));
        poll();
        row = row();
        assertEquals("0023.5", text(row, R.id.txt_measure_value));
        assertEquals("\u00b0C", text(row, R.id.txt_measure_unit));
        assertEquals("TC K", text(row, R.id.txt_coupling));
        assertEquals("AUTO", text(row, R.id.txt_range));
        assertEquals("HOLD", text(row, R.id.txt_hold_status));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_filter).getVisibility());
        assertEquals(live.getColor(android.R.color.holo_orange_dark),
                ((TextView) row.findViewById(R.id.txt_battery_level)).getCurrentTextColor());
        // The shown Measure is written to a Parcel and read back. The copy must match in toString
        // and in function with unit.
        Measure shown = (Measure) ((ListView) live.findViewById(R.id.lstv_rtm)).getAdapter().getItem(0);
        Parcel parcel = Parcel.obtain();
        shown.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Measure copy = Measure.CREATOR.createFromParcel(parcel);
        assertEquals(shown.toString(), copy.toString());
        assertEquals(shown.getmFunctionWithUnit(), copy.getmFunctionWithUnit());

        // Values close to 8388607 are shown as text rather than numbers: 8388604 gives "RUN...",
        // and a last argument of 5 turns the battery red.
        meter.putBytes(0xA048, Phone.frame(8388604, 2, 2, DC, VOLT, 0, 5));
        poll();
        assertEquals("RUN...", text(row(), R.id.txt_measure_value));
        assertEquals(live.getColor(android.R.color.holo_red_dark),
                ((TextView) row().findViewById(R.id.txt_battery_level)).getCurrentTextColor());

        meter.putBytes(0xA048, Phone.frame(8388607, 2, 2, DC, VOLT, 0, 5));
        poll();
        assertEquals("-OL.--", text(row(), R.id.txt_measure_value));

        meter.putBytes(0xA048, Phone.frame(-8388607, 2, 2, DC, VOLT, 0, 5));
        poll();
        assertEquals("--OL.--", text(row(), R.id.txt_measure_value));
    }

    @Test
    public void pauseKeepsTheRowWhileValuesStillArriveAndPlayResumes() {
        int before = RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size();
        // Pausing swaps the button to the play icon. Frames are still stored, so two polls grow
        // the list by exactly two while the row keeps the old 123.45.
        Ui.click(live, R.id.btn_BFifth);
        assertEquals(R.drawable.play_blanc, icon(live, R.id.btn_BFifth));

        meter.putBytes(0xA048, Phone.frame(22222, 2, 2, DC, VOLT, 0, 80));
        poll();
        poll();
        assertEquals("123.45", text(row(), R.id.txt_measure_value));
        assertEquals(before + 2, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());

        // Play brings back pause_blanc, and the next poll shows the latest frame, 22222 with two
        // decimals read as 222.22.
        Ui.click(live, R.id.btn_BFifth);
        poll();
        assertEquals(R.drawable.pause_blanc, icon(live, R.id.btn_BFifth));
        assertEquals("222.22", text(row(), R.id.txt_measure_value));
    }

    @Test
    public void chartPlotsEachPollBreaksOnMinusOneClearsAndReturnsItsState() {
        // Built now only so it can be passed to receiveResult at the end, as the request that the
        // result answers.
        Intent toChart = new Intent(live, RealTimeChartActivity.class);
        RealTimeChartActivity chart = openChart();
        LineChart lineChart = chart.findViewById(R.id.chart);
        // The chart starts with one entry per reading already in the live list, and its x axis
        // formats values as clock times.
        int history = RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size();
        assertEquals(history, lineChart.getLineData().getDataSetByIndex(0).getEntryCount());
        assertEquals("22:13:21", lineChart.getXAxis().getValueFormatter().getFormattedValue(1f));

        poll();
        poll();
        LineData data = lineChart.getLineData();
        assertEquals(history + 2, data.getDataSetByIndex(0).getEntryCount());

        // A frame of 8388606 ends the current line. The next good value opens a second data set
        // holding just that one entry.
        meter.putBytes(0xA048, Phone.frame(8388606, 2, 2, DC, VOLT, 0, 80));
        poll();
        meter.putBytes(0xA048, Phone.frame(12000, 2, 2, DC, VOLT, 0, 80));
        poll();
        assertEquals(2, lineChart.getLineData().getDataSetCount());
        assertEquals(1, lineChart.getLineData().getDataSetByIndex(1).getEntryCount());

        // btn_Bsecond clears the chart to no data at all, and the next poll starts a fresh first
        // set with one entry.
        Ui.click(chart, R.id.btn_Bsecond);
        assertNull(lineChart.getLineData());
        poll();
        assertEquals(1, lineChart.getLineData().getDataSetByIndex(0).getEntryCount());

        Ui.click(chart, R.id.btn_BFifth);
        assertEquals(R.drawable.play_blanc, icon(chart, R.id.btn_BFifth));
        poll();
        assertEquals(1, lineChart.getLineData().getDataSetByIndex(0).getEntryCount());

        // Back finishes the chart with a result that carries the paused flag and the current
        // function type "V".
        chart.onBackPressed();
        assertTrue(chart.isFinishing());
        Intent result = shadowOf(chart).getResultIntent();
        assertTrue(result.getBooleanExtra("isRTPaused", false));
        assertEquals("V", result.getStringExtra("currentFunctionType"));
        // The live screen is restarted before the result arrives and resumed after it, the order
        // in which Android delivers results. It then shows the play icon, taking over the chart's
        // pause.
        liveScreen.restart().start();
        shadowOf(live).receiveResult(toChart, Activity.RESULT_OK, result);
        liveScreen.resume();
        Phone.idle();
        assertEquals(R.drawable.play_blanc, icon(live, R.id.btn_BFifth));
    }

    @Test
    public void aChangeOfFunctionStartsANewSeriesOnBothScreens() {
        // An ampere frame replaces the earlier volt readings in the list, leaving one.
        poll();
        assertTrue(RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size() > 1);
        meter.putBytes(0xA048, Phone.frame(500, 3, 3, DC, AMP, 0, 80));
        poll();
        assertEquals(1, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());

        RealTimeChartActivity chart = openChart();
        poll();
        LineChart lineChart = chart.findViewById(R.id.chart);
        assertEquals(3, lineChart.getLineData().getDataSetByIndex(0).getEntryCount());

        // Switching back to volts restarts the series on both screens. The chart has one entry at
        // x 0 with the volt axis label, and the static live list holds one again even though the
        // live screen is stopped.
        meter.putBytes(0xA048, Phone.frame(12345, 2, 2, DC, VOLT, 0, 80));
        poll();
        assertEquals(1, lineChart.getLineData().getDataSetByIndex(0).getEntryCount());
        assertEquals(0f, lineChart.getLineData().getDataSetByIndex(0).getEntryForIndex(0).getX(), 0f);
        assertEquals(live.getString(R.string.volt) + "(V)",
                ((TextView) chart.findViewById(R.id.yAxisTxt)).getText().toString());
        assertEquals(1, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());
    }
}

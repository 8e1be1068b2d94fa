/*
 * Shows live measurements from the connected devices as charts and keeps polling the communication
 * service for new values. A Handler loop, mStatusChecker, asks for a measure every mRefreshDelay
 * ms, and each reply arrives in mCallback.measureReceived. That method decodes the raw value,
 * appends it to the shared lists kept in RealTimeMeasurementActivity, and plots it on the first
 * chart. Pausing only stops new values reaching the chart and its list. Polling goes on, so on
 * resume the chart is rebuilt from the full list. The pause state and measurement settings arrive
 * through the launching Intent and go back to the caller in closeActivity.
 */
package com.ca.x1146;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.communication.Measure;
import com.ca.x1146.utils.Constants;
import com.ca.x1146.views.ChartLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealTimeChartActivity extends GeneralActivity {


    /**
     * Polling period in milliseconds, set in onCreate from a preference given in seconds.
     */
    private int mRefreshDelay = 0;
    /**
     * Live pause state of the chart. While true, measures still go into the full list but not into
     * the paused list or the chart.
     */
    private boolean mIsPaused = false;
    /**
     * Pause state passed in by the launching Intent. It is read only once, when the service first
     * connects, to choose between starting live or showing the frozen list.
     */
    private boolean mIsTextPaused = false;
    /**
     * Last seen measurement settings. A change in any of them wipes the shared value lists,
     * because earlier values no longer belong to the same scale.
     */
    private String mCurrentFunctionType = "";
    private String mCurrentRangeValue = "";
    private String mCurrentCouplingType = "";
    private String mCurrentFrequencyMeter = "";
    private String mCurrentTemperatureUnit = "";
    private String mCurrentProbType = "";
    private String mCurrentFunctionMultipleUnit = "";

    private ArrayList<ChartLayout> mChartsList;
    private Handler mHandler;
    private List<Device> mConnectedDeviceList;
    DateFormat mDateFormat;

    /**
     * Self-rescheduling poll. The finally block re-posts even after a RemoteException, so the loop
     * runs until removeCallbacks is called. Any path that posts it again must remove it first, or
     * two loops would poll at once.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Call the scheduled task every "period"
                remoteICommunicationService.getdeviceMeasure();
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                //IMPORTANT: handler is registered to the UI thread
                mHandler.postDelayed(mStatusChecker, mRefreshDelay);
            }
        }
    };
    /**
     * Receives service notifications and measures for this screen. It writes into static lists
     * that RealTimeMeasurementActivity also uses.
     */
    private InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(RealTimeChartActivity.this) {

        @Override
        public void notificationConnectionLost(BluetoothDevice detachedDevice) {
            Log.i(GeneralActivity.TAG, ">>> notificationConnectionLost");

            // Stops the poll and marks the connection lost in shared static state, so a later
            // service connection does not restart polling. The play icon gets a null listener, so
            // the user cannot resume.
            RealTimeChartActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    RealTimeChartActivity.this.stopRepeatingTask();
                    mHandler.removeCallbacks(mStatusChecker);

                    RealTimeMeasurementActivity.isConnectionLost = true;
                    generic_connectionLost(detachedDevice, true);
                    Gen_SetBottombarFifthIcon(R.drawable.play_blanc, null);
                }
            });


        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(GeneralActivity.TAG, ">>> notificationBluetoothTurnedOFF");

            // Stops polling and removes the play/pause listener before showing the Bluetooth-off
            // message.
            RealTimeChartActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    RealTimeChartActivity.this.stopRepeatingTask();
                    mHandler.removeCallbacks(mStatusChecker);
                    Gen_SetBottombarFifthListener(null);
                    Show_BluetoothTurnedOFF();
                }
            });


        }

        @Override
        public void deviceDateReceived(final String firstDateToDisplay) throws RemoteException {
            super.deviceDateReceived(firstDateToDisplay);
            // Stored in shared static state because initLayoutsForMeasures parses it when it
            // builds the charts.
            RealTimeMeasurementActivity.firstDateToDisplay = firstDateToDisplay;

            try {
                // The date must match mDateFormat, "dd/MM/yy HH:mm:ss". Its epoch milliseconds,
                // together with the refresh delay, set the first chart's time axis. A string that
                // does not parse is only logged.
                mChartsList.get(0).updateXAxisLabels(mDateFormat.parse(RealTimeMeasurementActivity.firstDateToDisplay).getTime(), mRefreshDelay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void measureReceived(Measure mMeasure) throws RemoteException {
            super.measureReceived(mMeasure);

            // A change in function, range, frequency meter, temperature unit or probe type asks
            // the device for a new start date, so the time axis restarts. A change in coupling
            // alone does not.
            if (!mCurrentFunctionType.equals(mMeasure.getFunctionType()) ||
                    !mCurrentRangeValue.equals(mMeasure.getRangeValue()) ||
                    !mCurrentFrequencyMeter.equals(mMeasure.getFrequencyMeter()) ||
                    !mCurrentTemperatureUnit.equals(mMeasure.getTemperatureUnit()) ||
                    !mCurrentProbType.equals(mMeasure.getProbeType())) {
                remoteICommunicationService.getdeviceDate();
            }

            if (!mCurrentFunctionType.equals(mMeasure.getFunctionType())) {
                mCurrentFunctionType = mMeasure.getFunctionType();

                // The full list is always cleared. The paused copy is cleared only while live, so
                // a frozen chart keeps its data until resume rebuilds it.
                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }
            if (!mCurrentRangeValue.equals(mMeasure.getRangeValue())) {
                mCurrentRangeValue = mMeasure.getRangeValue();

                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }

            if (!mCurrentFrequencyMeter.equals(mMeasure.getFrequencyMeter())) {
                mCurrentFrequencyMeter = mMeasure.getFrequencyMeter();

                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }

            if (!mCurrentTemperatureUnit.equals(mMeasure.getTemperatureUnit())) {
                mCurrentTemperatureUnit = mMeasure.getTemperatureUnit();

                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }

            if (!mCurrentProbType.equals(mMeasure.getProbeType())) {
                mCurrentProbType = mMeasure.getProbeType();

                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }

            // Coupling changes clear the lists like the other settings but do not request a new
            // device date.
            if (!mCurrentCouplingType.equals(mMeasure.getCouplingType())) {
                mCurrentCouplingType = mMeasure.getCouplingType();

                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                if (!mIsPaused) {
                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                }
            }
            mCurrentFunctionMultipleUnit = mMeasure.getmFunctionWithUnit();
            // Stays -1 for raw values outside the accepted range other than 8388604.
            float mMeasureValue = -1;
            // Raw values in [-8388593, 8388592] are scaled by the digit count. For example, raw
            // 12345 with 2 digits gives 12345 / 10^2 = 123.45.
            if (mMeasure.getValue() <= 8388592 && mMeasure.getValue() >= -8388593) {
                mMeasureValue = (float) (mMeasure.getValue() / (Math.pow(10, mMeasure.getDigitsNumber())));
            } else if (mMeasure.getValue() == 8388604) {
                // Reuse the last positive value, or 0 if there is none
                mMeasureValue = 0;
                // Walks the full list from newest to oldest and stops at the first value above 0.
                // If none is found, the value is 0. For example, a list [3.2, 0, -1] gives 3.2.
                for (int i = 0; i <= RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size() - 1; i++) {
                    mMeasureValue = RealTimeMeasurementActivity.mReceivedMeasuresValuesList.get(RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size() - 1 - i);
                    if (mMeasureValue > 0) {
                        break;
                    } else {
                        mMeasureValue = 0;
                    }
                }
            }

            // The full list grows on every measure, even while paused, so resuming can replay
            // everything.
            RealTimeMeasurementActivity.mReceivedMeasuresValuesList.add(mMeasureValue);

            if (!mIsPaused) {

                RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.add(mMeasureValue);
                // Only the first chart receives live entries, whatever the number of connected
                // devices.
                mChartsList.get(0).addEntry(mMeasureValue, null, mMeasure.getmFunctionWithUnit(), mMeasure.getRangeValue(), mMeasure.getCouplingType(), mMeasure.getFrequencyMeter(), mMeasure.getTemperatureUnit(), mMeasure.getProbeType(), mIsPaused);
            }


        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gen_SetMainLayout(R.layout.activity_real_time_chart);
        Gen_SetActionbarFirstIcon();
        Gen_SetActionbarTitle(getString(R.string.live_measurements_title), null);

        Gen_SetBottombar(BOTTOMBAR_NORMAL);
        Gen_SetBottombarFirstIcon(R.drawable.details_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the chart screen and returns the current state to the caller.
                closeActivity();
            }
        });
        Gen_SetBottombarSecondIcon(R.drawable.delete_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the full list and the charts. The paused copy is left as it is.
                RealTimeMeasurementActivity.mReceivedMeasuresValuesList.clear();
                clearChartsData();
            }
        });
        Gen_SetBottombarThirdIcon(R.drawable.refresh_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               RealTimeChartActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        refreshChartsViews();
                    }
                });

            }
        });

        Gen_SetBottombarFifthIcon(R.drawable.play_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a one-time hint on the first play press. The dialog's reminder option can
                // turn off the PLAY_REMINDER_KEY preference.
                if (mPrefs_CA_X1146.getBoolean(PLAY_REMINDER_KEY, true)) {
                    mDialogFragment = Gen_ShowMessageDialog(R.string.info_title, getString(R.string.first_play_click), R.drawable.info_blanc, true);
                    if (mDialogFragment != null) {
                        mDialogFragment.setReminder(PLAY_REMINDER_KEY);
                        mDialogFragment.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogFragment.dismiss();
                            }
                        });
                        mDialogFragment.show(getSupportFragmentManager(), TAG);
                    }
                }
                // Resume: rebuild the paused copy from the full list, then remove any pending poll
                // before starting, because the poll loop is already running while paused.
                if (mIsPaused) {
                    clearChartsData();

                    RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.clear();
                    for (float mElement : RealTimeMeasurementActivity.mReceivedMeasuresValuesList) {
                        RealTimeMeasurementActivity.mReceivedMeasuresValuesListP.add(mElement);
                    }
                    mHandler.removeCallbacks(mStatusChecker);
                    startRepeatingTask();
                } else {

                    // Pause only flips the flag and the icon. The poll loop keeps running, so
                    // values keep filling the full list.
                    stopRepeatingTask();
                }
            }
        });


        // The string extras replace the empty-string defaults of the fields. An absent extra
        // leaves the field null.
        mIsTextPaused = getIntent().getBooleanExtra(Constants.INTENT_IS_RT_PAUSE, false);
        mCurrentFunctionType = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_FUNCTION_TYPE);
        mCurrentRangeValue = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_RANGE_VALUE);
        mCurrentCouplingType = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_COUPLING_TYPE);
        mCurrentFrequencyMeter = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_FREQUENCY_METER);
        mCurrentTemperatureUnit = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_TEMPERATURE_UNIT);
        mCurrentProbType = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_PROB_TYPE);
        mCurrentFunctionMultipleUnit = getIntent().getStringExtra(Constants.INTENT_CURRENT_RT_FUNCTION_WITH_MULTIPLE_UNIT);
        Gen_SetSnapshotIcon(this, null, false, R.id.scrollview_chart, true);

        // Created on the UI thread, so the poll and all chart updates run there.
        mHandler = new Handler();
        this.mChartsList = new ArrayList<ChartLayout>();
        mDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
        // The preference is a string number of seconds, default "1". For example, "0.5" gives 0.5
        // * 1000 = 500 ms.
        mRefreshDelay = (int) (Float.parseFloat(mPrefs_CA_X1146.getString(PERIODE_DE_RAFRAICHISSEMENT, "1")) * 1000);

    }

    @Override
    public void onCommunicationServiceConnected() {
        // Runs only on the first connection, so reconnecting does not build the charts twice or
        // start a second poll loop. Any exception, including a date that does not parse, is only
        // logged.
        if (Gen_IsFirstTime()) {
            try {
                mConnectedDeviceList = remoteICommunicationService.getAllConnectedDevices();
                initLayoutsForMeasures();
                if (!mIsTextPaused) {
                    mHandler.removeCallbacks(mStatusChecker);
                    startRepeatingTask();
                } else {
                    // Starting frozen: plot the saved paused list, yet still post the poll so new
                    // measures keep filling the full list.
                    mIsPaused = true;
                    mChartsList.get(0).addEntry(0, RealTimeMeasurementActivity.mReceivedMeasuresValuesListP, mCurrentFunctionMultipleUnit, mCurrentRangeValue, mCurrentCouplingType, mCurrentFrequencyMeter, mCurrentTemperatureUnit, mCurrentProbType, mIsPaused);

                    mHandler.post(mStatusChecker);
                }
                // A connection already marked lost stops the poll just started and leaves the play
                // button without a listener.
                if (RealTimeMeasurementActivity.isConnectionLost) {
                    stopRepeatingTask();
                    mHandler.removeCallbacks(mStatusChecker);
                    Gen_SetBottombarFifthIcon(R.drawable.play_blanc, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearChartsData() {

        for (ChartLayout chartLayout : mChartsList
        ) {
            chartLayout.clearChartData();
        }
    }

private void refreshChartsViews() {

        for (ChartLayout chartLayout : mChartsList
        ) {
            chartLayout.refreshChartView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        return this.mCallback;
    }

    private void startRepeatingTask() {

        // Replays the whole full list onto the first chart before live entries resume. mIsPaused
        // is still true at this call and is cleared just after.
        mChartsList.get(0).addEntry(0, RealTimeMeasurementActivity.mReceivedMeasuresValuesList, mCurrentFunctionMultipleUnit, mCurrentRangeValue, mCurrentCouplingType, mCurrentFrequencyMeter, mCurrentTemperatureUnit, mCurrentProbType, mIsPaused);

        mHandler.post(mStatusChecker);

        mIsPaused = false;
        Gen_ChangeBottombarFifthIcon(R.drawable.pause_blanc);
    }

    private void stopRepeatingTask() {
        // Does not remove the poll callback. Callers that need polling to end call
        // mHandler.removeCallbacks as well.
        mIsPaused = true;
        Gen_ChangeBottombarFifthIcon(R.drawable.play_blanc);
    }


    /**
     * Init Linear Layouts of measurement and chart and fill them with information
     */
    private void initLayoutsForMeasures() throws ParseException {
        // One chart per connected device. Each parses the shared first date, so a missing or badly
        // formed date throws ParseException to the caller.
        mChartsList.clear();

        for (int i = 0; i < mConnectedDeviceList.size(); i++) {
            ChartLayout mChartLayout = new ChartLayout(mContext);
            mChartLayout.setDeviceName(mConnectedDeviceList.get(i), mDateFormat.parse(RealTimeMeasurementActivity.firstDateToDisplay).getTime(), mRefreshDelay);
            mChartsList.add(mChartLayout);
        }
        ScrollView mScrollView = new ScrollView(mContext);
        // The id is used by the snapshot icon and the permission retry to find the view to
        // capture.
        mScrollView.setId(R.id.scrollview_chart);
        mScrollView.setVisibility(View.VISIBLE);

        // A single chart fills the scroll view. Several charts are stacked in a vertical
        // LinearLayout, each 600 px high, so the view scrolls.
        boolean fillViewPort = (mChartsList.size() == 1);
        mScrollView.setFillViewport(fillViewPort);
        if (!fillViewPort) {

            LinearLayout mScrollLinLayout = new LinearLayout(mContext);
            mScrollLinLayout.setOrientation(LinearLayout.VERTICAL);

            mScrollLinLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            for (int i = 0; i < mChartsList.size(); i++) {

                mScrollLinLayout.addView(mChartsList.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600));

            }
            mScrollView.addView(mScrollLinLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else
            mScrollView.addView(mChartsList.get(0), new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout mMainLayout = findViewById(R.id.layoutMain);
        mMainLayout.addView(mScrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            // The storage permission request retries the screenshot once permission is granted.
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the screenshot of the chart scroll view once storage permission is
                    // granted. Otherwise a toast reports the denial.
                    takeScreenshotClick(null, false, R.id.scrollview_chart, true);

                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    @Override
    public void onBackPressed() {

        closeActivity();

    }

    private void closeActivity() {
        // Removes the poll before finishing so it does not run against a finished activity. The
        // current pause state and settings are returned with RESULT_OK, so the caller can restore
        // them.
        mHandler.removeCallbacks(mStatusChecker);
        Intent mIntent = new Intent();
        mIntent.putExtra(Constants.INTENT_IS_RT_PAUSE, mIsPaused);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_FUNCTION_TYPE, mCurrentFunctionType);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_RANGE_VALUE, mCurrentRangeValue);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_COUPLING_TYPE, mCurrentCouplingType);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_FREQUENCY_METER, mCurrentFrequencyMeter);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_TEMPERATURE_UNIT, mCurrentTemperatureUnit);
        mIntent.putExtra(Constants.INTENT_CURRENT_RT_PROB_TYPE, mCurrentProbType);
        this.setResult(Activity.RESULT_OK, mIntent);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Sets the pause flag and removes the poll so no queued run fires after destruction.
        stopRepeatingTask();
        mHandler.removeCallbacks(mStatusChecker);
        if (isHomeBtnClicked) {
            mHandler.removeCallbacks(mStatusChecker);
        }

        super.onDestroy();
    }


}

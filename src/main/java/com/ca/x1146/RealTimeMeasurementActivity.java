/*
 * Shows live readings from a connected instrument in a one-row list and keeps histories of their
 * decoded values. A Handler asks the communication service for a measure once per refresh period.
 * Each reply arrives in measureReceived, which decodes the raw value, empties the histories when a
 * setting of the reading changes, and updates the row unless paused. Pausing only sets a flag, so
 * polling keeps feeding the full history while the shown copy and the row stay frozen. The chart
 * screen gets the current settings and hands back its pause state and settings. Connection loss or
 * Bluetooth shutdown stops the display and removes the pause button's listener.
 */
package com.ca.x1146;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ca.x1146.adapters.RealTimeMeasurementAdapter;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.communication.Measure;
import com.ca.x1146.utils.Constants;

import java.util.ArrayList;

public class RealTimeMeasurementActivity extends GeneralActivity {

    //Attributes
    private final String TAG = RealTimeMeasurementActivity.class.getSimpleName();
    private HandlerThread mHandlerThread = null;
    private String mFunctionType = "";
    private String mRangeValue = "";
    private String mCouplingType = "";
    private String mFrequencyMeter = "";
    private String mTemperatureUnit = "";
    private String mProbType = "";
    private String mFunctionWithMultipleUnit = "";
    /**
     * Device date from the date reply; static, so it outlives this instance and onDestroy does not
     * reset it.
     */
    public static String firstDateToDisplay;
    /**
     * Every decoded value since the last settings change, added even while paused; static, and
     * emptied in onDestroy.
     */
    public static ArrayList<Float> mReceivedMeasuresValuesList = new ArrayList<>();
    /**
     * Copy fed only while not paused; on resume it is rebuilt from the full list, so the values
     * taken during the pause are filled in.
     */
    public static ArrayList<Float> mReceivedMeasuresValuesListP = new ArrayList<>();
    /**
     * True while the row and the shown copy are frozen; measureReceived reads it on every reply.
     */
    private boolean mIsPaused = false;
    /**
     * Polling period in milliseconds, derived from a preference given in seconds.
     */
    private int mRefreshDelay;
    private ListView mListViewRTMs;
    private RealTimeMeasurementAdapter mMeasuresListAdapter;
    private ArrayList<Measure> mMeasuresList;
    private Handler mHandler;
    private Runnable mPeriodicTask;
    /**
     * Request code that onActivityResult matches to recognise the chart screen's answer.
     */
    private int IS_CHART_PAUSED_CODE = 101;
    /**
     * Set by the connection-lost callback and checked in onResume; because it is static, each new
     * instance must clear it.
     */
    public static boolean isConnectionLost = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears a flag that an earlier instance may have left set.
        isConnectionLost = false;
        Gen_SetMainLayout(R.layout.activity_real_time_measurement);
        Gen_SetActionbarFirstIcon();
        Gen_SetActionbarTitle(getString(R.string.live_measurements_title), null);
        Gen_SetBottombar(BOTTOMBAR_NORMAL);
        Gen_SetBottombarFirstIcon(R.drawable.graph_blanc,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current pause state and settings so the chart starts in the
                        // same state as this screen.
                        Intent realTimeIntent = new Intent(mContext, RealTimeChartActivity.class);
                        realTimeIntent.putExtra(Constants.INTENT_IS_RT_PAUSE, mIsPaused);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_FUNCTION_TYPE, mFunctionType);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_RANGE_VALUE, mRangeValue);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_COUPLING_TYPE, mCouplingType);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_FREQUENCY_METER, mFrequencyMeter);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_TEMPERATURE_UNIT, mTemperatureUnit);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_PROB_TYPE, mProbType);
                        realTimeIntent.putExtra(Constants.INTENT_CURRENT_RT_FUNCTION_WITH_MULTIPLE_UNIT, mFunctionWithMultipleUnit);
                        startActivityForResult(realTimeIntent, IS_CHART_PAUSED_CODE);
                        // Polling stops while the chart is open; onActivityResult posts the task
                        // again.
                        mHandler.removeCallbacks(mPeriodicTask);
                    }
                });
        Gen_SetBottombarFifthIcon(R.drawable.pause_blanc,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The information dialog is shown on every click while this preference
                        // stays true.
                        if (mPrefs_CA_X1146.getBoolean(RealTimeMeasurementActivity.PLAY_REMINDER_KEY, true)) {
                            mDialogFragment = Gen_ShowMessageDialog(R.string.info_title,
                                    getString(R.string.first_play_click),
                                    R.drawable.info_blanc,
                                    true);

                            if (mDialogFragment != null) {
                                mDialogFragment.setReminder(RealTimeMeasurementActivity.PLAY_REMINDER_KEY);
                                mDialogFragment.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialogFragment.dismiss();

                                    }
                                });
                                mDialogFragment.show(getSupportFragmentManager(), TAG);
                            }
                        }
                        // Resuming: the shown copy is replaced by the full history, which kept
                        // growing during the pause, before polling restarts.
                        if (mIsPaused) {
                            mReceivedMeasuresValuesListP.clear();
                            for (float oldValue : mReceivedMeasuresValuesList) {
                                mReceivedMeasuresValuesListP.add(oldValue);
                            }

                            // Removing before posting keeps a single self-reposting chain; a
                            // second chain would double the request rate.
                            mHandler.removeCallbacks(mPeriodicTask);
                            startRealTimeMeasure();
                        } else {
                            stopRealTimeMeasure();
                        }
                    }
                });
        mMeasuresList = new ArrayList<>();
        mMeasuresListAdapter = new RealTimeMeasurementAdapter(this, 0, mMeasuresList);
        // The preference holds seconds as text: "0.5" gives 500 ms and the default "1" gives 1000
        // ms; non-numeric text makes parseFloat throw here.
        mRefreshDelay = (int) (Float.parseFloat(mPrefs_CA_X1146.getString(PERIODE_DE_RAFRAICHISSEMENT, "1")) * 1000);
        mListViewRTMs = findViewById(R.id.lstv_rtm);
        mListViewRTMs.setAdapter(mMeasuresListAdapter);
        Gen_SetSnapshotIcon(this, mListViewRTMs, true, R.id.lstv_rtm, false);

        // Created on the UI thread, so the periodic task runs there.
        mHandler = new Handler();
        mPeriodicTask = new Runnable() {
            @Override
            public void run() {
                try {
                    remoteICommunicationService.getdeviceMeasure();
                    // The task reposts itself only after a successful request; if the call throws,
                    // the chain ends and polling stays off until something posts the task again.
                    mHandler.postDelayed(this, mRefreshDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onCommunicationServiceConnected() {
        // Date and first measure are requested only when Gen_IsFirstTime reports true.
        if (Gen_IsFirstTime()) {

            try {
                remoteICommunicationService.getdeviceDate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                remoteICommunicationService.getdeviceMeasure();
                // Inside the same try as the request, so a failure there leaves polling off.
                startRealTimeMeasure();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the connection-lost shutdown for an activity that was in the background when the
        // callback ran.
        if (isConnectionLost) {
            mHandler.removeCallbacks(mPeriodicTask);
            stopRealTimeMeasure();
            Gen_SetBottombarFifthListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting task so it does not keep calling the service after the activity
        // is gone.
        mHandler.removeCallbacks(mPeriodicTask);
        // The histories are static, so they are emptied here to keep the next instance from
        // starting with old values.
        mReceivedMeasuresValuesList.clear();
        mReceivedMeasuresValuesListP.clear();
        stopRealTimeMeasure();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IS_CHART_PAUSED_CODE && resultCode == Activity.RESULT_OK) {
            if (data.getBooleanExtra(Constants.INTENT_IS_RT_PAUSE, false)) {

                stopRealTimeMeasure();
                // The chart was paused: the flag is set but polling restarts, so the full history
                // keeps growing while the row stays frozen.
                mHandler.post(mPeriodicTask);
            } else {
                // Remove first so the restart does not add a second polling chain.
                mHandler.removeCallbacks(mPeriodicTask);
                startRealTimeMeasure();
            }

            // mFunctionWithMultipleUnit is not taken back; the next unpaused measure refreshes it.
            mFunctionType = data.getStringExtra(Constants.INTENT_CURRENT_RT_FUNCTION_TYPE);
            mRangeValue = data.getStringExtra(Constants.INTENT_CURRENT_RT_RANGE_VALUE);
            mCouplingType = data.getStringExtra(Constants.INTENT_CURRENT_RT_COUPLING_TYPE);
            mFrequencyMeter = data.getStringExtra(Constants.INTENT_CURRENT_RT_FREQUENCY_METER);
            mTemperatureUnit = data.getStringExtra(Constants.INTENT_CURRENT_RT_TEMPERATURE_UNIT);
            mProbType = data.getStringExtra(Constants.INTENT_CURRENT_RT_PROB_TYPE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");
        // The storage permission request is answered by retrying the screenshot of the list when the
        // permission is granted.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeScreenshotClick(mListViewRTMs, true, R.id.lstv_rtm, false);
            else
                Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        // Returns the callback that receives this screen's measures, dates and connection events.
        return this.mCallback;
    }

    private final InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {

        @Override
        public void notificationConnectionLost(BluetoothDevice device) {
            Log.i(TAG, ">>> notificationConnectionLost");
            // Runs on the UI thread because it changes the bottom bar and the handler queue.
            RealTimeMeasurementActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Setting the static flag lets onResume repeat this shutdown if the activity
                    // returns to the foreground.
                    isConnectionLost = true;
                    stopRealTimeMeasure();
                    mHandler.removeCallbacks(mPeriodicTask);
                    // With the pause button's listener removed, the user cannot restart polling on
                    // a lost connection.
                    Gen_SetBottombarFifthListener(null);
                    generic_connectionLost(device, true);
                }

            });
        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(TAG, ">>> notificationBluetoothTurnedOFF");
            RealTimeMeasurementActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    stopRealTimeMeasure();
                    mHandler.removeCallbacks(mPeriodicTask);
                    Gen_SetBottombarFifthListener(null);
                    Show_BluetoothTurnedOFF();
                }

            });
        }


        @Override
        public void deviceDateReceived(String deviceDate) throws RemoteException {
            super.deviceDateReceived(deviceDate);
            // Stored in the static field, where it stays readable after this callback returns.
            firstDateToDisplay = deviceDate;
        }

        @Override
        public void measureReceived(Measure measure) throws RemoteException {
            super.measureReceived(measure);

            // Each of the six settings is compared in turn; a change empties the full history so
            // values taken under different settings are not mixed, and empties the shown copy
            // unless paused. The fields start as empty strings, so the first measure with
            // non-empty settings resets both.
            if (!mFunctionType.equals(measure.getFunctionType())) {
                mReceivedMeasuresValuesList.clear();
                mFunctionType = measure.getFunctionType();
                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            if (!mRangeValue.equals(measure.getRangeValue())) {
                mReceivedMeasuresValuesList.clear();
                mRangeValue = measure.getRangeValue();
                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            if (!mCouplingType.equals(measure.getCouplingType())) {
                mReceivedMeasuresValuesList.clear();
                mCouplingType = measure.getCouplingType();
                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            if (!mFrequencyMeter.equals(measure.getFrequencyMeter())) {
                mReceivedMeasuresValuesList.clear();
                mFrequencyMeter = measure.getFrequencyMeter();
                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            if (!mTemperatureUnit.equals(measure.getTemperatureUnit())) {
                mReceivedMeasuresValuesList.clear();
                mTemperatureUnit = measure.getTemperatureUnit();
                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            if (!mProbType.equals(measure.getProbeType())) {
                mReceivedMeasuresValuesList.clear();
                mProbType = measure.getProbeType();

                if (!mIsPaused)
                    mReceivedMeasuresValuesListP.clear();
            }

            // The unit text is frozen with the row while paused.
            if (!mIsPaused)
                mFunctionWithMultipleUnit = measure.getmFunctionWithUnit();

            float tmpValue = -1;

            // Raw values inside this range are scaled by the digit count: raw 12345 with 3 digits
            // gives 12345 / 10^3 = 12.345.
            if (measure.getValue() <= 8388592 && measure.getValue() >= -8388593)
                tmpValue = (float) (measure.getValue() / Math.pow(10, measure.getDigitsNumber()));
            else if (measure.getValue() == 8388604) {
                // Reuse the most recent positive value, or 0 if there is none
                int lastIndex = mReceivedMeasuresValuesList.size() - 1;
                // Walks the history newest first: for [3.2, -1.0, 0.0], index 2 and then index 1
                // are not positive, so 3.2 is used; with an empty history lastIndex is -1, the
                // loop never runs and 0 stays.
                tmpValue = 0;
                for (int i = 0; i <= lastIndex; i++) {
                    if (mReceivedMeasuresValuesList.get(lastIndex - i) > 0) {
                        tmpValue = mReceivedMeasuresValuesList.get(lastIndex - i);
                        break;
                    }
                }
            } else
                tmpValue = -1;

            // Every result, including -1 for any raw value outside both cases, enters the full
            // history.
            mReceivedMeasuresValuesList.add(tmpValue);
            if (!mIsPaused) {
                mReceivedMeasuresValuesListP.add(tmpValue);
                // The display list always holds just the newest measure, so the list view shows
                // one row.
                mMeasuresList.clear();
                mMeasuresList.add(measure);
                mMeasuresListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Posts the task without removing pending ones, so callers that may already be polling remove
     * it first.
     */
    private void startRealTimeMeasure() {
        mHandler.post(mPeriodicTask);
        mIsPaused = false;
        Gen_ChangeBottombarFifthIcon(R.drawable.pause_blanc);
    }

    /**
     * Leaves the polling task queued and changes only the flag and the icon; callers that must
     * stop requests also remove the callback.
     */
    private void stopRealTimeMeasure() {
        mIsPaused = true;
        Gen_ChangeBottombarFifthIcon(R.drawable.play_blanc);
    }


}

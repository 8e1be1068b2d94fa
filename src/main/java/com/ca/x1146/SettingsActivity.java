/*
 * Configures two settings: the measurement refresh period and the reactivation of help reminders.
 * A tap on the period row opens a list dialog built from two parallel string arrays, stores the
 * chosen value string under PERIODE_DE_RAFRAICHISSEMENT and shows the chosen label. A tap on the
 * reminder row asks for confirmation and then sets four reminder flags back to true. Bluetooth
 * notifications are posted to the UI thread.
 */
package com.ca.x1146;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.utils.GoogleAnalyticsUtils;
import com.ca.x1146.views.CustomDialogClass;

public class SettingsActivity extends GeneralActivity implements View.OnClickListener {

    LinearLayout btnRaffraichissement, popupreminder;
    String TAG = getClass().getSimpleName();
    TextView txtPeriode;
    /**
     * choiceList holds the labels shown in the dialog and values holds the stored strings; one
     * position indexes both, so they must match in length and order.
     */
    String[] choiceList;
    String[] values;
    public CustomDialogClass customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gen_SetMainLayout(R.layout.activity_settings);
        Gen_SetActionbarFirstIcon();
        Gen_SetActionbarTitle(getString(R.string.instrument_configuration), null);

        // The shared editor must exist before any click, since both handlers write through it.
        edit_Prefs_CA_X1146 = mPrefs_CA_X1146.edit();

        choiceList = getResources().getStringArray(R.array.periodes_choices);
        values = getResources().getStringArray(R.array.periodes_values);
        txtPeriode = (TextView) findViewById(R.id.txt_periode);

        // The stored value defaults to "1" until a period is chosen; the raw value, not its label,
        // is formatted into the sentence.
        String s = String.format(getString(R.string.prec_acquisition_period_sd), mPrefs_CA_X1146.getString(PERIODE_DE_RAFRAICHISSEMENT, "1"));
        txtPeriode.setText(s);

        btnRaffraichissement = (LinearLayout) findViewById(R.id.btn_raffraichissement);
        btnRaffraichissement.setOnClickListener(this);
        popupreminder = (LinearLayout) findViewById(R.id.popupreminder);
        popupreminder.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_raffraichissement: {
                Log.d(TAG, "onClick : Periode de rafraichissement");
                customDialog = new CustomDialogClass(mContext);
                customDialog.setCancelable(true);
                customDialog.setTitle(R.string.select_period);
                // Before any pick the label holds the formatted sentence, which equals no entry,
                // so row 0 is checked; after a pick the label is choiceList[position] and that row
                // is checked.
                customDialog.setListView(choiceList,
                        getcheckedPositionFromChoiceList(txtPeriode.getText().toString()),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                GoogleAnalyticsUtils analyticsUtils = new GoogleAnalyticsUtils();
                                analyticsUtils.addEventToAnalytics(SettingsActivity.this, "Refresh_period", "Select_measurement_refresh_period");
                                String val = values[position];
                                edit_Prefs_CA_X1146.putString(PERIODE_DE_RAFRAICHISSEMENT, val);
                                // commit writes synchronously, so the new period is stored before
                                // the label changes and the dialog closes.
                                edit_Prefs_CA_X1146.commit();
                                txtPeriode.setText(choiceList[position]);
                                customDialog.dismiss();
                            }
                        });

                // This button carries the cancel text and only closes the dialog.
                customDialog.setButtonOk(getString(R.string.btn_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });
                customDialog.show();
            }
            break;

            case R.id.popupreminder: {

                Log.d(TAG, "onClick : Reactivation");
                customDialog = new CustomDialogClass(mContext);

                customDialog.setMessage(getString(R.string.information_reactivation_aide));
                customDialog.setCancelable(true);
                customDialog.setTitle(mContext.getResources().getString(R.string.info_title));
                customDialog.setIcon(R.drawable.info_blanc);

                customDialog.setButtonYes(getString(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                        // Each flag is written with its own apply; all four end up true whatever
                        // they held before.
                        mPrefs_CA_X1146.edit().putBoolean(SCREENSHOT_REMINDER_KEY, true).apply();
                        mPrefs_CA_X1146.edit().putBoolean(DELETE_REMINDER_KEY, true).apply();
                        mPrefs_CA_X1146.edit().putBoolean(PLAY_REMINDER_KEY, true).apply();
                        edit_Prefs_CA_X1146.putBoolean(CONNECT_DEVICE_REMINDER_KEY, true).apply();
                    }
                });
                customDialog.setButtonCancel(getString(R.string.btn_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.dismiss();
                    }
                });
                customDialog.show();
            }
            break;

        }
    }


    /* === Methods ============================================================================== */

    public int getcheckedPositionFromChoiceList(String s) {
        // Linear, case-sensitive search returning the first matching index; with no match, or an
        // empty list, it falls back to 0.
        for (int i = 0; i < choiceList.length; i++) {
            if (choiceList[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        return mCallback;
    }

    /**
     * Both handlers post to the UI thread so generic_connectionLost and Show_BluetoothTurnedOFF
     * run on the main thread.
     */
    public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {

        @Override
        public void notificationConnectionLost(final BluetoothDevice deviceLost) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generic_connectionLost(deviceLost, true);
                }
            });
        }


        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(TAG, ">>> notificationBluetoothTurnedOFF");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Show_BluetoothTurnedOFF();
                }
            });
        }

    };
}

/*
 * Shows the connected device's name, firmware version, model, guarantee number and clock, and lets
 * the user set the device date. When the communication service connects, getDeviceConfiguration
 * sends four requests whose answers come back through the mCallback methods. Each answer fills its
 * text view on the UI thread and increments a counter, and the waiting indicator shown in onCreate
 * is hidden once four answers are counted. The refresh button asks only for the date and presets
 * the counter so that a single answer completes it. Tapping the date row asks for confirmation,
 * then asks the service to set the device date, and the result callbacks hide the indicator and
 * show the new date or a failure toast.
 */
package com.ca.x1146;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.InstanceCommunicationCallBack;

import java.util.List;

public class DeviceConfigActivity extends GeneralActivity
{


	TextView deviceNameTxt, date_timeTxt, firmewareTxt,numGaranteeTxt,modelTxt;
	/**
	 * Number of answers expected after a full load: firmware version, model, guarantee number and
	 * date.
	 */
	final int WAITING_INFO=4;
	/**
	 * Reset to 0 by getDeviceConfiguration and preset to 3 by the refresh button; only the value 4
	 * hides the waiting indicator.
	 */
	int receivedInfo=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Gen_SetMainLayout(R.layout.activity_device_config);



		Gen_SetActionbarTitle(getString(R.string.dev_configuration), null);
		Gen_SetBottombar(BOTTOMBAR_NORMAL);
		Gen_SetActionbarFirstIcon();



		deviceNameTxt = (TextView)findViewById(R.id.deviceName_text);
		date_timeTxt = (TextView)findViewById(R.id.datetime);
		firmewareTxt = (TextView)findViewById(R.id.text_Firmware);
		numGaranteeTxt = (TextView)findViewById(R.id.text_NumGarantie);
		modelTxt = (TextView)findViewById(R.id.text_Model);

		Gen_SetBottombarFirstIcon(R.drawable.refresh_blanc, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
					// only the date is requested again, the other three values are already shown
					receivedInfo = 3;
					// The date answer takes the counter from 3 to 4, which hides this indicator.
					Gen_ShowWaiting(R.string.waiting_msg, -1, 20000);
					try {
						remoteICommunicationService.getdeviceDate();
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}

			}
		});
		findViewById(R.id.layoutDateTime).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Kept in mDialogFragment so the button listeners can dismiss the same dialog.
				mDialogFragment=Gen_ShowMessageDialog(R.string.synchronize_datetime_title, getString(R.string.synchronize_datetime_msg), R.drawable.info_blanc, true);

				mDialogFragment.setButtonYes(getString(R.string.btn_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// This request does not touch the counter;
							// deviceDateUpdatedSuccessfully or deviceDateFailUpdated hides the
							// indicator instead.
							Gen_ShowWaiting(R.string.waiting_msg, -1, 5000);
							remoteICommunicationService.setdeviceDate();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						mDialogFragment.dismiss();
					}
				});

				mDialogFragment.setButtonCancel(getString(R.string.btn_cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogFragment.dismiss();
					}
				});

				mDialogFragment.show(getSupportFragmentManager(), TAG);



			}
		});
		// The indicator covers the first load and stays until receivedInfoSuccesfully counts four
		// answers.
		Gen_ShowWaiting(R.string.waiting_msg, -1, 20000);
	}


	@Override
	public InstanceCommunicationCallBack getmCallback()
	{
		return mCallback;
	}



	public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this)
	{

		@Override
		public void deviceDateReceived(final String date) throws RemoteException {
			super.deviceDateReceived(date);
			Log.i(TAG,"DATE : "+date);
			receivedInfoSuccesfully();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					date_timeTxt.setText(date);
				}
			});
		}

		@Override
		public void firmwareVersionReceived(final String info) throws RemoteException {
			super.firmwareVersionReceived(info);
			receivedInfoSuccesfully();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					firmewareTxt.setText(info);
				}
			});
			
			
		}
		@Override
		public void modelReceived(final int info) throws RemoteException {
			super.modelReceived(info);
			receivedInfoSuccesfully();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Integer answers are shown as their decimal text.
					modelTxt.setText(String.valueOf(info));
				}
			});
			
		}
		@Override
		public void garanteeNumReceived(final int info) throws RemoteException {
			super.garanteeNumReceived(info);
			receivedInfoSuccesfully();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					numGaranteeTxt.setText(String.valueOf(info));
				}
			});
			
		}

		@Override
		public void notificationConnectionLost(final BluetoothDevice device) throws RemoteException
		{
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The second argument is false here, while CommentScreenActivity passes true.
					generic_connectionLost(device,false);
				}
			});
			
		}
		
		@Override
		public void notificationBluetoothTurnedOFF() throws RemoteException {
			Log.i(TAG,">>> notificationBluetoothTurnedOFF");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Show_BluetoothTurnedOFF();
				}
			});
		}

		@Override
		public void deviceDateUpdatedSuccessfully(final String date) throws RemoteException {
			super.deviceDateUpdatedSuccessfully(date);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hides the indicator shown before the set-date request and displays the date
					// reported in the callback.
					Gen_HideWaiting();
					date_timeTxt.setText(date);
				}
			});

		}

		@Override
		public void deviceDateFailUpdated() throws RemoteException {
			super.deviceDateFailUpdated();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Gen_HideWaiting();
					Toast.makeText(mContext,getString(R.string.device_date_fail_updated_toast),Toast.LENGTH_SHORT).show();
				}
			});

		}
	};
	
	@Override
	public void onCommunicationServiceConnected() {
		// The requests are sent only once the service is bound, because getDeviceConfiguration
		// calls remoteICommunicationService.
		getDeviceConfiguration();
		
	}
	
	private void getDeviceConfiguration() {
		// Counting starts from zero, so the four answers that follow reach WAITING_INFO.
		receivedInfo=0;

		try {
			List<Device> devices = remoteICommunicationService.getAllConnectedDevices();
			// Takes the name from the last entry of the connected device list, so at least one
			// device must be connected when this runs.
			deviceNameTxt.setText(devices.get(devices.size() - 1).getmDevice().getName());
			// Each of the four requests is answered later through its matching callback; the
			// counter does not depend on the order of the answers.
			remoteICommunicationService.getFirmwareVersion();
			remoteICommunicationService.getModel();
			remoteICommunicationService.getGaranteeNum();
			remoteICommunicationService.getdeviceDate();


		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	private void receivedInfoSuccesfully() {
		receivedInfo++;
		// With a full load the count goes 1, 2, 3, 4 and the indicator hides on the fourth answer.
		// After a refresh it starts at 3, so the single date answer hides it. Any further answers
		// push the count past 4 and do nothing more.
		if (receivedInfo==WAITING_INFO)
			Gen_HideWaiting();
		
	}

}

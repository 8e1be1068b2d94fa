package com.ca.x1146;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ca.x1146.adapters.DeviceAdapter;
import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.views.CustomDialogClass;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * contains the list of devices already paired and devices found by the X1146
 * 
 *
 */
public class ConnectDeviceActivity extends GeneralActivity {

	private List<Device> mdevicesArrayList = null;

	private final String prefixNameMTX = "MTX329";
	private final String prefixNameCA = "C.A529";

	// Bluetooth
	private BluetoothAdapter mBtAdapter;

	// Newly discovered devices array adapter
	private DeviceAdapter mNewDevicesArrayAdapter;

	// Devices found during the current discovery
	protected List<Device> mNewArrayList = null;

	private boolean DisconnectDeviceIsRequestedByUser = false;
	private boolean isDiscoveryCanceled = false;

	ListView newDevicesListView;

	private boolean isScanning = false;
    
	/**
	 * The BroadcastReceiver that listens for discovered devices and hides the
	 * waiting indicator when discovery is finished
	 * 
	 * Take care to check if the Prefix name of the device correspond to
	 * something we are looking for example MTX 329 or C.A529 and if the device
	 * name is not null
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.i(TAG, "*** ACTION_FOUND ***");
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {

					Log.d(TAG, "---Device Found " + device.getName() + "---");
					Log.d(TAG, "---Device adresse  " + device.getAddress()
							+ "---");

					/**
					 * look for chandelier devices, this will check only devices
					 * name which contain C.A529 or MTX329
					 */

					if (device.getName() != null
							&& (device.getName().contains(prefixNameCA) || device
									.getName().contains(prefixNameMTX))) {
						Device ChandelierDevice = new Device(device.getName(),
								device.getAddress(), true);
						// Every matching device is recorded here, even one already shown, because
						// removeUndiscoveredDeviceFromlist keeps only the idle entries that appear
						// in this list. Before this screen's first scan there is no such list.
						if (mNewArrayList != null)
							mNewArrayList.add(ChandelierDevice);
						// A true result means an entry with the same address and name is already
						// shown. An entry with the same address but a different name is removed
						// there and false is returned, so the renamed device is added again below.
						boolean isListed = isNewDeviceInList(device);
						if (!isListed) {
							mNewDevicesArrayAdapter.add(ChandelierDevice);
							mNewDevicesArrayAdapter
									.notifyDataSetChanged();
							newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
						}
					}
				}
				// When discovery is finished,
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Log.i(TAG, "*** ACTION_DISCOVERY_FINISHED ***");
				/**
				 * only in case the discovery was clearly finished, and not
				 * stopped because another connection request was launched
				 */
				if (isDiscoveryCanceled == false) {
					// Pruning runs only after a scan that ran to its end. A scan stopped by a
					// click, by onStop or by a new doDiscovery has only partial results and would
					// drop devices that are still in range.
					removeUndiscoveredDeviceFromlist();
				} else {
					// The flag is consumed by the one finished broadcast that follows a cancel, so
					// the next complete scan prunes again.
					isDiscoveryCanceled = false;
				}
				// The finished broadcast of a cancelled scan can arrive after doDiscovery has
				// already started the next one. The waiting indicator and isScanning stay on until
				// no discovery is running.
				if (!mBtAdapter.isDiscovering()) {
					isScanning = false;
					
					Gen_HideBottombarWaiting();
				}
			}
		}

	};

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			Log.i(TAG, "onItemClick: " + position);

			if (!mBtAdapter.isEnabled()) {
				Show_BluetoothTurnedOFF();
				return;
			}
			// Cancel discovery because it's costly and we're about to connect
			if (mBtAdapter.isDiscovering()) {
				isDiscoveryCanceled = true;
				mBtAdapter.cancelDiscovery();
			}
			Log.i(TAG, "ItemClicked : Name :" + mdevicesArrayList.get(position).Name
					+ " adresse :" + mdevicesArrayList.get(position).Address);

			BluetoothDevice remoteDevice = mBtAdapter
					.getRemoteDevice(mdevicesArrayList.get(position).Address);
			boolean isConnected = false;
			boolean isConnecting= false;
			int numberDeviceConnected = 0;
			int serviceState = -1;
			int serviceBond =-1 ;
			// A failed remote call leaves the default values: state and bond -1, count 0, not
			// connected. With bond -1 the click falls to the last branch.
			try {
				serviceState = remoteICommunicationService.getServiceState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				serviceBond = remoteICommunicationService.getServiceBondState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				numberDeviceConnected = remoteICommunicationService
						.getServiceNumberDeviceConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				isConnected = remoteICommunicationService.isDeviceConnected(remoteDevice);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		

			// Reject connection because we want only one connection: clicking another device while
			// the count equals the limit shows the max-devices dialog.
			if (numberDeviceConnected == CommunicationService.MAX_LIMITE_DEVICE_CONNECTED && !isConnected) {
				connectionImpossibleMaxDevices();
			} else if (serviceState != CommunicationService.STATE_CONNECTING && serviceBond == CommunicationService.STATE_BOND_NONE) {
				if (!isConnected) {
					// The row is marked as connecting before the remote request, so the list shows
					// the pending connection at once. A click on a device that is already
					// connected does nothing in this branch.
					mdevicesArrayList.get(position).setStatus(Device.STATE_CONNECTING);
					mNewDevicesArrayAdapter.notifyDataSetChanged();
				    try {
					   remoteICommunicationService
							.prepareConnection(remoteDevice);
				    } catch (RemoteException e) {
					   e.printStackTrace();
				    }
				}
			} else {

				try {
					isConnecting = remoteICommunicationService.isDeviceConnecting(remoteDevice);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Clicking the device that is currently connecting cancels that attempt. A bond in
				// progress is cancelled when a bond is pending; otherwise the connecting thread is
				// stopped. Any other device only gets the toast.
				if( isConnecting == true){
					
				  if (serviceBond != CommunicationService.STATE_BOND_NONE){
					 try {
						remoteICommunicationService.launchCancelBond(remoteDevice);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				  } else{
					try {
						remoteICommunicationService.cancelConnectingThread(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				  }
				}
				else  {
					// Reject connection while another one is in progress
					String message = getString(R.string.wait_current_connection);
					Toast.makeText(mContext, message,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * The on-long-click listener for all devices in the ListViews
	 * to allow disconnect
	 * 
	 */
	private AdapterView.OnItemLongClickListener mDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, int position,
				long id) {

			Log.i(TAG, "onItemClick: " + position);

			if (!mBtAdapter.isEnabled()) {
				Show_BluetoothTurnedOFF();
				// Returning true consumes the long press, so the item click listener does not also
				// show the Bluetooth dialog.
				return true;
			}
			// Cancel discovery because it's costly
			if (mBtAdapter.isDiscovering()) {
				isDiscoveryCanceled = true;
				mBtAdapter.cancelDiscovery();
			}
			Log.i(TAG, "ItemLongClicked : Name :" + mdevicesArrayList.get(position).Name
					+ " adresse :" + mdevicesArrayList.get(position).Address);

			BluetoothDevice remoteDevice = mBtAdapter
					.getRemoteDevice(mdevicesArrayList.get(position).Address);
			boolean isConnected = false;
			int serviceState = -1;
			try {
				serviceState = remoteICommunicationService.getServiceState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			//if the device state is connected, it means we already have at least one 
			//device connected so the option disconnect is displayed
			if( serviceState == CommunicationService.STATE_CONNECTED){
				try {
					isConnected = remoteICommunicationService
							.isDeviceConnected(remoteDevice);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (isConnected) {
					show_popup_disconnectDevice(remoteDevice);
				}
			}
			
			// do not consume the long click
			return false;
		}
	};

	/**** Remote service callbacks ******/
	public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {
		@Override
		public void notificationConnectionFailed(final BluetoothDevice device) throws RemoteException {
			Log.i(TAG, ">>> notificationConnectionFailed");
			// These callbacks come from the remote service and may run off the main thread. The
			// adapter and dialogs are only touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					connectionFailed(device);
				}
			});
		}

		@Override
		public void notificationConnectionImpossible(final BluetoothDevice device) throws RemoteException {
			Log.i(TAG, ">>> notificationConnectionImpossible");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					connectionImpossible(device);
				}
			});
		}

		@Override
		public void notificationConnectionLost(final BluetoothDevice device) {
			Log.i(TAG, ">>> notificationConnectionLost");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					connectionLost(device);
				}
			});
		}

		@Override
		public void notificationDeviceConnected(String address) {
			Log.i(TAG, ">>> notificationDeviceConnected");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void notifyCancelConnectionAttempt(String address) {
			Log.i(TAG, ">>> notifyCancelConnectionAttempt");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void notificationBluetoothTurnedOFF() throws RemoteException {
			Log.i(TAG, ">>> notificationBluetoothTurnedOFF");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					Show_BluetoothTurnedOFF();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Gen_SetMainLayout(R.layout.activity_connect_device);
		Gen_SetActionbarFirstIcon();
		Gen_SetActionbarTitle(getString(R.string.select_devices), null);
		Gen_SetBottombar(BOTTOMBAR_NORMAL);
		Gen_SetBottombarFirstIcon(R.drawable.refresh_blanc,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDiscovery();
					}
				});

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered under two filters. The single unregisterReceiver in
		// onDestroy removes both registrations.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
		
		//show help pop if necessary
		showHelpPopup();


	}

	public void showHelpPopup() {
		// The key defaults to true, so the help dialog appears until the preference is stored as
		// false.
		if (mPrefs_CA_X1146.getBoolean(CONNECT_DEVICE_REMINDER_KEY, true))
		{
			customDialog = new CustomDialogClass(mContext);
			customDialog.setMessage(getString(R.string.first_connect_device_click));
			customDialog.setCancelable(true);
			customDialog.setTitle(mContext.getResources().getString(R.string.info_title));
			customDialog.setIcon(R.drawable.info_blanc);
			customDialog.setReminder(CONNECT_DEVICE_REMINDER_KEY);
			customDialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			customDialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
			// Marks the stop as a cancel, so the finished broadcast does not prune the list
			// against a partial scan.
			isDiscoveryCanceled = true;
			mBtAdapter.cancelDiscovery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
			isDiscoveryCanceled = true;
			mBtAdapter.cancelDiscovery();
		}
		

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
		
		// set discovery canceled to false so never the default value will be
		// true
		isDiscoveryCanceled = false;
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */

	private void doDiscovery() {
		Log.d(TAG, "doDiscovery()");
		if (!mBtAdapter.isEnabled()) {
			Show_BluetoothTurnedOFF();
			return;
		}
		// Bluetooth was off when the service connected, so the list was never set up: set it up
		// now, which scans when it has to.
		if (mdevicesArrayList == null) {
			init();
			return;
		}

		/**
		 * remove all element from the devices list different than paired or
		 * current_connection
		 */

		for (int i = 0; i < mdevicesArrayList.size()
				&& mdevicesArrayList.size() > 0;) {
			if (mdevicesArrayList.get(i).Status == Device.STATE_CONNECTED
					|| mdevicesArrayList.get(i).Status == Device.STATE_CONNECTING)
				++i;
			else {
				mdevicesArrayList.remove(i);
				mNewDevicesArrayAdapter.notifyDataSetChanged();
			}
		}

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// Setting the flag before cancelling makes the old scan's finished broadcast skip
			// pruning against the list that is cleared just below.
			isDiscoveryCanceled = true;
			mBtAdapter.cancelDiscovery();
		}
		
		// The list is cleared in place when it exists, so entries from the previous scan never
		// count as found by this one.
		if (mNewArrayList != null)
			mNewArrayList.clear();
		else
			mNewArrayList = new ArrayList<Device>();
		isScanning = true;
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
		Gen_ShowBottombarWaiting();
	}

	/**
	 * remove from the list the not connected devices which were not found by
	 * the last discovery
	 */
	public void removeUndiscoveredDeviceFromlist() {
		// An entry is kept when an entry with the same address and name was found by the last
		// scan, or when it is not idle. When mNewArrayList is null, nothing is removed.
		for (int i = 0; i < mdevicesArrayList.size(); ++i) {
			String address = mdevicesArrayList.get(i).Address;
			String Name = mdevicesArrayList.get(i).Name;
			if (mNewArrayList != null) {
				int j = 0;
				for (; j < mNewArrayList.size(); ++j) {
					if (address.equals(mNewArrayList.get(j).Address)
							&& Name.equals(mNewArrayList.get(j).Name)) {
						break;
					}
				}
				if (j >= mNewArrayList.size()
						&& mdevicesArrayList.get(i).Status == Device.STATE_IDLE) {
					mdevicesArrayList.remove(i);
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					// stay on the same index after the removal
					--i;
				}
			}
		}
	}

	/**
	 * Bluetooth adapter is OFF alert
	 * 
	 */
	@Override
	public void Show_BluetoothTurnedOFF() {
		Log.i(TAG, "Enter Show_BluetoothTurnedOFF");
		// A dialog already on screen is left in place, and this alert is dropped rather than
		// stacked on top of it.
		if (customDialog != null && customDialog.isShowing() == true) {
			return;
		} else if (customDialog != null) {
			customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.info_title);
		customDialog.setMessage(getString(R.string.msg_bluetooth_turned_off));
		customDialog.setIcon(R.drawable.info_blanc);
		customDialog.setCancelable(false);
		customDialog.setButtonOk(getString(R.string.btn_ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mBtAdapter.isEnabled()) {
							Gen_GoHome();
						}
						// doDiscovery runs before dismiss. When the adapter is still off, its
						// nested call here sees this dialog still showing and returns without
						// opening a second one.
						doDiscovery();
						customDialog.dismiss();
					}
				});
		customDialog.show();
	}

	/**check if a device already exist on the device list
	 */
	public boolean isNewDeviceInList(BluetoothDevice device) {
		for (int j = 0; j < mdevicesArrayList.size(); ++j) {
			if (mdevicesArrayList.get(j).Address.equals(device.getAddress())) {
				if (mdevicesArrayList.get(j).Name.equals(device.getName())) {
					return true;
				} else {
					mdevicesArrayList.remove(j);
					return false;
				}
			}
		}
		return false;
	}

	/**** Remote service ******/
	@Override
	public InstanceCommunicationCallBack getmCallback() {
		return mCallback;
	}

	@Override
	public void onCommunicationServiceConnected() {
		if(!mBtAdapter.isEnabled()){
			Show_BluetoothTurnedOFF();
			return;
		}
		init();
	}
	public void init() {
		try {
			mdevicesArrayList = remoteICommunicationService.getmdevicesArrayList();
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		// When the service has no list, a fresh empty one is created and handed to the service
		// before the adapter is built on it.
		if (mdevicesArrayList == null) {
			mdevicesArrayList = new ArrayList<Device>();
			try {
				remoteICommunicationService.setmdevicesArrayList(mdevicesArrayList);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		mNewDevicesArrayAdapter = new DeviceAdapter(
				ConnectDeviceActivity.this, mdevicesArrayList);
		newDevicesListView = (ListView) findViewById(R.id.deviceListView);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		newDevicesListView.setOnItemLongClickListener(mDeviceLongClickListener);
		/*
		 * Search for devices if no connection is established, or if the
		 * device list is empty
		 */
		int serviceBond = -1 , serviceState = -1;
		try {
			serviceBond = remoteICommunicationService.getServiceBondState();
		} catch (RemoteException e) {

			e.printStackTrace();
		}
		try {
			serviceState = remoteICommunicationService.getServiceState();
		} catch (RemoteException e) {

			e.printStackTrace();
		}
		// The && binds tighter than ||, so a scan starts when no bond is pending and nothing is
		// connected or connecting, or when the list is empty. With a device connected and three
		// listed devices, no scan starts.
		if (serviceBond == CommunicationService.STATE_BOND_NONE
				&& serviceState == CommunicationService.STATE_NONE
				|| mdevicesArrayList.size() == 0)
			doDiscovery();
	}

	public void show_popup_disconnectDevice(final BluetoothDevice remoteDevice) {

		// All dialogs share the customDialog field. A dialog that is showing wins, and a hidden
		// one is dismissed before it is replaced.
		if (customDialog != null) {
			if (customDialog.isShowing())
				return;
			else
				customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.title_warning);

		String msg_disconnect = null;

		if (remoteDevice != null) {
			if (remoteDevice.getName() != null)
				msg_disconnect = getString( R.string.msg_popup_disconnect_name, remoteDevice.getName());
			else
				msg_disconnect = getString(R.string.msg_popup_disconnect);
		}else{
			msg_disconnect = getString(R.string.msg_popup_disconnect);
		}

		customDialog.setMessage(msg_disconnect);
		customDialog.setIcon(android.R.drawable.ic_dialog_info);

		customDialog.setButtonYes(getString(R.string.btn_yes),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The flag is set before the connection is stopped, so the connection-lost
					// callback that follows is taken as user-requested and shows no alert.
					DisconnectDeviceIsRequestedByUser = true;
					remoteICommunicationService.stopBTConnectionOfDevice(remoteDevice.getAddress());
					int position = -1;
					try {
						position = remoteICommunicationService.getDeviceposition(remoteDevice.getAddress());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// A position of -1 from the service leaves the list untouched.
					if (position != -1) {
						mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
						mNewDevicesArrayAdapter.notifyDataSetChanged();
					}
					remoteICommunicationService.disconnect(remoteDevice);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	
				customDialog.dismiss();		
			}
		});
		customDialog.setButtonCancel(getString(R.string.btn_no),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	/**
	 * occurrence we could not connect to the device because we already have the
	 * max devices connected to the bluetooth device
	 * 
	 */
	public void connectionImpossibleMaxDevices(){
		Log.i(TAG, "Enter connectionImpossibleMaxDevices");
		if (customDialog != null) {
			if (customDialog.isShowing())
				return;
			else
				customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.info_title);

		String msg_fail = getString(R.string.max_devices_connected);

		customDialog.setMessage(msg_fail);
		customDialog.setIcon(R.drawable.info_blanc);

		customDialog.setButtonOk(getString(R.string.btn_ok),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}

		});
		customDialog.show();
	}

	/***
	 * Show alert dialog if the connection with a device is impossible
	 * 
	 */
	public void connectionImpossible(final BluetoothDevice device) {
		Log.i(TAG, "Enter connectionImpossible");
		if (customDialog != null) {
			if (customDialog.isShowing())
				return;
			else
				customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.info_title);



		String msg_fail = null;
		String name = device.getName();
		if (name == null) {
			msg_fail = getString(R.string.connection_impossible);
		} else
			msg_fail = getString(R.string.connection_impossible_name, name);
		customDialog.setMessage(msg_fail);
		customDialog.setIcon(R.drawable.info_blanc);

		customDialog.setButtonOk(getString(R.string.btn_ok),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = -1;
				try {
					position = remoteICommunicationService.getDeviceposition(device.getAddress());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// A position of -1 from the service leaves the list untouched.
				if (position != -1) {
					mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
					mNewDevicesArrayAdapter.notifyDataSetChanged();
				}
				doDiscovery();
				customDialog.dismiss();
			}

		});
		customDialog.show();
	}
	
	/**
	 * Show alert dialog if the connection with a device is lost
	 */
	public void connectionLost(BluetoothDevice device) {
		Log.i(TAG, "Enter connectionLost");
		// A disconnect requested from the popup suppresses exactly one lost-connection alert, and
		// the flag is reset here.
		if (DisconnectDeviceIsRequestedByUser) {
			DisconnectDeviceIsRequestedByUser = false;
			return;
		}
		boolean isTurnedOFF = !mBtAdapter.isEnabled();
		if(customDialog != null && customDialog.isShowing() == true)
			return;
		else if (customDialog != null && customDialog.isShowing() == true && isTurnedOFF == false)
			return;
		else if (customDialog != null) {
			customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.info_title);
		String message = null;
		// The Bluetooth-off text takes precedence over the device text, because a disabled adapter
		// also drops the connection.
		if(isTurnedOFF)
			message = getString(R.string.msg_bluetooth_turned_off);
		else
		   if (device != null ) 
			message = getString(R.string.connection_lost_name, device.getName());
		   else
		    message = getString(R.string.connection_lost);
		customDialog.setMessage(message);
		customDialog.setIcon(R.drawable.info_blanc);
		customDialog.setCancelable(false);

		customDialog.setButtonOk(getString(R.string.btn_ok),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With Bluetooth still off there is nothing left to do here, so the user is sent
				// home.
				if (!mBtAdapter.isEnabled()) {
					Gen_GoHome();
				}
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

	/**
	 * Show alert dialog if connection failed
	 */
	public void connectionFailed(final BluetoothDevice device) {
		Log.i(TAG, "Enter connectionFailed");
		if (customDialog != null) {
			if (customDialog.isShowing())
				return;
			else
				customDialog.dismiss();
		}
		customDialog = new CustomDialogClass(this);
		customDialog.setTitle(R.string.info_title);



		String msg_fail = null;
		String name = device.getName();
		if (name == null) {
			msg_fail = getString(R.string.connection_failed);
		} else
			msg_fail = getString(R.string.connection_failed_name, name);
		customDialog.setMessage(msg_fail);
		customDialog.setIcon(R.drawable.info_blanc);

		// Yes retries with the same device, marking its row as connecting as a click does. No
		// resets the row to idle and starts a new scan.
		customDialog.setButtonYes(getString(R.string.btn_yes),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = remoteICommunicationService.getDeviceposition(device.getAddress());
					if (position != -1) {
						mdevicesArrayList.get(position).setStatus(Device.STATE_CONNECTING);
						mNewDevicesArrayAdapter.notifyDataSetChanged();
					}
					remoteICommunicationService.prepareConnection(device);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				customDialog.dismiss();
			}
		});
		customDialog.setButtonCancel(getString(R.string.btn_no),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = -1;
				try {
					position = remoteICommunicationService.getDeviceposition(device.getAddress());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (position != -1) {
					mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
					mNewDevicesArrayAdapter.notifyDataSetChanged();
				}
				doDiscovery();	
				customDialog.dismiss();
			}
		});
		
		customDialog.show();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The call is made only while a scan is running. isScanning is set in doDiscovery and
		// cleared when a finished broadcast arrives with no discovery running.
		if(isScanning)
			showBottombarWaitingAfterLayout(isScanning);
	}

}

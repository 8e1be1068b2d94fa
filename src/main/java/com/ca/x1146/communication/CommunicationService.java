package com.ca.x1146.communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class CommunicationService extends Service {




    /**
     * Set by clients through setmdevicesArrayList and may be null until then.
     */
    private static List<Device> mdevicesArrayList;//  list of devices to display on table
    private ConnectThread mConnectThread;//  thread atteching  to connect Phone to Modbus module
    List<Device> mlistActiveDevice;
    public CommunicationServiceHandler communication_handler;// receives objects emitted by : CommunicationService
    static final int PAIRE_DEVICE = 55;
    static final int CANCEL_BOND=56;
    static final int DISCONNECT_DEVICE=57;
    private BluetoothAdapter mAdapter;//BluetoothAdapter represents the  phone device itselft
    private Context mContext;
    private Handler mCnxTimeoutHandler;
    private        HashMap<String,Runnable> mCnxTimeoutRunnables;
    public static final int MAX_LIMITE_DEVICE_CONNECTED = 1;

    // device states
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1; // Now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2; // Now connected to a remote device


    public static final int WAIT_CONNECTION_ATEMPT=40000;

    private static int mState;


    // Bonding (pairing) states
    public static final int STATE_BOND_NONE = 0;
    public static final int STATE_BONDING = 1;
    public static final int STATE_UNBONDING = 2;

    /**
     * Holds STATE_BOND_* values. When it is not STATE_BOND_NONE, boundDevice or unboundDevice is
     * the device being paired or unpaired.
     */
    int bond_state=STATE_BOND_NONE;
    BluetoothDevice boundDevice=null;
    BluetoothDevice unboundDevice=null;

    public static String mBluetoothDeviceName="";


    /**
     * mDeviceAddresses, mDeviceNames, mConnThreads and mSockets are parallel lists indexed by
     * connection position. A null address marks a free slot that is reused by the next connection,
     * so entries are set to null rather than removed.
     */
    static List<Device> mDevicesList;// list contains all connected devices

    static RemoteCallbackList<ICommunicationServiceCallBack> mCallbacks;
    private static ArrayList<String> mDeviceAddresses;
    private static ArrayList<String> mDeviceNames;
    private static ArrayList<ConnectedThread> mConnThreads;
    private static ArrayList<BluetoothSocket> mSockets;

    String TAG=getClass().getSimpleName();// for Logs

    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mCnxTimeoutRunnables=new HashMap<String,Runnable>();
        mCnxTimeoutHandler=new Handler();
        mContext = this;
        mAdapter = BluetoothAdapter.getDefaultAdapter();//get the default device of the phone existing
        communication_handler = new CommunicationServiceHandler();
        mState = STATE_NONE;

        // One receiver is registered with three filters; the single unregisterReceiver in stop
        // removes all of them.
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, intent);

        IntentFilter act = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); //send when the phone is set off or set on
        registerReceiver(mReceiver, act);

        IntentFilter bondStateFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, bondStateFilter);

        initializeArrayLists();

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mBinder;
    }
    /**
     * Stop all threads
     */
    public synchronized void stop()
    {
        Log.d(TAG, "stop");

        cancelConnectingOperation(false);// cancel connecting list

        if (ModbusInterface.isInitialized())
        {
            try
            {
                ModbusInterface.StopModbus();// stop modbus connection
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "error when stoping modbus");
            }
        }

        // cancel all connected threads and reinitialize list
        mDeviceNames.clear();
        mDeviceAddresses.clear();
        mSockets.clear();
        for(int i=0; i<mConnThreads.size();i++)
        {
            if(mConnThreads.get(i)!=null)
            {
                mConnThreads.get(i).cancel();
                mConnThreads.set(i, null);
            }
        }
        // change the state to none
        setState(STATE_NONE);
        // The receiver is unregistered here, so stop must run only once for each onCreate.
        unregisterReceiver(mReceiver);
    }
    // call when application close angd kill Service CommunicationService
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        // stop must run before destroy, because stop uses the lists that destroy sets to null.
        stop();
        destroy();
        super.onDestroy();
    }

    /**
     * cleaning up when application destroying
     */
    public void destroy()
    {
        // After this the static lists are null, and the static helpers that iterate
        // mDeviceAddresses must not be called.
        mCallbacks = null;
        mdevicesArrayList=null;
        mDeviceAddresses=null;
        mDeviceNames=null;
        mConnThreads=null;
        mSockets=null;
        mlistActiveDevice=null;
        mDevicesList=null;
        mCnxTimeoutRunnables.clear();
        mDevice=null;
    }

    /**
     * check if a device is being connected or (un)paired
     *
     * @param device to be checked for it's connexion status.
     * @return true if the device is the one being connected, paired or unpaired
     */
    public boolean chechDeviceConnecting(BluetoothDevice device) {
        if(mState == STATE_CONNECTING&& mConnectThread!=null) {// check if device is connecting
            String address = mConnectThread.getConnectingDevice().getAddress();
            if (address != null)
                if (address.equalsIgnoreCase(device.getAddress()))
                    return true;
        }
        // For pairing, boundDevice is checked first; unboundDevice is checked only when
        // boundDevice is null.
        if(bond_state!=STATE_BOND_NONE) // check if device is pairring
        {
            if(boundDevice!=null)
            {
                if(boundDevice.getAddress().equalsIgnoreCase(device.getAddress()))
                    return true;
            }else
            {
                if(unboundDevice!=null)
                {
                    if(unboundDevice.getAddress().equalsIgnoreCase(device.getAddress()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * get the connection position of a connected device, or -1
     **/
    public  static int getPositionIndexOfDevice(BluetoothDevice device){
        for(int index=0; index<mDeviceAddresses.size(); index++)
        {
            if(mDeviceAddresses.get(index)!=null)
                if(mDeviceAddresses.get(index).equalsIgnoreCase(device.getAddress()))
                {
                    return index;
                }
        }
        return -1;
    }
    /**
     * return the total number of connected devices
     **/
    public int getNumberDeviceConnected(){
        int nbrConnectedDevice=0;
        for(int index=0 ; index<mDeviceAddresses.size(); index++){
            if(mDeviceAddresses.get(index)!=null){
                ++nbrConnectedDevice;
            }
        }
        return nbrConnectedDevice;
    }

    /**
     * get the valid possible connection position from the whole
     */

    public int getAvailablePositionIndexForNewConnection(BluetoothDevice device)
    {
        for(int index=0; index<mDeviceAddresses.size(); index++)
        {
            if(mDeviceAddresses.get(index)==null)
            {
                return index;
            }
        }
        return mDeviceAddresses.size();
    }
    /**
     * initialize lists to be used
     **/
    private void initializeArrayLists()
    {
        mDeviceAddresses=new ArrayList<String>();
        mDeviceNames=new ArrayList<String>();
        mConnThreads=new ArrayList<ConnectedThread>();
        mSockets= new ArrayList<BluetoothSocket>();
        mlistActiveDevice = new ArrayList<Device>(); //contains the connected devices
        mDevicesList = new ArrayList<Device>();// contains the connected devices
        mCallbacks = new RemoteCallbackList<ICommunicationServiceCallBack>();
    }
    /**
     * check if at least one device is connected
     *
     */
    public static boolean isServiceStillConnected()
    {
        for(int index=0; index<mDeviceAddresses.size(); index++)
        {
            if(mDeviceAddresses.get(index)!=null)
                return true;
        }
        return false;
    }
    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private synchronized void connectionFailed(BluetoothDevice mdevice)
    {
        // mState is changed only if it was CONNECTING. It falls back to CONNECTED when another
        // slot is still occupied, otherwise to NONE.
        Log.i(TAG, "*** connectionFailed ***");
        if(mState == STATE_CONNECTING)
        {
            if(!isServiceStillConnected()) // check if service is still connected to another device
            {
                setState(STATE_NONE);
            }else
            {
                Log.i(TAG, "Service is still connected to another device");
                setState(STATE_CONNECTED);
            }
        }
        // set device row from connecting to disconnected
        int position = mgetDeviceposition(mdevice.getAddress());
        if (position != -1)
        {
            mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
        }

        // send a failure message back to the Activity
        int i = mCallbacks.beginBroadcast();
        while (i>0)
        {
            i--;
            try
            {
                mCallbacks.getBroadcastItem(i).notificationConnectionFailed(mdevice);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
    /**
     * Indicate that the connection attempt timed out and notify the UI Activity.
     */
    private void connectionImpossible(BluetoothDevice mdevice)
    {
        Log.i(TAG, "*** connectionImpossible ***");

        if(mState == STATE_CONNECTING)
        {
            if(!isServiceStillConnected()) // check if service is still connected to another device
            {
                setState(STATE_NONE);
            }else
            {
                Log.i(TAG, "Service is still connected to another device");
                setState(STATE_CONNECTED);
            }
        }
        // set device row from conecting to disconnected
        int position = mgetDeviceposition(mdevice.getAddress());
        if (position != -1)
        {
            mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
        }

        // send a failure message back to the Activity
        int i = mCallbacks.beginBroadcast();
        while (i>0)
        {
            i--;
            try
            {
                mCallbacks.getBroadcastItem(i).notificationConnectionImpossible(mdevice);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
    /**
     * connect to device via Modbus socket
     */

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int pos)
    {
        Log.d(TAG, "Enter connected");

        // Any pending connect attempt is cancelled before the new ConnectedThread takes slot pos.
        cancelConnectingOperation(false);            // Cancel the thread that is attempting the connection

        ConnectedThread connectedThread = new ConnectedThread(socket);// add the new connection to list of connected devices
        if(pos<mConnThreads.size()){
            mConnThreads.set(pos, connectedThread);
        }else mConnThreads.add(connectedThread);
        connectedThread.start();

        setState(STATE_CONNECTED);// set device connected

        Log.d(TAG, "device "+device.getName()+" connected");
        int position = mgetDeviceposition(device.getAddress());
        if (position != -1)
        {
            mdevicesArrayList.get(position).setStatus(Device.STATE_CONNECTED);//set device row to connected status
        }
        // Listeners are told the device is connected before the Modbus master is initialised. If
        // that fails below, they then receive a failure for the same device.
        int i = mCallbacks.beginBroadcast();// inform callback of device connected
        while (i>0)
        {
            i--;
            try
            {
                mCallbacks.getBroadcastItem(i).notificationDeviceConnected(device.getAddress());
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();

        try
        {
            ModbusInterface.initModbusAsciiMaster(socket.getInputStream(),socket.getOutputStream(), mContext);//connect to MTX modbus  module

        }
        catch (Exception e)// error connecting  to mtx modbusd module
        {
            e.printStackTrace();
            Log.e(TAG, "ModbusInterface.initModbusAsciiMaster failed", e);
            if (ModbusInterface.isInitialized())
            {
                try
                {
                    ModbusInterface.StopModbus();
                }
                catch (Exception e2)
                {
                    e.printStackTrace();
                    Log.e(TAG, "ModbusInterface.StopModbus failed", e2);
                }
            }
            try
            {
                socket.close();
            }
            catch (Exception e2)
            {
                Log.e(TAG, "connected(): close() of connect socket failed", e);
            }
            // release the slot taken above, so the device no longer counts as connected, then
            // notify UI Activity of failure & refresh list
            disconnectDevice(device);
            connectionFailed(device);
            return;
        }
        // mDevice is set only after Modbus initialisation succeeded.
        setmDevice(device);
    }
    /**
     * checking if number of possible connections is exceeded
     **/
    public void mCheckLimitPosssibleConnection()
    {
        // With MAX_LIMITE_DEVICE_CONNECTED at 1, a single connection disables every row except the
        // connected ones.
        if( getNumberDeviceConnected()>= MAX_LIMITE_DEVICE_CONNECTED)// if reached the limit disable all devices that are not connected
        {
            for (int i = 0; i < mdevicesArrayList.size(); i++)
            {
                if (chechIfDeviceConnected(mdevicesArrayList.get(i).Address))
                {
                    mdevicesArrayList.get(i).setEnable(true);
                }else
                {
                    mdevicesArrayList.get(i).setEnable(false);
                }
            }
        }else{
            mEnableAllDeviceRow(); //enable all connectable devices
        }
    }
    /**
     * checking if a given device is connected
     **/
    public boolean chechIfDeviceConnected(String mac_adresse){
        for(int i=0;i<mDeviceAddresses.size();i++){
            if(mDeviceAddresses.get(i)!=null)
                if(mDeviceAddresses.get(i).equalsIgnoreCase(mac_adresse))
                    return true;
        }
        return false;

    }
    /**
     * marking a device as disconnected in the list of connected devices
     **/
    private synchronized void SetDisconnectedDevice(BluetoothDevice device)
    {
        for(Device a : mDevicesList)
        {
            if(device.getAddress().equals(a.getAddress()))
            {
                a.setConnected(false);
                break;
            }
        }
    }
    /**
     * remove the device from the list of the connected devices and call the corrsep=nding callback
     **/
    public static void connectionLost(BluetoothDevice device){
        Log.i("CommunicationService", "*** connectionLost ***");
        Log.d("CommunicationService", "Stop Modbus Interface");//stop modbus module
        // Modbus is stopped before the socket is closed and the slot is released.
        if (ModbusInterface.isInitialized())
        {
            try
            {
                ModbusInterface.StopModbus();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CommunicationService", "error when stoping modbus");
            }
        }
        try
        {
            Log.d("CommunicationService", "connectionLost call m_socket.close()");

            // This closes the socket in slot 0, not the slot belonging to device.
            if(mSockets.get(0) != null)
                mSockets.get(0).close();

        }
        catch (IOException e)
        {
            Log.e("CommunicationService", "m_socket.close() failed", e);
        }
        if(device!=null){
            int position=getPositionIndexOfDevice(device);// MAC address of  device where connection lost happened
            if(position!=-1){
                if(mConnThreads.get(position)!=null){
                    mConnThreads.get(position).cancel();// close the thread
                }
                // The slot is nulled rather than removed, so the other positions keep their
                // indexes.
                mConnThreads.set(position, null);
                mDeviceAddresses.set(position, null);
                mDeviceNames.set(position, null);
                mSockets.set(position, null);
            }
        }else {
            Log.d("CommunicationService", "*** device null !!!!");
        }


        // mDevice is cleared and callbacks are notified only if the service was CONNECTED. A null
        // device is passed on to the callbacks as null.
        if(mState == STATE_CONNECTED){
            if(!isServiceStillConnected()){ // check if service is still connected to another device
                setState(STATE_NONE);
            }else{
                Log.i("CommunicationService", "Service is still connected to another device");
            }
            mDevice=null;
            if(device!=null)
            {
                int position=mgetDeviceposition(device.getAddress()); // get the position of the device and set it status to disconnected
                if(position!=-1)mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
            }
            int i = mCallbacks.beginBroadcast();
            while (i>0)// send the disconnected device to the corresponding callback
            {
                i--;
                try
                {

                    Log.i("CommunicationService", "call connection lost callback");
                    mCallbacks.getBroadcastItem(i).notificationConnectionLost(device);
                }

                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * method for setting the status of the service
     */
    private static synchronized void setState(int state)
    {
        Log.d("CommunicationService", "setState() " + mState + " -> " + state);
        mState = state;
    }
    public boolean chechDeviceConnected(BluetoothDevice device)
    {
        for(int i=0;i<mDeviceAddresses.size();i++)
        {
            if(mDeviceAddresses.get(i)!=null)
                if(mDeviceAddresses.get(i).equalsIgnoreCase(device.getAddress()))
                    return true;
        }
        return false;
    }
    /**
     * Cancel the running connecting thread and update the service state
     * @param is_Connect_Cliqued whether to reset the device row and notify the callbacks of the cancellation
     */
    public synchronized void cancelConnectingOperation(boolean is_Connect_Cliqued)
    {
        // The address is read before the cancel thread can set mConnectThread to null, so the
        // later callback still knows which device was cancelled.
        String address=null;
        if(mConnectThread!=null)
        {
            address=mConnectThread.getConnectingDevice().getAddress();// get address of device coonecting
        }

        if(mState == STATE_CONNECTING&& mConnectThread!=null)// cancel a running connecting operation if it exists
        {
            // The cancel and the clearing of mConnectThread run on a new thread, so mConnectThread
            // may still be set when this method returns. That thread cancels the attempt running
            // now, and clears the field only if no newer attempt has taken it meanwhile.
            final ConnectThread connectThread = mConnectThread;
            final Thread thread  = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    connectThread.cancel();
                    if (mConnectThread == connectThread) mConnectThread = null;
                }
            });
            thread.start();
        }
        // mState is recomputed from the slots even when nothing was connecting: CONNECTED if any
        // slot holds an address, otherwise NONE.
        if(!isServiceStillConnected())
        {
            setState(STATE_NONE);
        }
        else
        {
            setState(STATE_CONNECTED);
        }

        // notify cancel connecting thread
        if(is_Connect_Cliqued&&address!=null)
        {
            int position = mgetDeviceposition(address);
            if (position != -1)
            {
                mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);

            }
            int i = mCallbacks.beginBroadcast();
            while (i>0)
            {
                i--;
                try
                {
                    //  reset status of device so we can reconnect
                    mCallbacks.getBroadcastItem(i).notifyCancelConnectionAttempt(address);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
    /**
     * get the position of the device in the displayed list, or -1
     **/
    public static int mgetDeviceposition(String address){
        if(mdevicesArrayList!=null){
            for(int index=0; index<mdevicesArrayList.size(); index++)
            {
                if(address.equals(mdevicesArrayList.get(index).getAddress()))
                {
                    return index;
                }
            }
        }
        return -1;
    }
    /**
     * add the connected devices to list debug
     **/
    private synchronized void AddConnectedDevice(BluetoothDevice device){
        // The break is required: removing from mDevicesList inside a for-each and then continuing
        // would throw ConcurrentModificationException.
        for(Device a : mDevicesList)
        {
            if(a.equals(device))
            {
                mDevicesList.remove(a);
                break;
            }
        }
        Device Dev = new Device();
        // The name is set to the address, not to the device name.
        Dev.setName(device.getAddress());
        Dev.setAddress(device.getAddress());
        Dev.setmDevice(device);
        Dev.setConnected(true);
        mDevicesList.add(Dev);
    }
    /**
     * Pair or connect to a device
     * if the device is not paired try to pair it
     * if the device is paired we try to connect to it
     * */
    private void launchPrepareConnection(BluetoothDevice mDeviceToPair)// if the device is not paired try to pair it
    {
        // BOND_NONE starts pairing and BOND_BONDED connects at once. Any other state (bonding in
        // progress) is only recorded, so the bond receiver can connect when bonding completes.
        if(mDeviceToPair.getBondState() == BluetoothDevice.BOND_NONE)
        {
            Log.i(TAG, "Device not paired try bound it");
            paireDevice(mDeviceToPair);
        }else
        if(mDeviceToPair.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            try
            {
                Log.i(TAG, "Device is paired => connect it");
                mBinder.connect(mDeviceToPair);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }else
        {
            Log.i(TAG, "Device is bounding");
            bond_state = STATE_BONDING;
            boundDevice = mDeviceToPair;
        }
    }
    /**
     * createBond is called by reflection and only starts pairing; the outcome arrives later as
     * ACTION_BOND_STATE_CHANGED, handled in mReceiver.
     */
    public void paireDevice(BluetoothDevice mDeviceToPair)
    {
        bond_state = STATE_BONDING;
        // try to pair the device using createBond
        try
        {
            boundDevice = mDeviceToPair;
            unboundDevice = null;
            Log.i(TAG, "Start Pairing...");
            // look up the createBond method by reflection
            Method method = mDeviceToPair.getClass().getMethod("createBond",(Class[]) null);
            //invoke a class method
            method.invoke(mDeviceToPair,(Object[]) null);
            Log.i(TAG, "Pairing finished.");
        }catch (Exception e)
        {
            Log.e(TAG, "Pairing failed ... ", e);
            // If the device is already bonded or bonding, the pairing state is kept, because the
            // bond receiver will complete the connection.
            if(mDeviceToPair.getBondState() == BluetoothDevice.BOND_BONDED || mDeviceToPair.getBondState() == BluetoothDevice.BOND_BONDING)
                return;
            // set device row from conecting to disconnected
            int position = mgetDeviceposition(mDeviceToPair.getAddress());
            if (position != -1)
            {
                mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
            }
            boundDevice=null;
            connectionFailed(mDeviceToPair);
            return;
        }
    }
    // this function is not used
    private void unpairDevice(BluetoothDevice mDeviceToUnPair)
    {
        bond_state = STATE_UNBONDING;
        try
        {
            boundDevice = null;
            unboundDevice = mDeviceToUnPair;
            Method unpair = mDeviceToUnPair.getClass().getMethod("removeBond", (Class[]) null);
            unpair.invoke(mDeviceToUnPair, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * bond_state and the pending devices are reset only when the reflective cancelBondProcess call
     * does not throw.
     */
    private void cancelBond(BluetoothDevice device)
    {
        try
        {
            Method method = device.getClass().getMethod("cancelBondProcess",(Class[]) null);
            method.invoke(device, (Object[]) null);
            Log.i(TAG,"cancelBond done");
            bond_state = CommunicationService.STATE_BOND_NONE;
            boundDevice = null;
            unboundDevice = null;

            int position = mgetDeviceposition(device.getAddress());
            if(position!=-1)
            {
                mdevicesArrayList.get(position).setStatus(Device.STATE_IDLE);
                mEnableAllDeviceRow();
            }
            int i = mCallbacks.beginBroadcast();
            while (i>0)
            {
                i--;
                try
                {
                    Log.i(TAG, "call notifyCancelConnectionAttempt callback");
                    mCallbacks.getBroadcastItem(i).notifyCancelConnectionAttempt(device.getAddress());
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }
        catch (Exception ex)
        {
            Log.w(TAG,"cancelBond failed !!!");
            ex.printStackTrace();
        }
    }
    /**
     * enable all device rows
     */
    public void mEnableAllDeviceRow()
    {
        for (int i = 0; i < mdevicesArrayList.size(); i++)
        {
            mdevicesArrayList.get(i).setEnable(true);
        }
    }
    /**
     * launch connection thread
     */
    private class ConnectThread extends Thread
    {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private int selectedPosition=0;
        private boolean isCanceled;
        private int nbrTentative=0;
        public ConnectThread(BluetoothDevice device,int position)
        {
            mmDevice = device;
            selectedPosition= position;
            BluetoothSocket tmp = null;

            try
            {
                // If the socket cannot be created, mmSocket stays null and each connect attempt
                // fails as an IOException would.
                tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
            catch (Exception e)// error in bluetooth callback
            {
                e.printStackTrace();
            }
            mmSocket = tmp;
            isCanceled=false;
        }
        private void connectToDevice()
        {
            try
            {
                Runnable runnable = new Runnable()// if connect timeout
                {
                    public void run()
                    {
                        ConnectThread connectThread = mConnectThread;
                        // Another thread may have ended the attempt and cleared the field.
                        if (connectThread == null) return;
                        connectionImpossible(connectThread.mmDevice);
                        connectThread.cancel();
                    }
                };
                // Timeout runnables are keyed by device address, so a retry replaces the earlier
                // entry. Each attempt must remove its own runnable before the next put, or the
                // earlier timer can no longer be cancelled.
                mCnxTimeoutRunnables.put(mmDevice.getAddress(),runnable);
                // WAIT_CONNECTION_ATEMPT is in milliseconds: 40000 gives each attempt 40 s. When
                // it fires, the runnable reports connectionImpossible and cancels whatever
                // mConnectThread holds at that moment, if anything.
                mCnxTimeoutHandler.postDelayed(runnable,WAIT_CONNECTION_ATEMPT);
                nbrTentative++;
                if (mmSocket == null) throw new IOException("no RFCOMM socket for " + mmDevice.getAddress());
                // connect() blocks until the link is up or it throws; cancel() closing the socket
                // from another thread is what ends a blocked attempt.
                mmSocket.connect();
            }
            catch (IOException connectException)
            {
                mCnxTimeoutHandler.removeCallbacks(mCnxTimeoutRunnables.get(mmDevice.getAddress()));
                mCnxTimeoutRunnables.remove(mmDevice.getAddress());

                // Each run allows at most two connect attempts: after the first IOException the
                // timeout runnable is removed and connectToDevice calls itself once more; a second
                // failure reports connectionFailed and stops.
                if(nbrTentative==1)
                {
                    connectToDevice();// reconnect to device after it failed
                }
                else
                {
                    Log.i(TAG, "BE2 :" + connectException.toString());
                    connectException.printStackTrace();
                    connectionFailed(mmDevice);// cancel
                    isCanceled =true;
                    return;
                }
            }
        }
        public void run()
        {
            Log.i(TAG, "BEGIN mConnectThread");
            mAdapter.cancelDiscovery();
            nbrTentative=0;
            connectToDevice();
            // cancel() resets nbrTentative to 0, so an IOException caused by a cancel skips the
            // single retry and goes straight to the failure branch, which sets isCanceled and
            // returns before any slot is filled.
            if(isCanceled)return; // the connection may be cancelled by connectionFailed() in connectToDevice() method, so the socket may be null
            mCnxTimeoutHandler.removeCallbacks(mCnxTimeoutRunnables.get(mmDevice.getAddress()));
            mCnxTimeoutRunnables.remove(mmDevice.getAddress());

            /**
             * After successfully connecting to the bluetooth module, the list will be initialized
             * */
            synchronized (CommunicationService.this) {
                mConnectThread = null;
            }
            // selectedPosition comes from getAvailablePositionIndexForNewConnection, so it is
            // either an existing null slot or exactly the list size. Filling all three lists here
            // keeps them the same length.
            if(selectedPosition< mDeviceAddresses.size())
            {
                mDeviceAddresses.set(selectedPosition, mmDevice.getAddress());
                mDeviceNames.set(selectedPosition, mmDevice.getName());
                mSockets.set(selectedPosition, mmSocket);
            }else
            {
                mDeviceAddresses.add(mmDevice.getAddress());
                mDeviceNames.add(mmDevice.getName());
                mSockets.add(mmSocket);
            }
            connected(mmSocket, mmDevice, selectedPosition);
        }
        public BluetoothDevice getConnectingDevice()
        {
            // The device the socket was asked of, which also holds when no socket was made.
            return mmDevice;
        }

        public void cancel()
        {
            try
            {
                nbrTentative=0;
                isCanceled =true;
                mmSocket.close();
                mCnxTimeoutHandler.removeCallbacks(mCnxTimeoutRunnables.get(mmDevice.getAddress()));
                mCnxTimeoutRunnables.remove(mmDevice.getAddress());
            }
            catch (Exception e)// in bluetooth callback
            {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
    /**
     * This is the method keeps trace of changing bluetooth states
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "*** onReceive action : "+action+"***");

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))// this receiver is Called when a device disconnects
            {
                BluetoothDevice b_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG,"*** ACTION_ACL_DISCONNECTED *** "+b_device.getName()+" is "+b_device.getBondState());

                // A disconnect counts as a lost connection only for a device that holds a slot
                // while the service is CONNECTED.
                if(getPositionIndexOfDevice(b_device)!=-1&&mState==STATE_CONNECTED)
                {
                    Log.i(TAG,"*** ACTION_ACL_DISCONNECTED *** Connection is lost");
                    connectionLost(b_device);
                }

            } else
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))// bluetooth adapter state changed
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Log.d("STATE", "state=" + state);
                // Only STATE_TURNING_OFF is acted on; other adapter states are ignored.
                if(BluetoothAdapter.STATE_TURNING_OFF == state)
                {
                    BluetoothDeviceTurnedOff();
                }
            }else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) // pairing states
            {
                Log.i(TAG, "--- ACTION_BOND_STATE_CHANGED ---");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

                // Bond events are handled only while this service started a pair or unpair
                // (bond_state not STATE_BOND_NONE) and the event carries a device and a bond
                // state.
                if(bond_state != STATE_BOND_NONE && device!=null&&bondState!=-1)
                {
                    String adress=device.getAddress();
                    if(adress!=null)
                        if(boundDevice!=null||unboundDevice!=null)// check if paired or unpaired
                        {
                            if(boundDevice!=null&&adress.equalsIgnoreCase(boundDevice.getAddress()))
                            {
                                Log.i(TAG, "*** Device Name "+ device.getName()+"***");
                                Log.i(TAG, "*** Device adresse  "+ device.getAddress()+"***");
                                Log.i(TAG, "*** bondState "+ bondState+"***");
                                // Only a BONDING to BONDED transition triggers a connect.
                                // bond_state is reset even if the connect throws.
                                if(bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING)
                                {
                                    Log.i(TAG, "*** previousBondState "+ previousBondState+"***");
                                    Log.i(TAG, "device is now paired try to connect it");
                                    try
                                    {

                                        boundDevice = null;
                                        unboundDevice = null;
                                        mBinder.connect(device);
                                        bond_state = STATE_BOND_NONE;
                                    }
                                    catch (RemoteException e)
                                    {
                                        e.printStackTrace();
                                        bond_state = STATE_BOND_NONE;
                                    }

                                }else
                                if(bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING)
                                {
                                    connectionFailed(device);
                                    bond_state = STATE_BOND_NONE;
                                }
                            }
                            if(unboundDevice!=null&&adress.equalsIgnoreCase(unboundDevice.getAddress()))
                            {
                                //unbond code

                                Log.i(TAG, "*** Device Name "+ device.getName()+"***");
                                Log.i(TAG, "*** Device adresse  "+ device.getAddress()+"***");
                                Log.i(TAG, "*** bondState "+ bondState+"***");
                                // After an unpair completes, PAIRE_DEVICE is posted; the handler
                                // pairs again 3000 ms later only if bond_state is still
                                // STATE_UNBONDING.
                                if(bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED)
                                {
                                    unboundDevice = null;
                                    mhandler.sendMessage(Message.obtain(null, PAIRE_DEVICE, device));
                                }
                            }
                        }
                }
            }
        }
    };

    /**
     * Handle the Bluetooth adapter turning off
     */
    public void BluetoothDeviceTurnedOff(){
        Log.i(TAG, "*** BluetoothDeviceTurnedOff ***");
        // Unlike stop, this keeps the receiver registered and also empties mConnThreads, so the
        // next connection starts at position 0.
        cancelConnectingOperation(false);
        for(int i=0; i<mConnThreads.size();i++){
            if(mConnThreads.get(i)!=null)
            {
                mConnThreads.get(i).cancel();
                mConnThreads.set(i, null);
            }
        }
        mConnThreads.clear();
        mDeviceNames.clear();
        mDeviceAddresses.clear();
        mSockets.clear();
        setState(STATE_NONE);
        mSetStateIdleAllDeviceRow();
        // notify the callbacks that bluetooth was turned off
        int i = mCallbacks.beginBroadcast();
        while (i>0) {
            i--;
            try {
                Log.i(TAG, "call notificationBluetoothTurnedOFF callback");
                mCallbacks.getBroadcastItem(i).notificationBluetoothTurnedOFF();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
    public void mSetStateIdleAllDeviceRow(){
        if (mdevicesArrayList == null) return;
        for (int i=0; i < mdevicesArrayList.size(); i++){
            mdevicesArrayList.get(i).setEnable(true);
            mdevicesArrayList.get(i).setStatus(Device.STATE_IDLE);
        }
    }

    /** receives objects emitted by : CommunicationService()
     * PAIRE_DEVICE for pairing device
     * DISCONNECT_DEVICE to disconnect a device
     * CANCEL_BOND to cancel pairring
     **/
    Handler mhandler = new Handler() // receive and execute pairing , unpairing functions
    {
        @Override
        public void handleMessage(Message message) {
            BluetoothDevice device;
            switch (message.what)
            {
                case PAIRE_DEVICE:// pairing a device
                    final BluetoothDevice deviceToPair = (BluetoothDevice) message.obj;
                    mhandler.postDelayed(new Runnable() {
                        public void run()
                        {
                            Log.e(TAG, "if device is not paired --> paire it ");
                            if (bond_state == STATE_UNBONDING)
                            {
                                paireDevice(deviceToPair);
                            }
                        }
                    }, 3000);
                    break;
                case CANCEL_BOND:// cancelling bond
                    device = (BluetoothDevice) message.obj;
                    cancelBond(device);
                    break;
                case DISCONNECT_DEVICE:// disconnecting a paired device
                    device = (BluetoothDevice) message.obj;
                    disconnectDevice(device);
                    break;
            }
        }
    };
    // disconnect a connected device
    public void disconnectDevice(BluetoothDevice device)
    {
        int position=getPositionIndexOfDevice(device);
        if(position!=-1)
        {
            // Slot entries are cleared only when a ConnectedThread exists at that position.
            if(mConnThreads.get(position)!=null)
            {
                mConnThreads.get(position).cancel();
                mConnThreads.set(position, null);
                mDeviceAddresses.set(position, null);
                mDeviceNames.set(position, null);
                mSockets.set(position, null);
            }
            if(mState==STATE_CONNECTED)
            {
                if(!isServiceStillConnected()) // check if service is still connected to another device
                {
                    setState(STATE_NONE);
                }else
                {
                    Log.i(TAG, "Service is still connected to another device");
                }
            }
        }else
        {
            Log.d(TAG, "this device is not connected !!!");
        }
    }
    /**
     * Return the name of the last device a connection was requested for
     */
    public static String getDeviceName()
    {
        return mBluetoothDeviceName;
    }

    /**
     * Return the Serial Number of the connected device
     *
     * @return the Serial Number, or "0" if it could not be read
     */

    public static String getDeviceSerial()
    {
        // Any exception while reading the serial number gives "0".
        int serialNumber = 0;
        try
        {
            serialNumber = ModbusInterface.getInstrumentSerialNumber();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            serialNumber = 0;
        }
        return String.valueOf(serialNumber);
    }

    private static BluetoothDevice mDevice;

    public void getBluetoothNameOfDevice(String address)
    {
    }
    public void stopBTConnexionOfConnectedDevices()
    {
    }

    public static BluetoothDevice getmDevice() {
        return mDevice;
    }

    /**
     * SetmDevice
     */
    private void setmDevice(BluetoothDevice mDevice_)
    {
        if (mDevice_ != null)
        {
            // Stores the object the default adapter returns for the same address, not the
            // argument.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDevice_.getAddress());
        }
        else
        {
            Log.e(TAG, "Failed to copy BluetoothDevice, null value");
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final OutputStream mmOutStream;
        private final InputStream mmInStream;
        BluetoothDevice device;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread");
            mmSocket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            device = mmSocket.getRemoteDevice();
            // The device is added to mDevicesList as connected before the streams are obtained.
            AddConnectedDevice(device);
            Log.e(TAG,"connect "+device.getName());
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        public BluetoothDevice getConnectedDevice()
        {
            return device;
        }
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }
        /**
         * If close() throws, Modbus is not stopped and the device is not marked disconnected.
         */
        public void cancel() {
            Log.e(TAG,"disconnect "+device.getName());
            try {
                mmSocket.close();
                if (ModbusInterface.isInitialized()) {
                    ModbusInterface.StopModbus();
                }
                SetDisconnectedDevice(device);
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    public final ICommunicationService.Stub mBinder = new ICommunicationService.Stub() {
        @Override
        public void registerCallBack(ICommunicationServiceCallBack callback) throws RemoteException {
            if (callback != null) {
                Log.i(TAG, "registerCallBack");
                mCallbacks.register(callback);
            }
        }

        @Override
        public void stopBTConnectionOfDevice(String mac_address) {
        }

        @Override
        public void unregisterCallBack(ICommunicationServiceCallBack callback) throws RemoteException {
            if (callback != null) {
                Log.i(TAG, "unregisterCallBack");
                // Remove the listener
                mCallbacks.unregister(callback);
            }
        }

        // A device that already holds a slot is ignored. Otherwise: pick a slot, cancel any
        // pending attempt, cancel a thread still in that slot, then start a new ConnectThread.
        @Override
        synchronized public void connect(BluetoothDevice device) throws RemoteException {
            if ( getPositionIndexOfDevice(device) == -1)     {
                Log.d(TAG, "connect to: " + device);
                mBluetoothDeviceName = device.getName();
                final int position = getAvailablePositionIndexForNewConnection(device);
                Log.d(TAG, "Position= " + position);

                // Cancel any thread attempting to make a connection
                if (mState == STATE_CONNECTING) {
                    if (mConnectThread != null) {
                        // The attempt running now, not the one started below.
                        final ConnectThread connectThread = mConnectThread;
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connectThread.cancel();
                                if (mConnectThread == connectThread) mConnectThread = null;
                            }
                        });
                        thread.start();
                    }
                }

                // Cancel any thread currently running a connection
                if (position < mDeviceAddresses.size() && mConnThreads.get(position) != null) {
                    mConnThreads.get(position).cancel();
                    mConnThreads.set(position, null);
                }

                // Start the thread to connect with the given device
                mConnectThread = new ConnectThread(device, position);
                mConnectThread.start();
                setState(STATE_CONNECTING);
            }else
            {
                Log.d(TAG, "device Already Connected !!!");
            }
        }
        @Override
        synchronized public void disconnect(BluetoothDevice device) throws RemoteException//disconnect a device
        {
            // Disconnects go through mhandler, so disconnectDevice runs on the handler thread, not
            // on the binder thread.
            mhandler.sendMessage(Message.obtain(null, DISCONNECT_DEVICE,device));
        }

        @Override
        public List<Device> getmdevicesArrayList() throws RemoteException
        {
            Log.d(TAG, "Enter  getmdevicesArrayList");
            return mdevicesArrayList;
        }
        @Override
        public List<Device> getAllConnectedDevices() throws RemoteException
        {
            return mDevicesList;
        }
        @Override
        public void setmdevicesArrayList(List<Device> listToSet) throws RemoteException {
            Log.d(TAG, "Enter  setmdevicesArrayList");
            mdevicesArrayList=listToSet;
        }
        @Override
        public int getServiceState() throws RemoteException {
            return mState;
        }
        @Override
        public boolean isDeviceConnected(BluetoothDevice device) throws RemoteException
        {
            return chechDeviceConnected(device);
        }
        @Override
        public  boolean isDeviceConnecting(BluetoothDevice device) throws RemoteException
        {
            return chechDeviceConnecting(device);
        }

        public boolean getCurrentStatusOfDevice(String mac) {
            for ( Device dev : mDevicesList)
            {
                if(dev.getAddress().equals(mac)){
                    return dev.isRecording();
                }
            }
            return false;
        }

        @Override
        public void cancelConnectingThread(boolean is_Connect_Cliqued)
                throws RemoteException {
            cancelConnectingOperation(is_Connect_Cliqued);
        }
        @Override
        public int getDeviceposition(String address) throws RemoteException {
            return mgetDeviceposition(address);
        }
        @Override
        public void clearConnectedList() throws RemoteException {
            if(mDevicesList!=null){
                // Iterator.remove is used so disconnected entries can be dropped while iterating.
                Iterator<Device> iter = mDevicesList.iterator();
                while(iter.hasNext())
                    if(!iter.next().isConnected())iter.remove();
            }
        }
        @Override
        public List<Device> setAllConnectedDevicesActive() throws RemoteException {
            // Rebuilt from the non-null ConnectedThreads whose device is set.
            mlistActiveDevice.clear();
            for(ConnectedThread connThread : mConnThreads)
            {
                if(connThread!=null)
                {
                    if(connThread.getConnectedDevice()!=null)
                    {
                        mlistActiveDevice.add(new Device(connThread.getConnectedDevice()));
                    }
                }
            }
            return mlistActiveDevice;
        }
        @Override
        public void prepareConnection(BluetoothDevice device)
                throws RemoteException {
            launchPrepareConnection(device);
        }
        @Override
        public int getServiceBondState() throws RemoteException {
            return bond_state;
        }
        @Override
        public void launchCancelBond(BluetoothDevice device)
                throws RemoteException {
            mhandler.sendMessage(Message.obtain(null, CANCEL_BOND,device));
        }
        @Override
        public int getServiceNumberDeviceConnected() throws RemoteException {
            return getNumberDeviceConnected();
        }

        // those are for MTX2 process
        @Override
        public void getFirmwareVersion() throws RemoteException {
            // Only the message code is sent, with no payload; CommunicationServiceHandler acts on
            // it.
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_GET_FIRMWARE_VERSION));
        }

        @Override
        public void getModel() throws RemoteException {
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_GET_MODEL));
        }

        @Override
        public void getGaranteeNum() throws RemoteException {
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_GET_GARANTEE_NUM));
        }


        @Override
        public void getdeviceDate() throws RemoteException {
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_GET_DEVICE_DATE));
        }


        @Override
        public void setdeviceDate() throws RemoteException {
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_SET_DEVICE_DATE));
        }

        @Override
        public void getdeviceMeasure() throws RemoteException {
            communication_handler.sendMessage(Message.obtain(null, CommunicationServiceHandler.MSG_GET_DEVICE_MEASURE));
        }
    };
}

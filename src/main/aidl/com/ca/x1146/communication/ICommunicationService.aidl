package com.ca.x1146.communication;

import android.bluetooth.BluetoothDevice;
import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.ICommunicationServiceCallBack;

/** CommunicationService's binder: connection to the meter and the Modbus requests. */
interface ICommunicationService {
    void registerCallBack(ICommunicationServiceCallBack callback);
    void unregisterCallBack(ICommunicationServiceCallBack callback);
    void stopBTConnectionOfDevice(String mac_address);
    void connect(in BluetoothDevice device);
    void disconnect(in BluetoothDevice device);
    List<Device> getmdevicesArrayList();
    List<Device> getAllConnectedDevices();
    void setmdevicesArrayList(in List<Device> listToSet);
    int getServiceState();
    boolean isDeviceConnected(in BluetoothDevice device);
    boolean isDeviceConnecting(in BluetoothDevice device);
    void cancelConnectingThread(boolean is_Connect_Cliqued);
    int getDeviceposition(String address);
    void clearConnectedList();
    List<Device> setAllConnectedDevicesActive();
    void prepareConnection(in BluetoothDevice device);
    int getServiceBondState();
    void launchCancelBond(in BluetoothDevice device);
    int getServiceNumberDeviceConnected();
    void getFirmwareVersion();
    void getModel();
    void getGaranteeNum();
    void getdeviceDate();
    void setdeviceDate();
    void getdeviceMeasure();
}

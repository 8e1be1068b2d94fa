/*
 * Receives the communication service's notifications through the ICommunicationServiceCallBack
 * binder stub. By default every notification does nothing but write one info log line naming the
 * event and the activity the callback was built for. A subclass that overrides a notification
 * loses that log line unless it calls super.
 */
package com.ca.x1146.communication;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;
import android.util.Log;

/**
 * The callback every screen registers with CommunicationService. Each notification is logged here;
 * screens override the ones they act on and may call super first.
 */
public class InstanceCommunicationCallBack extends ICommunicationServiceCallBack.Stub {

    private static final String TAG = InstanceCommunicationCallBack.class.getSimpleName();

    /**
     * Protected so that overriding screens can reach their activity. It may be null, which only
     * turns the log suffix into "?".
     */
    protected Activity mActivity;

    public InstanceCommunicationCallBack(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds the line as event name, arrow, activity class, for example "measureReceived ->
     * MainActivity". The notification's arguments, such as the device or the address, are never
     * logged.
     */
    private void log(String event) {
        Log.i(TAG, event + " -> " + (mActivity == null ? "?" : mActivity.getClass().getSimpleName()));
    }

    @Override
    public void notificationConnectionFailed(BluetoothDevice device) throws RemoteException {
        log("notificationConnectionFailed");
    }

    @Override
    public void notificationConnectionImpossible(BluetoothDevice device) throws RemoteException {
        log("notificationConnectionImpossible");
    }

    @Override
    public void notificationConnectionLost(BluetoothDevice device) throws RemoteException {
        log("notificationConnectionLost");
    }

    @Override
    public void notificationDeviceConnected(String address) throws RemoteException {
        log("notificationDeviceConnected");
    }

    @Override
    public void notifyCancelConnectionAttempt(String address) throws RemoteException {
        log("notifyCancelConnectionAttempt");
    }

    @Override
    public void notificationBluetoothTurnedOFF() throws RemoteException {
        log("notificationBluetoothTurnedOFF");
    }

    @Override
    public void measureReceived(Measure measure) throws RemoteException {
        // Only the event name is logged here. The Measure itself is dropped unless a subclass
        // handles it.
        log("measureReceived");
    }

    @Override
    public void firmwareVersionReceived(String version) throws RemoteException {
        log("firmwareVersionReceived");
    }

    @Override
    public void modelReceived(int model) throws RemoteException {
        log("modelReceived");
    }

    @Override
    public void garanteeNumReceived(int garanteeNum) throws RemoteException {
        log("garanteeNumReceived");
    }

    @Override
    public void deviceDateReceived(String date) throws RemoteException {
        log("deviceDateReceived");
    }

    @Override
    public void deviceDateUpdatedSuccessfully(String date) throws RemoteException {
        log("deviceDateUpdatedSuccessfully");
    }

    @Override
    public void deviceDateFailUpdated() throws RemoteException {
        log("deviceDateFailUpdated");
    }
}

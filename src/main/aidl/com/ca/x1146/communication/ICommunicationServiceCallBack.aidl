package com.ca.x1146.communication;

import android.bluetooth.BluetoothDevice;
import com.ca.x1146.communication.Measure;

/** What CommunicationService and its handler report to the screens. */
interface ICommunicationServiceCallBack {
    void notificationConnectionFailed(in BluetoothDevice device);
    void notificationConnectionImpossible(in BluetoothDevice device);
    void notificationConnectionLost(in BluetoothDevice device);
    void notificationDeviceConnected(String address);
    void notifyCancelConnectionAttempt(String address);
    void notificationBluetoothTurnedOFF();
    void measureReceived(in Measure measure);
    void firmwareVersionReceived(String version);
    void modelReceived(int model);
    void garanteeNumReceived(int garanteeNum);
    void deviceDateReceived(String date);
    void deviceDateUpdatedSuccessfully(String date);
    void deviceDateFailUpdated();
}

/*
 * Runs instrument queries on a Handler. handleMessage sends each message code to one method, which
 * makes a single ModbusInterface call and then delivers the outcome to every callback registered
 * in CommunicationService.mCallbacks. Each delivery follows the same sequence: beginBroadcast
 * gives the callback count, a loop walks the indices from that count down to zero, and
 * finishBroadcast closes it. A failed Modbus call is logged; only a failed measure read also
 * reports the connection as lost, and only a failed date set tells callbacks about the failure.
 */
package com.ca.x1146.communication;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 * Handles requests to the instrument over Modbus and broadcasts
 * the results to the registered service callbacks.
 */
public class CommunicationServiceHandler extends Handler {
    public static final String TAG = "ServiceCommHandler";

    /**
     * Loop counter shared by every request method except the measure one. Each beginBroadcast call
     * overwrites it and the loop counts it down, so it holds zero after any completed broadcast.
     */
    int broadcastIndex = 0;

    /**
     * Values of Message.what recognised by handleMessage; any other value only logs a line and is
     * otherwise ignored.
     */
    static final int MSG_GET_FIRMWARE_VERSION = 1;
    static final int MSG_GET_MODEL = 2;
    static final int MSG_GET_GARANTEE_NUM = 3;
    static final int MSG_GET_DEVICE_DATE = 4;
    static final int MSG_SET_DEVICE_DATE = 5;
    static final int MSG_GET_DEVICE_MEASURE = 6;



    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case MSG_GET_FIRMWARE_VERSION: {
                getFiremwareVersion();
                break;
            }

            case MSG_GET_MODEL: {
                getModelName();
                break;
            }

            case MSG_GET_GARANTEE_NUM:
                getGaranteeNum();
                break;
            case MSG_GET_DEVICE_DATE:
                getDeviceDate();
                break;
            case MSG_SET_DEVICE_DATE:
                setDeviceDate();
                break;

            case MSG_GET_DEVICE_MEASURE: {
                getDeviceMeasure();
                break;
            }
            default: {
                Log.i(TAG, "case default");
            }
        }
    }

    /**
     * Reads one measure and pushes it to each callback through measureReceived. Returns the
     * measure, or null when the read throws or yields null. A thrown read reports the current
     * device to CommunicationService.connectionLost before returning null.
     */
    private Measure getDeviceMeasure() {
        Measure measure=null;
        Log.i(TAG, "case MSG_GET_DEVICE_MEASURE");
        try {measure = ModbusInterface.getMeasure();
        } catch (Exception e) {
            Log.e(TAG, " getMeasure Failed ", e);
            CommunicationService.connectionLost(CommunicationService.getmDevice());
            return null;
        }
        if(measure != null) {
            // Uses a local counter instead of broadcastIndex. With 3 callbacks the loop visits
            // indices 2, 1 and 0 in that order.
            int measureIndex = CommunicationService.mCallbacks.beginBroadcast();
            if (measureIndex > 0) {
                while (measureIndex > 0) {
                    measureIndex--;
                    try {
                        Log.i(TAG, "call measureReceived");
                        CommunicationService.mCallbacks.getBroadcastItem(measureIndex).measureReceived(measure);
                    } catch (RemoteException e) {
                        // A callback that throws RemoteException is logged and skipped, so the
                        // remaining callbacks still get the measure.
                        Log.e(TAG, " Broadcast  measureReceived Failed ", e);

                    }
                }
            }

            // Runs whenever beginBroadcast ran, even when no callbacks were registered and the
            // loop did nothing.
            CommunicationService.mCallbacks.finishBroadcast();
        }
        return measure;
    }

    /**
     * Skips the broadcast when the read throws or returns null; no connection-lost report is made
     * on failure.
     */
    private void getFiremwareVersion() {
        Log.i(TAG, "case MSG_GET_FIRMWARE_VERSION");
        String firmWareVersion=null;
        try {firmWareVersion = ModbusInterface.getInstrumentFirmwareVersion();
        } catch (Exception e) {
            Log.e(TAG, " Modbus_GetFirmwareVersion Failed ", e);
            return;
        }
        if(firmWareVersion != null){
            broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
            if (broadcastIndex > 0) {
                while (broadcastIndex > 0) {
                    broadcastIndex--;
                    try {
                        Log.i(TAG, "call FirmwareVersionReceived");
                        CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).firmwareVersionReceived(firmWareVersion);
                    } catch (RemoteException e) {
                        Log.e(TAG, " Broadcast  FirmwareVersionReceived Failed ", e);

                    }
                }
            }

            CommunicationService.mCallbacks.finishBroadcast();
        }
    }

    /**
     * Unlike the firmware and model requests, the returned date is broadcast without checking its
     * value.
     */
    private void getDeviceDate(){
        Log.i(TAG, "case MSG_GET_DEVICE_DATE");
        String date= null;
        try {date = ModbusInterface.getSystemDate();
        } catch (Exception e) {
            Log.e(TAG, " getSystemDate Failed ", e);
            return;
        }
        broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
        if (broadcastIndex > 0) {
            while (broadcastIndex > 0) {
                broadcastIndex--;
                try {
                    Log.i(TAG, "call deviceDateReceived");
                    CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).deviceDateReceived(date);
                } catch (RemoteException e) {
                    Log.e(TAG, " Broadcast  deviceDateReceived Failed ", e);

                }
            }
        }

        CommunicationService.mCallbacks.finishBroadcast();
    }
    /**
     * Calls setSystemDate, which takes no argument here, and reports the outcome. On an exception
     * each callback gets deviceDateFailUpdated; otherwise each gets deviceDateUpdatedSuccessfully
     * with the returned string.
     */
    private void setDeviceDate(){
        Log.i(TAG, "case MSG_SET_DEVICE_DATE");
        String date= null;
        try {date = ModbusInterface.setSystemDate();
        } catch (Exception e) {
            Log.e(TAG, " setSystemDate Failed ", e);
            // The failure path runs its own full begin/loop/finish cycle with the shared counter
            // before returning.
            broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
            if (broadcastIndex > 0) {
                while (broadcastIndex > 0) {
                    broadcastIndex--;
                    try {
                        Log.i(TAG, "call deviceDateReceived");
                        CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).deviceDateFailUpdated();
                    } catch (RemoteException e1) {
                        Log.e(TAG, " Broadcast  deviceDateReceived Failed ", e1);

                    }
                }
            }

            CommunicationService.mCallbacks.finishBroadcast();
            // Returning here stops the success broadcast below from also being sent after a
            // failure.
            return;
        }
        broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
        if (broadcastIndex > 0) {
            while (broadcastIndex > 0) {
                broadcastIndex--;
                try {
                    Log.i(TAG, "call deviceDateReceived");
                    CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).deviceDateUpdatedSuccessfully(date);
                } catch (RemoteException e) {
                    Log.e(TAG, " Broadcast  deviceDateReceived Success ", e);

                }
            }
        }

        CommunicationService.mCallbacks.finishBroadcast();
    }

    /**
     * The model number starts at 0 and a read that yields 0 is treated as no result, so no
     * broadcast is made.
     */
    private void getModelName(){
        Log.i(TAG, "case MSG_GET_MODEL");
        int  modelnumber=0;
        try {modelnumber = ModbusInterface.getInstrumentModel();
        } catch (Exception e) {
            Log.e(TAG, " getModelName Failed ", e);
            return;
        }
        if(modelnumber != 0) {
            broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
            if (broadcastIndex > 0) {
                while (broadcastIndex > 0) {
                    broadcastIndex--;
                    try {
                        Log.i(TAG, "call modelReceived");
                        CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).modelReceived(modelnumber);
                    } catch (RemoteException e) {
                        Log.e(TAG, " Broadcast  modelReceived Failed ", e);

                    }
                }
            }

            CommunicationService.mCallbacks.finishBroadcast();
        }
    }

    /**
     * Sends the value from getInstrumentSerialNumber to garanteeNumReceived. Once the read
     * succeeds, any value, including 0, is broadcast.
     */
    private void getGaranteeNum(){
        Log.i(TAG, "case MSG_GET_GARANTEE_NUM");
        int  garanteeNum=0;
        try {garanteeNum = ModbusInterface.getInstrumentSerialNumber();
        } catch (Exception e) {
            Log.e(TAG, " getInstrumentSerialNumber Failed ", e);
            return;
        }
        broadcastIndex = CommunicationService.mCallbacks.beginBroadcast();
        if (broadcastIndex > 0) {
            while (broadcastIndex > 0) {
                broadcastIndex--;
                try {
                    Log.i(TAG, "call garanteeNumReceived");
                    CommunicationService.mCallbacks.getBroadcastItem(broadcastIndex).garanteeNumReceived(garanteeNum);
                } catch (RemoteException e) {
                    Log.e(TAG, " Broadcast  garanteeNumReceived Failed ", e);

                }
            }
        }

        CommunicationService.mCallbacks.finishBroadcast();
    }

}

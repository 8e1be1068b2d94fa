/*
 * Holds one instrument's identity, connection state and flags, along with the BluetoothDevice it
 * came from. It is Parcelable so it can be passed between components. writeToParcel and
 * readFromParcel must use the same field order. Two devices count as equal when their addresses
 * match, and a Device also equals a BluetoothDevice with the same address.
 */
package com.ca.x1146.communication;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is a data structure for device's info.
 */
public class Device implements Parcelable {
    public String Name;
    public String Address;
    public int Status;
    public boolean Recording;
    public boolean Enable;
    public String SerialNum;
    public BluetoothDevice mDevice;
    public boolean Connected;

    /**
     * Values for Status; the two argument-taking constructors start at STATE_IDLE. Connection is
     * also tracked separately by the Connected flag, which no constructor sets.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Leaves every field at its Java default: null strings, status 0 (STATE_IDLE) and false flags.
     */
    public Device() {
    }

    /**
     * No BluetoothDevice is attached, so mDevice stays null; the serial number starts as an empty
     * string.
     */
    public Device(String devicename, String deviceAddress, boolean enable) {
        this.Name = devicename;
        this.Address = deviceAddress;
        this.SerialNum = "";
        this.Enable = enable;
        this.Status = STATE_IDLE;

    }

    /**
     * Name and address are copied once from the BluetoothDevice; getName may return null.
     */
    public Device(BluetoothDevice device) {
        this.Name = device.getName();
        this.Address = device.getAddress();
        this.mDevice = device;
        this.SerialNum = "";
        this.Enable = true;
        this.Status = STATE_IDLE;
    }

    public Device(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        this.Address = address;
    }

    public int getStatus() {
        return Status;
    }


    public void setStatus(int status) {
        this.Status = status;
    }

    public boolean isRecording() {
        return Recording;
    }

    public void setRecording(boolean recording) {
        this.Recording = recording;
    }

    public boolean isEnable() {
        return Enable;
    }

    public void setEnable(boolean enable) {
        this.Enable = enable;
    }

    public boolean isConnected() {
        return this.Connected;
    }

    public void setConnected(boolean mConnected) {
        this.Connected = mConnected;
    }

    public BluetoothDevice getmDevice() {
        return mDevice;
    }

    public void setmDevice(BluetoothDevice mDevice) {
        this.mDevice = mDevice;
    }

    public String getSerialNum() {
        return SerialNum;
    }

    public void setSerialNum(String sn) {
        this.SerialNum = sn;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes fields in a fixed order that readFromParcel reads back. Each boolean is written as
     * one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Name);
        dest.writeString(this.Address);
        dest.writeString(this.SerialNum);
        dest.writeInt(this.Status);
        dest.writeParcelable(this.mDevice, flags);
        dest.writeByte((byte) (Recording ? 1 : 0));
        dest.writeByte((byte) (Enable ? 1 : 0));
        dest.writeByte((byte) (Connected ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        this.Name = in.readString();
        this.Address = in.readString();
        this.SerialNum = in.readString();
        this.Status = in.readInt();
        // Passes the BluetoothDevice class loader so the nested parcelable can be rebuilt.
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // Any nonzero byte reads back as true.
        this.Recording = in.readByte() != 0;
        this.Enable = in.readByte() != 0;
        this.Connected = in.readByte() != 0;
    }

    /**
     * Matches on address only, ignoring name, status and flags. The other object's address must
     * not be null, or the comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof Device && ((Device) obj).getAddress().equals(getAddress()))
            return true;
        if (obj instanceof BluetoothDevice && (((BluetoothDevice) obj).getAddress()).equals(getAddress()))
            return true;
        return false;
    }

    @Override
    public String toString() {
        // Shows the name and the Connected flag, e.g. "Meter connected"; Status is not included.
        return (this.Name + " " + ((this.Connected) ? "connected" : "not connected"));
    }

}

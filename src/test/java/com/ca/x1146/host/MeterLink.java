/*
 * Shadows BluetoothDevice so that each RFCOMM socket the app asks for carries its own device and
 * is handed to Phone, which wires it to the meter in range at that address. No socket is made
 * while the default adapter is disabled, and the caller gets an IOException just as a failed
 * connect would give.
 */
package com.ca.x1146.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

/**
 * The phone's Bluetooth stack for the host: each RFCOMM socket the app asks for belongs to its
 * device (Robolectric's own hands one shared socket with no device) and reaches the meter
 * stand-in that Phone has in range for that address. As on a phone, no socket is made while
 * Bluetooth is off.
 */
@Implements(BluetoothDevice.class)
public class MeterLink extends ShadowBluetoothDevice {

    /**
     * The real BluetoothDevice this shadow stands for, injected by Robolectric.
     */
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // Setting mDevice lets the socket report this device as its remote end.
        ReflectionHelpers.setField(socket, "mDevice", device);
        // Phone is told before the socket is returned, so it is wired to the meter before the app
        // reads or writes.
        Phone.socketOpened(device, socket);
        return socket;
    }
}

/*
 * Sets up, for Robolectric tests, the phone around the app and keeps static, test-wide state: the
 * meters in range and the silent devices, both keyed by Bluetooth address, plus the controller of
 * the last CommunicationService. boot must run first in every test, because it empties that state,
 * cuts off earlier meters, clears the app's Modbus and database singletons and builds a fresh
 * bound service. device, meter, inRange and silent then describe the surroundings, and
 * socketOpened uses them when a socket is opened to a device. waitUntil and idle drive the main
 * looper, so that work posted by the app and by meter threads can finish.
 */
package com.ca.x1146.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.ModbusInterface;
import com.ca.x1146.database.DatabaseManager;
import com.ca.x1146.meter.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part around the app under Robolectric: what the user grants and switches on, the
 * service the system would bind, and the meters in range.
 */
public final class Phone {

    /**
     * Resolved once against the working directory, so the same absolute path is given to the
     * external-storage shadows and registered with ShadowStatFs.
     */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    /**
     * boot recreates this folder if needed and empties it on every start.
     */
    public static final File DCIM = new File(SDCARD, Environment.DIRECTORY_DCIM);

    /**
     * Static, so entries outlive a test until the next boot clears them; looked up by getAddress,
     * so a device built again for the same address finds the same entry.
     */
    private static final Map<String, MeterStandIn> IN_RANGE = new ConcurrentHashMap<>();
    private static final Set<String> SILENT = ConcurrentHashMap.newKeySet();
    /**
     * Kept across boots only so the next boot can destroy the service it replaces.
     */
    private static ServiceController<CommunicationService> service;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants location and storage, turns Bluetooth and location on, mounts the SD card with free space, ends
     * the service of an earlier start and builds CommunicationService for bindService to hand out.
     */
    public static CommunicationService boot() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        // 100_000 blocks in all, with 50_000 free and 50_000 available, so the card reads as half
        // full.
        ShadowStatFs.registerStats(SDCARD, 100_000, 50_000, 50_000);
        // mkdirs comes first because listFiles gives null when DCIM is not a directory, and the
        // loop would then throw a NullPointerException.
        DCIM.mkdirs();
        for (File f : DCIM.listFiles()) {
            // Only direct entries are deleted; a non-empty subfolder fails silently and stays.
            f.delete();
        }
        // Cutting off earlier meters before the map is cleared stops their serving threads and
        // closes their streams, which clearing the map alone would not do.
        for (MeterStandIn meter : IN_RANGE.values()) {
            meter.cutOff();
        }
        IN_RANGE.clear();
        SILENT.clear();
        // A new start is a new process: no Modbus link or database connection is left over.
        ReflectionHelpers.setStaticField(ModbusInterface.class, "mAsciiMaster", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        if (service != null) {
            // Its receivers went with the earlier application: only its state is dropped.
            service.get().destroy();
        }
        // create() runs onCreate only after the static resets above.
        service = Robolectric.buildService(CommunicationService.class).create();
        // bindService for this component now gets the binder from this instance's onBind, called
        // with an empty Intent, so the app binds to the returned service and not to a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommunicationService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    /** A device as the adapter knows it. */
    public static BluetoothDevice device(String address, String name, int bondState) {
        // getRemoteDevice throws IllegalArgumentException unless address is a well-formed MAC with
        // upper-case hex digits, such as "00:11:22:33:44:55".
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** A meter with a DC voltage reading, its identity and its clock. */
    public static MeterStandIn meter() {
        // Two-register values are written high word first: 123456 = 0x0001E240 puts 0x0001 at 3
        // and 0xE240 at 4, and the 16-byte frame fills the eight registers 0xA048 to 0xA04F.
        return new MeterStandIn()
                .putRegisters(2, 529)
                .putInt(3, 123456)
                .putRegisters(10, 0x0312)
                .putInt(15, 1_700_000_000L)
                .putRegisters(19, 2)
                .putBytes(0xA048, frame(12345, 2, 2, 1, 0, 0, 80))
                .putRegisters(0x7000, 0)
                .putRegisters(0x7012, 0);
    }

    /**
     * A 16-byte measure frame: value (24 bits), digits, range, coupling, function, probe and unit
     * byte, battery level.
     */
    public static byte[] frame(int value, int digits, int range, int coupling, int function, int probeUnit, int battery) {
        // Only the low three bytes of value are kept: 12345 = 0x00003039 gives 00 30 39, and -1
        // gives FF FF FF; every other argument is cut to its low eight bits.
        byte[] v = ByteBuffer.allocate(4).putInt(value).array();
        return new byte[]{v[1], v[2], v[3], (byte) digits, (byte) range, (byte) coupling, 0, (byte) function,
                0, 0, 0, (byte) probeUnit, 0, 0, (byte) battery, 1};
    }

    /** The meter answers on the sockets opened to device from now on. */
    public static void inRange(BluetoothDevice device, MeterStandIn meter) {
        // Replaces any meter already set for this address; sockets that are already open keep the
        // meter they were attached to, because socketOpened looks the meter up when a socket
        // opens.
        IN_RANGE.put(device.getAddress(), meter);
    }

    /** Connecting to device never completes: it neither accepts nor refuses. */
    public static void silent(BluetoothDevice device) {
        // Takes precedence over inRange, since socketOpened checks SILENT first.
        SILENT.add(device.getAddress());
    }

    /**
     * Gives each new socket one of three outcomes: it blocks if its device is silent, it is closed
     * at once if no meter is in range, or it is attached to the meter. The meter reads what the
     * app writes and writes what the app reads.
     */
    static void socketOpened(BluetoothDevice device, BluetoothSocket socket) {
        MeterStandIn meter = IN_RANGE.get(device.getAddress());
        // The cast requires the socket's shadow to be a MeterSocket and throws ClassCastException
        // otherwise.
        MeterSocket link = Shadow.extract(socket);
        try {
            if (SILENT.contains(device.getAddress())) {
                link.blockConnect();
            } else if (meter == null) {
                socket.close();
            } else {
                meter.attach(link.fromApp.in, link.toApp.out);
            }
        } catch (IOException e) {
            // IOException from close or blockConnect is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, and lets other threads run, until done holds (at most 10 s). */
    public static void waitUntil(BooleanSupplier done) {
        // The wall-clock deadline is 10 s. The condition is tested after every idle and before the
        // timeout check, so a condition that becomes true on the last pass still returns.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep lets threads outside the looper, such as a meter's serving thread,
                // make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs only the tasks queued now and does not wait; work that other threads post later stays
     * queued until the next idle or waitUntil.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

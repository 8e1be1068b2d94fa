/*
 * Test helpers for what a user does on the screens, each followed by Phone.idle so work posted to
 * the main looper runs before the test reads results. A screen change is taken from the intent the
 * current activity last asked to start and built with Robolectric.buildActivity; pausing or
 * stopping the screen being left is up to the caller. connect chains these helpers into the full
 * pairing flow and waits on linkUp, so tests can then assume a meter whose service side is ready.
 */
package com.ca.x1146;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.ModbusInterface;
import com.ca.x1146.host.Phone;
import com.ca.x1146.views.CustomDialogClass;
import com.ca.x1146.views.CustomDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** What a user does on the screens, and what the tests read back from them. */
final class Ui {

    private Ui() {
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Phone.idle();
    }

    /** The activity the app asked for last, started as the system would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Each call takes the intent off the shadow's queue, so a second call for the same start
        // gets the next one instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The text a CustomDialogClass shows. */
    static String message(CustomDialogClass dialog) {
        // The message is the first child of the dialog's Layout, which must be a TextView.
        return ((TextView) dialog.Layout.getChildAt(0)).getText().toString();
    }

    static String message(CustomDialogFragment dialog) {
        return ((TextView) dialog.Layout.getChildAt(0)).getText().toString();
    }

    /** Taps the row at position of a ListView. */
    static void tapRow(ListView list, int position) {
        // The row view is made fresh from the adapter rather than taken from the laid-out list, so
        // this works on a list that was never measured; the position is also passed as the id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        Phone.idle();
    }

    static void longPressRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Calls the long-click listener directly, so the list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        Phone.idle();
    }

    /** What discovery reports for device. */
    static void found(BluetoothDevice device) {
        // Sent as a broadcast so the app's discovery receiver gets it the same way it would get a
        // system report.
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        Phone.app().sendBroadcast(intent);
        Phone.idle();
    }

    static void discoveryFinished() {
        // Discovery is cancelled first so the adapter no longer reports it as running when the
        // finished broadcast arrives.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Phone.idle();
    }

    /** Opens the device list from the home screen and closes its help dialog. */
    static ActivityController<ConnectDeviceActivity> openDeviceList(MainActivity home) {
        click(home, R.id.btn_connect_device);
        ActivityController<ConnectDeviceActivity> list = next(home, ConnectDeviceActivity.class);
        Phone.idle();
        // The device list opens with its help dialog, and ok closes it so taps reach the list;
        // customDialog is null if that reminder was turned off.
        list.get().customDialog.ok.performClick();
        return list;
    }

    /** Starts the app and opens its device list. */
    static ConnectDeviceActivity openDeviceList() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        return openDeviceList(home).get();
    }

    static ListView deviceList(ConnectDeviceActivity activity) {
        return activity.findViewById(R.id.deviceListView);
    }

    /**
     * Home, then the device list, where the paired meter device is found and tapped, until it is
     * connected. Returns the home screen, resumed again.
     */
    static ActivityController<MainActivity> connect(BluetoothDevice device) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        ActivityController<ConnectDeviceActivity> list = openDeviceList(home.get());
        // Home is stopped as it would be once the device list covers it.
        home.pause().stop();
        found(device);
        // Row 0 is tapped because the found device is the only one listed.
        tapRow(deviceList(list.get()), 0);
        Phone.waitUntil(Ui::linkUp);
        // The list is destroyed and home is brought back through restart, start and resume, the
        // order the system uses when returning to it.
        list.pause().stop().destroy();
        home.restart().start().resume();
        Phone.idle();
        return home;
    }

    /** The service is done connecting: Modbus is up and the device recorded (its last step). */
    static boolean linkUp() {
        // Both conditions are needed, since Modbus can be initialized before the device is
        // recorded.
        return ModbusInterface.isInitialized() && CommunicationService.getmDevice() != null;
    }

    static boolean connected(GeneralActivity activity, BluetoothDevice device) {
        try {
            // Asks the bound service through its interface; a RemoteException becomes an assertion
            // failure.
            List<Device> devices = activity.remoteICommunicationService.getAllConnectedDevices();
            for (Device d : devices) {
                if (d.getAddress().equals(device.getAddress()) && d.isConnected()) return true;
            }
            return false;
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The CustomDialogFragment on screen in activity, or null. */
    static CustomDialogFragment shownDialog(GeneralActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment counts only while its dialog exists and is showing, so dismissed dialogs
            // are skipped.
            if (f instanceof CustomDialogFragment && ((CustomDialogFragment) f).getDialog() != null
                    && ((CustomDialogFragment) f).getDialog().isShowing()) {
                return (CustomDialogFragment) f;
            }
        }
        return null;
    }
}

/*
 * Tests finding, pairing, connecting and disconnecting meters through ConnectDeviceActivity and
 * MainActivity, with Bluetooth driven by the Phone and Ui helpers. A device answers a connection
 * only after Phone.inRange links it to a meter object, and Phone.silent makes a device never
 * answer. The assertions read service and device states through the activity's remote service
 * binder, and check the dialogs and toasts the screens show.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.ModbusInterface;
import com.ca.x1146.host.Phone;
import com.ca.x1146.meter.MeterStandIn;
import com.ca.x1146.views.LoaderImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Finding and connecting a meter. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private BluetoothDevice meterA;
    private BluetoothDevice meterB;
    private BluetoothDevice other;

    /**
     * The devices are created but not put in range, so a test that needs a working link must call
     * Phone.inRange itself.
     */
    @Before
    public void setUp() {
        Phone.boot();
        meterA = Phone.device("00:11:22:33:44:01", "C.A529 A", BluetoothDevice.BOND_BONDED);
        meterB = Phone.device("00:11:22:33:44:02", "MTX329 B", BluetoothDevice.BOND_BONDED);
        other = Phone.device("00:11:22:33:44:03", "Headset", BluetoothDevice.BOND_BONDED);
    }

    @Test
    public void discoveryListsOnlyMeters() {
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(meterA);
        Ui.found(other);
        Ui.found(meterB);
        Ui.discoveryFinished();

        ListView view = Ui.deviceList(list);
        // The headset was found between the two meters yet is not listed, and the two meters keep
        // the order in which they were found.
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("C.A529 A", ((Device) view.getAdapter().getItem(0)).getName());
        assertEquals("MTX329 B", ((Device) view.getAdapter().getItem(1)).getName());
    }

    @Test
    public void aRowImageWithoutImageNameStillInflates() {
        LoaderImageView view = new LoaderImageView(Phone.app(), Robolectric.buildAttributeSet().build());
        // Even with an empty attribute set the view gets both of its children; the bonding test
        // below reads child 1 as the connected mark.
        assertEquals(2, view.getChildCount());
    }

    @Test
    public void bluetoothOffWhenTheListOpensThenOnAndOkScansAndLists() {
        // With the connect reminder preference switched off, the dialog expected on opening is the
        // Bluetooth-off message.
        Phone.app().getSharedPreferences(GeneralActivity.sharedPreferencesApp, 0).edit()
                .putBoolean(GeneralActivity.CONNECT_DEVICE_REMINDER_KEY, false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectDeviceActivity list = Robolectric.buildActivity(ConnectDeviceActivity.class).setup().get();
        Phone.idle();
        assertEquals(list.getString(R.string.msg_bluetooth_turned_off), Ui.message(list.customDialog));

        // Bluetooth is switched back on before OK is pressed, so the press starts a discovery and
        // the meter found afterwards becomes the only row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        list.customDialog.ok.performClick();
        Phone.idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        Ui.found(meterA);
        assertEquals(1, Ui.deviceList(list).getAdapter().getCount());
    }

    @Test
    public void aMeterFoundByAScanThisListDidNotStartIsListed() {
        Phone.inRange(meterA, Phone.meter());
        ActivityController<MainActivity> home = Ui.connect(meterA);
        ConnectDeviceActivity list = Ui.openDeviceList(home.get()).get();
        // A list opened after a connection is not scanning, yet a found broadcast for meterB still
        // adds a row next to the connected meterA, which gives 2.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        Ui.found(meterB);
        assertEquals(2, Ui.deviceList(list).getAdapter().getCount());
    }

    @Test
    public void tappingAPairedMeterConnectsItAndEnablesHomeButtons() throws Exception {
        Phone.inRange(meterA, Phone.meter());
        ActivityController<MainActivity> home = Ui.connect(meterA);

        // A working link shows three ways: the Modbus layer is initialized, the service's first
        // device is STATE_CONNECTED, and both home buttons that need a meter are enabled.
        assertTrue(Ui.connected(home.get(), meterA));
        assertTrue(ModbusInterface.isInitialized());
        assertEquals(Device.STATE_CONNECTED, home.get().remoteICommunicationService.getmdevicesArrayList().get(0).getStatus());
        assertTrue(home.get().findViewById(R.id.btn_real_time_measurements).isEnabled());
        assertTrue(home.get().findViewById(R.id.btn_config_device).isEnabled());
    }

    @Test
    public void tappingAnUnpairedMeterPairsItThenConnectsWhenTheBondCompletes() throws Exception {
        BluetoothDevice unpaired = Phone.device("00:11:22:33:44:04", "C.A529 new", BluetoothDevice.BOND_NONE);
        Phone.inRange(unpaired, Phone.meter());
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(unpaired);
        Ui.tapRow(Ui.deviceList(list), 0);

        // Right after the tap the service is only bonding: its bond state is STATE_BONDING and no
        // link is up yet.
        assertEquals(CommunicationService.STATE_BONDING, list.remoteICommunicationService.getServiceBondState());
        assertFalse(CommunicationService.isServiceStillConnected());

        // The bond completes the way the system reports it: the shadow's bond state changes and
        // ACTION_BOND_STATE_CHANGED is sent with the old and new states. The service then connects
        // with no further tap.
        shadowOf(unpaired).setBondState(BluetoothDevice.BOND_BONDED);
        Phone.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, unpaired)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        Phone.waitUntil(() -> Ui.connected(list, unpaired) && Ui.linkUp());
        // Once the meter is connected the bond state is back to STATE_BOND_NONE.
        assertEquals(CommunicationService.STATE_BOND_NONE, list.remoteICommunicationService.getServiceBondState());
        ListView rows = Ui.deviceList(list);
        // The row is built fresh from the adapter. The test checks that its drawable state carries
        // device_connected and that child 1 of the loader image is visible with a drawable.
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
        int[] state = row.getDrawableState();
        assertTrue(Arrays.stream(state).anyMatch(s -> s == R.attr.device_connected));
        ImageView connectedMark = (ImageView) ((ViewGroup) row.findViewById(R.id.loaderImageView)).getChildAt(1);
        assertEquals(View.VISIBLE, connectedMark.getVisibility());
        assertNotNull(connectedMark.getDrawable());
    }

    @Test
    public void aSocketThatFailsTwiceShowsConnectionFailedAndRetryTriesAgain() {
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(meterA);
        Ui.tapRow(Ui.deviceList(list), 0);
        // MeterA was never put in range, so the socket fails and the failure dialog names the
        // device.
        Phone.waitUntil(() -> list.customDialog.isShowing());

        assertEquals(list.getString(R.string.connection_failed_name, "C.A529 A"), Ui.message(list.customDialog));
        assertFalse(CommunicationService.isServiceStillConnected());

        // Retried with Bluetooth off: no socket can be made, which fails the same way.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Phone.idle();
        // The dialog's yes button is the retry, and with Bluetooth off it must lead back to the
        // same message.
        list.customDialog.yes.performClick();
        Phone.waitUntil(() -> list.customDialog.isShowing());
        assertEquals(list.getString(R.string.connection_failed_name, "C.A529 A"), Ui.message(list.customDialog));

        // With Bluetooth on and the meter in range, the third attempt connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Phone.inRange(meterA, Phone.meter());
        list.customDialog.yes.performClick();
        Phone.waitUntil(() -> Ui.connected(list, meterA) && Ui.linkUp());
    }

    @Test
    public void aSecondMeterIsRefusedAndALongPressDisconnectsTheFirst() throws Exception {
        Phone.inRange(meterA, Phone.meter());
        Phone.inRange(meterB, Phone.meter());
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(meterA);
        Ui.found(meterB);
        ListView rows = Ui.deviceList(list);
        Ui.tapRow(rows, 0);
        Phone.waitUntil(() -> Ui.connected(list, meterA) && Ui.linkUp());

        // A tap on a second meter while meterA is connected is refused with the
        // max_devices_connected dialog, so only one meter is linked at a time.
        Ui.tapRow(rows, 1);
        assertTrue(list.customDialog.isShowing());
        assertEquals(list.getString(R.string.max_devices_connected), Ui.message(list.customDialog));
        assertFalse(Ui.connected(list, meterB));
        list.customDialog.ok.performClick();

        // A long press on the connected row asks to disconnect. Confirming drops the link, returns
        // the service to STATE_NONE and the device to STATE_IDLE.
        Ui.longPressRow(rows, 0);
        assertEquals(list.getString(R.string.msg_popup_disconnect_name, "C.A529 A"), Ui.message(list.customDialog));
        list.customDialog.yes.performClick();
        Phone.idle();
        assertFalse(Ui.connected(list, meterA));
        assertFalse(CommunicationService.isServiceStillConnected());
        assertEquals(CommunicationService.STATE_NONE, list.remoteICommunicationService.getServiceState());
        assertEquals(Device.STATE_IDLE, list.remoteICommunicationService.getmdevicesArrayList().get(0).getStatus());
    }

    @Test
    public void aMeterThatStopsAnsweringShowsConnectionLostOnTheOpenScreen() {
        MeterStandIn meter = Phone.meter();
        Phone.inRange(meterA, meter);
        ActivityController<MainActivity> home = Ui.connect(meterA);
        Ui.click(home.get(), R.id.btn_real_time_measurements);
        RealTimeMeasurementActivity live = Ui.next(home.get(), RealTimeMeasurementActivity.class).get();
        // The link is cut only once the live screen is bound, so the lost-connection dialog is
        // expected on that screen.
        Phone.waitUntil(() -> live.isBound);

        meter.cutOff();
        // Two seconds of main-looper time let the meter's silence be noticed. The flag, the
        // service link and the dialog on the open screen are all checked after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Phone.idle();

        assertTrue(RealTimeMeasurementActivity.isConnectionLost);
        assertFalse(CommunicationService.isServiceStillConnected());
        assertEquals(live.getString(R.string.connection_lost_name, "C.A529 A"), Ui.message(Ui.shownDialog(live)));
    }

    @Test
    public void aMeterThatNeverAnswersTheConnectIsImpossibleAfterTheTimeout() {
        Phone.silent(meterA);
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(meterA);
        Ui.found(meterB);
        Ui.tapRow(Ui.deviceList(list), 0);
        // A silent meter leaves the service in STATE_CONNECTING, the window in which taps on other
        // rows are refused.
        Phone.waitUntil(() -> CommunicationService.STATE_CONNECTING == serviceState(list));

        Ui.tapRow(Ui.deviceList(list), 1);
        // Another row tapped during the attempt only gets the wait_current_connection toast.
        assertEquals(list.getString(R.string.wait_current_connection), ShadowToast.getTextOfLatestToast());

        // Advancing the looper by WAIT_CONNECTION_ATEMPT ends the attempt as connection
        // impossible, not as connection failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommunicationService.WAIT_CONNECTION_ATEMPT));
        Phone.waitUntil(() -> list.customDialog.isShowing());
        assertEquals(list.getString(R.string.connection_impossible_name, "C.A529 A"), Ui.message(list.customDialog));
        assertFalse(CommunicationService.isServiceStillConnected());
    }

    @Test
    public void tappingTheMeterBeingConnectedCancelsTheAttempt() throws Exception {
        Phone.silent(meterA);
        ConnectDeviceActivity list = Ui.openDeviceList();
        Ui.found(meterA);
        Ui.tapRow(Ui.deviceList(list), 0);
        Phone.waitUntil(() -> CommunicationService.STATE_CONNECTING == serviceState(list));
        // While the service is connecting, the tapped row's device shows STATE_CONNECTING.
        assertEquals(Device.STATE_CONNECTING, list.remoteICommunicationService.getmdevicesArrayList().get(0).getStatus());

        // Tapping the same row again cancels: a dialog appears, the service returns to STATE_NONE
        // and the device to STATE_IDLE.
        Ui.tapRow(Ui.deviceList(list), 0);
        Phone.waitUntil(() -> list.customDialog.isShowing());
        assertEquals(CommunicationService.STATE_NONE, serviceState(list));
        assertEquals(Device.STATE_IDLE, list.remoteICommunicationService.getmdevicesArrayList().get(0).getStatus());
        assertFalse(CommunicationService.isServiceStillConnected());
    }

    /**
     * Turns the binder's checked RemoteException into an AssertionError. A failing remote call
     * then fails the test, and the waitUntil conditions can call it without a try block.
     */
    private static int serviceState(GeneralActivity activity) {
        try {
            return activity.remoteICommunicationService.getServiceState();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }
}

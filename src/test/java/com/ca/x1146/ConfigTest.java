/*
 * Tests the device configuration screen. Each test connects a bonded meter with preset registers
 * from the home screen and opens DeviceConfigActivity. The checks cover the values read back, a
 * clock refresh, writing the phone clock after a confirmation, and a refused write.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import com.ca.x1146.host.Phone;
import com.ca.x1146.meter.MeterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The meter's configuration, read and set over Modbus. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Captured when the test object is constructed, before the Before method changes the default,
     * so that After can restore it for other test classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MeterStandIn meter;
    private DeviceConfigActivity config;

    @Before
    public void openConfiguration() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Phone.boot();
        BluetoothDevice device = Phone.device("00:11:22:33:44:01", "C.A529 A", BluetoothDevice.BOND_BONDED);
        // Register 2 becomes the model, register 3 the warranty number, register 10 the firmware
        // and register 15 the meter clock in seconds.
        meter = Phone.meter().putRegisters(2, 531).putInt(3, 987654).putRegisters(10, 0x0312)
                .putInt(15, 1_700_000_000L);
        Phone.inRange(device, meter);
        MainActivity home = Ui.connect(device).get();
        Ui.click(home, R.id.btn_config_device);
        config = Ui.next(home, DeviceConfigActivity.class).get();
        Phone.idle();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private String text(int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    @Test
    public void showsWhatTheMeterHoldsAndClosesTheWaitingDialog() {
        assertEquals("C.A529 A", text(R.id.deviceName_text));
        // 0x0312 reads as 03.18: the high byte is 3 and the low byte 0x12 is 18, each printed as
        // two decimal digits.
        assertEquals("03.18", text(R.id.text_Firmware));
        assertEquals("531", text(R.id.text_Model));
        assertEquals("987654", text(R.id.text_NumGarantie));
        // The text is 1_700_000_000 seconds formatted in UTC, with no GMT+02:00 shift, because the
        // meter clock already holds local wall time.
        assertEquals("14/11/23 22:13:20", text(R.id.datetime));
        assertFalse(config.mWaitingDialog.isBusy());
    }

    @Test
    public void refreshReadsTheDateAgain() {
        meter.putInt(15, 1_700_000_000L + 3600);
        Ui.click(config, R.id.btn_Bfirst);
        assertEquals("14/11/23 23:13:20", text(R.id.datetime));
        assertFalse(config.mWaitingDialog.isBusy());
    }

    @Test
    public void tappingTheDateSetsTheMeterClockToThePhoneWallClock() {
        Ui.click(config, R.id.layoutDateTime);
        // Both bounds add two hours because the app writes the phone's local wall time as seconds.
        // Taken around the click, the two bounds bracket the written value.
        long before = (System.currentTimeMillis() + 2 * 3600_000L) / 1000;
        config.mDialogFragment.yes.performClick();
        Phone.idle();
        long after = (System.currentTimeMillis() + 2 * 3600_000L) / 1000;

        long written = meter.getInt(15);
        assertTrue(written >= before && written <= after);
        SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new Date(written * 1000)), text(R.id.datetime));
        assertFalse(config.mWaitingDialog.isBusy());
    }

    @Test
    public void aRefusedWriteShowsTheFailureToast() {
        meter.refuseWrites(true);
        Ui.click(config, R.id.layoutDateTime);
        config.mDialogFragment.yes.performClick();
        Phone.idle();

        assertEquals(config.getString(R.string.device_date_fail_updated_toast), ShadowToast.getTextOfLatestToast());
        // The register still holds its preset, so the refused write changed nothing.
        assertEquals(1_700_000_000L, meter.getInt(15));
    }
}

/*
 * Covers behaviour outside measuring: the information fragment, the refresh period in settings,
 * the reset of help reminders, the response to Bluetooth turning off on the home, live and chart
 * screens, and crash report and analytics setup. start() runs before every test, booting Phone and
 * placing a bonded meter device in range so that Ui.connect can reach it. State shared between
 * screens is read from the app's SharedPreferences file and from the static value list on
 * RealTimeMeasurementActivity. The polling checks therefore compare sizes taken before and after
 * advancing the main looper.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.host.Phone;
import com.ca.x1146.views.CustomDialogClass;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Information, settings, Bluetooth off, crash reports and events. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * A new device is made in start() for each test.
     */
    private BluetoothDevice device;

    @Before
    public void start() {
        Phone.boot();
        device = Phone.device("00:11:22:33:44:01", "C.A529 A", BluetoothDevice.BOND_BONDED);
        Phone.inRange(device, Phone.meter());
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name is the one the app itself uses, so the tests
        // read and write exactly what the screens see.
        return Phone.app().getSharedPreferences(GeneralActivity.sharedPreferencesApp, 0);
    }

    @Test
    public void theInformationScreenShowsTheVersionAndReturnsHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        Ui.click(home, R.id.btn_Bfirst);
        // The information screen is a fragment placed in R.id.main, and the bottom bar is hidden
        // while it shows.
        Fragment info = home.getSupportFragmentManager().findFragmentById(R.id.main);
        View view = info.getView();
        // The title is the version label, " : ", the version name and a newline, which here gives
        // "1.0".
        assertEquals(home.getString(R.string.info_version) + " : 1.0\n",
                ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.layoutBottombar).getVisibility());
        view.findViewById(R.id.link).performClick();
        // The link must fire an ACTION_VIEW intent rather than open a screen of the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        // Closing by the fragment's own button and closing with back must both remove the fragment
        // and show the bar again; back must not finish home.
        view.findViewById(R.id.btn_first).performClick();
        Phone.idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.main));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutBottombar).getVisibility());

        Ui.click(home, R.id.btn_Bfirst);
        home.onBackPressed();
        Phone.idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.main));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutBottombar).getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aChosenPeriodIsStoredShownLoggedAndUsedByTheLiveScreen() {
        ActivityController<MainActivity> home = Ui.connect(device);
        Ui.click(home.get(), R.id.btn_BFifth);
        SettingsActivity settings = Ui.next(home.get(), SettingsActivity.class).get();
        // With no period stored yet, the screen shows "1 s".
        assertEquals("1 s", ((TextView) settings.findViewById(R.id.txt_periode)).getText().toString());

        ShadowLog.clear();
        Ui.click(settings, R.id.btn_raffraichissement);
        // The period choices are a ListView that the CustomDialogClass places as the first child
        // of its R.id.list layout.
        LinearLayout holder = ((CustomDialogClass) ShadowDialog.getLatestDialog()).mContentView.findViewById(R.id.list);
        ListView periods = (ListView) holder.getChildAt(0);
        // Tapping position 2 must store the string "2" and show "2 s".
        Ui.tapRow(periods, 2);
        assertEquals("2", prefs().getString(GeneralActivity.PERIODE_DE_RAFRAICHISSEMENT, null));
        assertEquals("2 s", ((TextView) settings.findViewById(R.id.txt_periode)).getText().toString());
        // The analytics event is checked through its log tag; ShadowLog was cleared before the tap
        // so that entry 0 is this event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Select_measurement_refresh_period"));

        Ui.click(home.get(), R.id.btn_real_time_measurements);
        Ui.next(home.get(), RealTimeMeasurementActivity.class);
        Phone.idle();
        // With a 2 s period, no value arrives after the first second and one arrives after the
        // second; a 1 s period would fail the first check.
        int polled = RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(polled, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(polled + 1, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());
    }

    @Test
    public void settingsShowsTheHelpAgainAndUntickingItsBoxStopsIt() {
        // All four reminder flags are set false first, so that only the settings action can set
        // them back.
        String[] keys = {GeneralActivity.SCREENSHOT_REMINDER_KEY, GeneralActivity.DELETE_REMINDER_KEY,
                GeneralActivity.PLAY_REMINDER_KEY, GeneralActivity.CONNECT_DEVICE_REMINDER_KEY};
        for (String key : keys) prefs().edit().putBoolean(key, false).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        Ui.click(home, R.id.btn_BFifth);
        SettingsActivity settings = Ui.next(home, SettingsActivity.class).get();
        Ui.click(settings, R.id.popupreminder);
        // Confirming with yes must set all four flags to true.
        settings.customDialog.yes.performClick();
        for (String key : keys) assertTrue(key, prefs().getBoolean(key, false));

        Ui.click(home, R.id.btn_connect_device);
        ConnectDeviceActivity list = Ui.next(home, ConnectDeviceActivity.class).get();
        assertTrue(list.customDialog.isShowing());
        assertEquals(list.getString(R.string.first_connect_device_click), Ui.message(list.customDialog));

        // Unticking the reminder box and then pressing ok stores the flag as off, so the next
        // device list opens with no help dialog and customDialog stays null.
        list.customDialog.reminder.performClick();
        list.customDialog.ok.performClick();
        list.finish();
        Ui.click(home, R.id.btn_connect_device);
        assertNull(Ui.next(home, ConnectDeviceActivity.class).get().customDialog);
    }

    /** The live screen, with the chart screen over it when chart is set. */
    private GeneralActivity openLiveScreens(boolean chart) {
        // Home is paused and stopped before the next screen is built, as when a new screen covers
        // it.
        ActivityController<MainActivity> home = Ui.connect(device);
        Ui.click(home.get(), R.id.btn_real_time_measurements);
        home.pause().stop();
        ActivityController<RealTimeMeasurementActivity> live = Ui.next(home.get(), RealTimeMeasurementActivity.class);
        Phone.idle();
        if (!chart) return live.get();
        Ui.click(live.get(), R.id.btn_Bfirst);
        live.pause().stop();
        RealTimeChartActivity chartScreen = Ui.next(live.get(), RealTimeChartActivity.class).get();
        Phone.idle();
        return chartScreen;
    }

    private static void bluetoothOffShowsItsMessage(GeneralActivity screen) {
        // Only the STATE_TURNING_OFF broadcast is sent, so each screen must already react to that
        // state.
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Phone.idle();
        assertTrue(screen.customDialog.isShowing());
        assertEquals(screen.getString(R.string.msg_bluetooth_turned_off), Ui.message(screen.customDialog));
    }

    private static void bluetoothOffShowsItsMessageAndStopsPolling(GeneralActivity screen) {
        bluetoothOffShowsItsMessage(screen);
        // The service must drop its connection, and no new values may arrive over 3 s of looper
        // time.
        assertFalse(CommunicationService.isServiceStillConnected());

        int polled = RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(polled, RealTimeMeasurementActivity.mReceivedMeasuresValuesList.size());
    }

    @Test
    public void bluetoothOffBeforeTheDeviceListWasOpenedShowsItsMessage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        bluetoothOffShowsItsMessage(home);
    }

    @Test
    public void bluetoothOffOnTheLiveScreenShowsItsMessageAndStopsPolling() {
        bluetoothOffShowsItsMessageAndStopsPolling(openLiveScreens(false));
    }

    @Test
    public void bluetoothOffOnTheChartScreenShowsItsMessageAndStopsPolling() {
        bluetoothOffShowsItsMessageAndStopsPolling(openLiveScreens(true));
    }

    @Test
    public void acraAndAnalyticsAreSetUpAtStart() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ACRA is configured when the application starts, before any crash happens, in TOAST mode
        // with crash_msg as the text.
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertEquals(R.string.crash_msg, ACRA.getConfig().resToastText());
        assertNotNull(((CA1146Application) home.getApplication()).getDefaultFirebaseAnalytics());
    }
}

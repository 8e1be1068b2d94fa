/*
 * Checks the home screen as it is right after a fresh start with no meter connected: which buttons
 * are visible and which are enabled, that CommunicationService is started and bound, and that
 * destroying the activity stops the service. Robolectric records service starts and stops on the
 * activity's shadow, and the test reads them there.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts on MainActivity, with the service running beside it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsFourButtonsAndMeterOnesStayDisabledWithoutMeter() {
        Phone.boot();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        MainActivity activity = home.get();

        // The application object must be CA1146Application.
        assertTrue(activity.getApplication() instanceof CA1146Application);
        assertEquals(CommunicationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // isBound is the activity's own flag; the Phone.idle above lets the queued service
        // connection callback run first.
        assertTrue(activity.isBound);
        for (int id : new int[]{R.id.btn_connect_device, R.id.btn_display_screenshots,
                R.id.btn_real_time_measurements, R.id.btn_config_device}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.btn_connect_device).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_display_screenshots).isEnabled());
        // Live measurements and device settings need a connected meter, so both stay disabled
        // until one is connected.
        assertFalse(activity.findViewById(R.id.btn_real_time_measurements).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_config_device).isEnabled());
        assertEquals(activity.getString(R.string.select_devices),
                ((Button) activity.findViewById(R.id.btn_connect_device)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_Bfirst).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_BFifth).getVisibility());

        // The lifecycle is run in the system's order; the service stop must be issued by the time
        // destroy returns.
        home.pause().stop().destroy();
        assertEquals(CommunicationService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}

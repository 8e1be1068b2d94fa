/*
 * Drives the live measurement screen's camera button end to end. Each test boots Phone, connects a
 * paired meter that is in range through Ui.connect, and opens the live screen. It then reads back
 * what the app stored, through the app's own database queries and through the files under
 * Phone.DCIM. A capture only runs after the help dialog's ok button (live.mDialogFragment.ok) is
 * pressed. Results are awaited with Phone.waitUntil because saving is still going on when the
 * click returns. liveScreen keeps the controller of the last opened screen so that a test can save
 * its instance state.
 */
package com.ca.x1146;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.ca.x1146.database.DatabaseStructure;
import com.ca.x1146.database.DatabseHelper;
import com.ca.x1146.host.Phone;
import com.ca.x1146.models.Screenshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Screenshots from the live screen, with their comment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    /**
     * Set by openLiveScreen; the restore test uses it to save the screen's instance state.
     */
    private ActivityController<RealTimeMeasurementActivity> liveScreen;

    /**
     * The order of these steps matters: the device must be made and put in range before Ui.connect
     * can reach it, and the real-time button stays disabled until a meter is connected (see
     * StartTest).
     */
    private RealTimeMeasurementActivity openLiveScreen() {
        Phone.boot();
        BluetoothDevice device = Phone.device("00:11:22:33:44:01", "C.A529 A", BluetoothDevice.BOND_BONDED);
        Phone.inRange(device, Phone.meter());
        MainActivity home = Ui.connect(device).get();
        Ui.click(home, R.id.btn_real_time_measurements);
        liveScreen = Ui.next(home, RealTimeMeasurementActivity.class);
        Phone.idle();
        return liveScreen.get();
    }

    /** The rows of table_screenshot, read through the app's own queries. */
    static List<Screenshot> rows() {
        // A fresh helper is opened on every call and closed in finally, so each poll from
        // waitUntil sees the current rows and no database stays open.
        DatabseHelper helper = new DatabseHelper(Phone.app(), null);
        try {
            return new DatabaseStructure(helper.getReadableDatabase(), Phone.app()).BDD_GetAllScreenshots();
        } finally {
            helper.close();
        }
    }

    private static String popupText() {
        // Reads the popup window shown most recently anywhere in the application, so a popup from
        // the current screen is found; a popup must already have been shown.
        View popup = shadowOf(Phone.app()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.txtPopup)).getText().toString();
    }

    @Test
    public void theCameraIconSavesAPngOfTheScreenAndARow() throws IOException {
        RealTimeMeasurementActivity live = openLiveScreen();
        Ui.click(live, R.id.btn_fourth);
        // The first tap only shows the help dialog; the capture starts when its ok is pressed.
        live.mDialogFragment.ok.performClick();
        // The capture completes asynchronously, so rows() is polled until the single row exists.
        Phone.waitUntil(() -> rows().size() == 1);

        Screenshot row = rows().get(0);
        // The row must record the serial number and the Bluetooth name of the connected device as
        // given to Phone.device.
        assertEquals("123456", row.getSerialNumber());
        assertEquals("C.A529 A", row.getBluetoothName());
        assertTrue(row.getScreenshotName().startsWith("C.A529\u00A0A_"));
        // The stored image path must be exactly the DCIM folder plus the screenshot name plus
        // ".png".
        File png = new File(Phone.DCIM, row.getScreenshotName() + ".png");
        assertEquals(png.getPath(), row.getImagepath());
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(signature));
        }
        // These four bytes open the PNG signature, which shows that an encoded image was written
        // and not an empty or partial file.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
        // A plain tap must not open the comment screen; only the long press does that.
        assertNull(shadowOf(live).getNextStartedActivity());
    }

    @Test
    public void aScreenRestoredWhileItsHelpIsShownStartsWithoutIt() {
        RealTimeMeasurementActivity live = openLiveScreen();
        Ui.click(live, R.id.btn_fourth);
        // The help dialog must be showing when state is saved, so the restore covers a visible
        // dialog.
        assertNotNull(Ui.shownDialog(live));
        Bundle saved = new Bundle();
        liveScreen.saveInstanceState(saved);

        // Building with the same intent and the saved bundle recreates the screen as the system
        // would, with setup(saved) running create, start, restore and resume.
        RealTimeMeasurementActivity restored =
                Robolectric.buildActivity(RealTimeMeasurementActivity.class, live.getIntent()).setup(saved).get();
        Phone.idle();
        // Neither a showing dialog nor any restored fragment may remain, so the help does not come
        // back from saved state.
        assertNull(Ui.shownDialog(restored));
        assertTrue(restored.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aLongPressShowsOneHelpThenCapturesOnceAndOpensTheCommentScreenWhoseSaveStoresTheComment() {
        RealTimeMeasurementActivity live = openLiveScreen();
        View camera = live.findViewById(R.id.btn_fourth);
        // The long press is made from raw touch events: down, then the main looper is advanced
        // past the long-press timeout plus a 100 ms margin, then up at the same point.
        long down = SystemClock.uptimeMillis();
        camera.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        camera.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.idle();
        // Exactly one fragment means the help dialog was shown once, not once for each touch
        // event.
        assertEquals(1, live.getSupportFragmentManager().getFragments().size());
        live.mDialogFragment.ok.performClick();
        // Waiting for both the started activity and the row, then idling and checking that the
        // count is still 1, shows that the capture ran only once.
        Phone.waitUntil(() -> shadowOf(live).peekNextStartedActivity() != null && rows().size() == 1);
        Phone.idle();
        assertEquals(1, rows().size());

        // The comment screen is built from the intent the live screen asked to start.
        CommentScreenActivity comment = Ui.next(live, CommentScreenActivity.class).get();
        ((EditText) comment.findViewById(R.id.editTextDialogUserInput)).setText("probe on L1");
        Ui.click(comment, R.id.btn_BFifth);
        // btn_BFifth saves the comment and finishes the screen; the row is read only after
        // finishing has begun.
        Phone.waitUntil(comment::isFinishing);
        assertEquals("probe on L1", rows().get(0).getComment());
    }

    @Test
    public void noSdCardOrNoSpaceShowsItsMessageAndStoresNothing() {
        RealTimeMeasurementActivity live = openLiveScreen();
        // First failure case: with storage unmounted, the button becoming enabled again marks the
        // end of the attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Ui.click(live, R.id.btn_fourth);
        live.mDialogFragment.ok.performClick();
        Phone.waitUntil(() -> live.findViewById(R.id.btn_fourth).isEnabled());
        assertEquals(live.getString(R.string.error_sdcard_mounted), popupText());
        // The popup must close on its own after GeneralActivity.SHORT_DELAY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GeneralActivity.SHORT_DELAY));
        assertFalse(shadowOf(Phone.app()).getLatestPopupWindow().isShowing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the SD card path 100000 blocks and zero free and available blocks, so the mount
        // check passes and the space check fails.
        ShadowStatFs.registerStats(Phone.SDCARD, 100_000, 0, 0);
        Ui.click(live, R.id.btn_fourth);
        live.mDialogFragment.ok.performClick();
        Phone.waitUntil(() -> live.findViewById(R.id.btn_fourth).isEnabled());
        assertEquals(live.getString(R.string.error_sdcard_space), popupText());

        // Neither failed attempt may leave a row or an image file behind.
        assertTrue(rows().isEmpty());
        assertEquals(0, Phone.DCIM.list().length);
    }
}

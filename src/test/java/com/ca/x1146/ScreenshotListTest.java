/*
 * Tests the screenshot list and the screenshot detail screen, both opened from MainActivity.
 * Screenshots are created the way the app stores them: a PNG file under Phone.DCIM plus a row
 * added through DatabaseStructure. The list test covers grouping by day, refresh, deleting checked
 * rows and deleting everything. The detail test covers the text shown, saving the description,
 * sharing, full screen and deleting.
 */
package com.ca.x1146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ca.x1146.adapters.ScreenshotAdapter;
import com.ca.x1146.database.DatabaseStructure;
import com.ca.x1146.database.DatabseHelper;
import com.ca.x1146.host.Phone;
import com.ca.x1146.models.DataModel;
import com.ca.x1146.models.Screenshot;
import com.ca.x1146.views.CustomDialogClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/** The screenshot list and a screenshot's detail. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotListTest {

    private MainActivity home;

    @Before
    public void start() {
        Phone.boot();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
    }

    /** A screenshot taken at time, its PNG in DCIM and its row stored by the app's own insert. */
    private static Screenshot taken(String time) throws Exception {
        // The first constructor argument is left empty. The name and date both come from the time
        // string, so shots taken at different times get different file names.
        Screenshot s = new Screenshot("", "C.A529 A_" + time, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").parse(time));
        s.setSerialNumber("123456");
        s.setBluetoothName("C.A529 A");
        File png = new File(Phone.DCIM, s.getScreenshotName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A few bytes are enough, since the tests only need the file to exist so that its
            // deletion can be checked.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        s.setImagepath(png.getPath());
        DatabseHelper helper = new DatabseHelper(Phone.app(), null);
        // The row goes in through the app's own insert, and the helper is closed at once so that
        // no connection opened by the test stays open.
        new DatabaseStructure(helper.getWritableDatabase(), Phone.app()).BDD_InsertScreenshot(s);
        helper.close();
        return s;
    }

    private ScreenShotsListActivity openList() {
        Ui.click(home, R.id.btn_display_screenshots);
        ScreenShotsListActivity list = Ui.next(home, ScreenShotsListActivity.class).get();
        // The list fills after the screen opens, so this waits until the adapter has items.
        Phone.waitUntil(() -> adapter(list).getItemCount() > 0);
        return list;
    }

    private static ScreenshotAdapter adapter(ScreenShotsListActivity list) {
        return (ScreenshotAdapter) ((RecyclerView) list.findViewById(R.id.screenshots_list)).getAdapter();
    }

    private static List<DataModel> items(ScreenShotsListActivity list) {
        // allData is a private field of the adapter holding headers and screenshots together, so
        // it is read by reflection.
        return ReflectionHelpers.getField(adapter(list), "allData");
    }

    /**
     * Answers the newest dialog with yes, or with ok when the argument is false, then lets the
     * main looper run.
     */
    private static void clickLatestDialog(boolean yes) {
        CustomDialogClass dialog = (CustomDialogClass) ShadowDialog.getLatestDialog();
        (yes ? dialog.yes : dialog.ok).performClick();
        Phone.idle();
    }

    @Test
    public void listsNewestFirstUnderADayHeaderRefreshesAndDeletes() throws Exception {
        Screenshot first = taken("2024-03-01_10-00-00");
        Screenshot second = taken("2024-03-01_11-00-00");
        Screenshot third = taken("2024-03-02_09-00-00");
        ScreenShotsListActivity list = openList();

        List<DataModel> items = items(list);
        // Three shots on two days give five items: one header per day, newest day first, each
        // followed by its shots newest first. The total line counts only the three shots.
        assertEquals(5, items.size());
        assertEquals("2024-03-02", items.get(0).getHeaderTitle());
        assertEquals(third.getScreenshotName(), items.get(1).getScreenshot().getScreenshotName());
        assertEquals("2024-03-01", items.get(2).getHeaderTitle());
        assertEquals(second.getScreenshotName(), items.get(3).getScreenshot().getScreenshotName());
        assertEquals(first.getScreenshotName(), items.get(4).getScreenshot().getScreenshotName());
        assertEquals(list.getString(R.string.Snapshots_Total_Number) + " 3",
                ((TextView) list.findViewById(R.id.txtBottomTitle)).getText().toString());

        taken("2024-03-02_12-00-00");
        // The refresh listener is private in SwipeRefreshLayout, so it is called directly. A
        // fourth shot on the newer day adds one item and no header, which gives six.
        SwipeRefreshLayout.OnRefreshListener refresh =
                ReflectionHelpers.getField(list.findViewById(R.id.swiperefresh), "mListener");
        refresh.onRefresh();
        Phone.waitUntil(() -> items(list).size() == 6);

        Ui.click(list, R.id.btn_BFifth);
        clickLatestDialog(false);
        RecyclerView recycler = list.findViewById(R.id.screenshots_list);
        // The RecyclerView is measured and laid out by hand, tall enough for all six rows, so
        // getChildAt can reach them. Children 4 and 5 are the two shots of the older day.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        ((CheckBox) recycler.getChildAt(4).findViewById(R.id.checkDelete)).performClick();
        ((CheckBox) recycler.getChildAt(5).findViewById(R.id.checkDelete)).performClick();
        // A checked row's holder reused for a day header leaves the selection as it was.
        adapter(list).onBindViewHolder(
                (ScreenshotAdapter.ScreenshotViewHolder) recycler.getChildViewHolder(recycler.getChildAt(4)), 0);
        assertEquals(2, adapter(list).getCheckedDataModelsArray().size());
        Ui.click(list, R.id.btn_BFifth);
        // Confirmed with yes, the second press deletes the checked rows and their PNG files,
        // leaving three items: one header and two shots.
        clickLatestDialog(true);
        Phone.waitUntil(() -> ScreenshotTest.rows().size() == 2 && items(list).size() == 3);
        assertFalse(new File(first.getImagepath()).exists());
        assertFalse(new File(second.getImagepath()).exists());
        assertTrue(new File(third.getImagepath()).exists());

        // A long press deletes everything after two dialogs, answered ok then yes. The list then
        // finishes with no rows left and an empty DCIM folder.
        list.findViewById(R.id.btn_BFifth).performLongClick();
        Phone.idle();
        clickLatestDialog(false);
        clickLatestDialog(true);
        Phone.waitUntil(list::isFinishing);
        assertTrue(ScreenshotTest.rows().isEmpty());
        assertEquals(0, Phone.DCIM.list().length);
    }

    @Test
    public void detailShowsEditsSendsGoesFullScreenAndDeletes() throws Exception {
        Screenshot shot = taken("2024-03-01_10-00-00");
        ScreenShotsListActivity list = openList();
        // Item 0 is the day header, so the shot itself is item 1.
        list.mRecyclerViewClickListener.onItemClick(items(list).get(1));
        ScreenshotDetailActivity detail = Ui.next(list, ScreenshotDetailActivity.class).get();
        Phone.idle();

        // The text is the shot's time, a newline, then the serial number and the Bluetooth name.
        assertEquals("2024-03-01 10:00:00\nSerial #123456 - C.A529 A",
                ((TextView) detail.findViewById(R.id.txtContent)).getText().toString());

        ((EditText) detail.findViewById(R.id.editDescription)).setText("probe on L1");
        // The typed description is stored without pressing any button, which the wait on the
        // stored comment checks.
        Phone.waitUntil(() -> "probe on L1".equals(ScreenshotTest.rows().get(0).getComment()));

        // Clearing the log makes the first FirebaseAnalytics entry the one from this send.
        ShadowLog.clear();
        Ui.click(detail, R.id.btn_fourth);
        // Sharing opens a chooser whose inner intent carries the name as subject, the description
        // as text and the PNG as a content URI from the app's file provider.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shot.getScreenshotName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("probe on L1", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.ca.x1146.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".png"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Send_screenshot"));

        // Tapping the picture shows the full-screen photo and hides the top bar. Back then
        // restores the normal layout instead of closing the screen.
        Ui.click(detail, R.id.ImgScreenshot);
        assertNotNull(detail.findViewById(R.id.ImgPhoto));
        assertEquals(View.GONE, detail.findViewById(R.id.layoutTopBar).getVisibility());
        detail.onBackPressed();
        assertNotNull(detail.findViewById(R.id.ImgScreenshot));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutTopBar).getVisibility());
        assertFalse(detail.isFinishing());

        // Deleting asks for confirmation through mDialogFragment. Yes removes the row and the file
        // and finishes the screen.
        Ui.click(detail, R.id.btn_BFifth);
        detail.mDialogFragment.yes.performClick();
        Phone.waitUntil(detail::isFinishing);
        assertTrue(ScreenshotTest.rows().isEmpty());
        assertFalse(new File(shot.getImagepath()).exists());
    }
}

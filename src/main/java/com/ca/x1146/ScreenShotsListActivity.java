/*
 * Shows the stored screenshots as a list grouped under day headers, with pull-to-refresh and two
 * ways to delete: checked items or everything. Each time the activity resumes, and on each swipe
 * refresh, getAllScreenShots asks the database loader for all screenshots, and sortItemsByDate
 * turns the flat result into a list of headers and items for ScreenshotAdapter. A short press on
 * the bottom-bar delete icon switches the adapter into checkbox mode and turns the icon into a
 * done button. A long press asks to delete everything. Both first show an info dialog while the
 * DELETE_REMINDER_KEY preference is true. Selected items are deleted with one database call each,
 * while deleting everything closes the activity.
 */
package com.ca.x1146;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ca.x1146.adapters.ScreenshotAdapter;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.database.AbstractDatabaseLoader;
import com.ca.x1146.database.DatabaseOperation;
import com.ca.x1146.database.ResponseReceiver;
import com.ca.x1146.models.DataModel;
import com.ca.x1146.models.Screenshot;
import com.ca.x1146.views.CustomDialogClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScreenShotsListActivity extends GeneralActivity {

    String TAG = ScreenShotsListActivity.class.getSimpleName();

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ScreenshotAdapter mScreenshotAdapter;
    LinearLayoutManager mLinearLayoutManager;
    /**
     * Raw screenshot rows from the last database load; replaced on each load and trimmed as single
     * deletions succeed.
     */
    ArrayList<Screenshot> screenShotsList;
    /**
     * Display list with a header entry before each new day; this is the list the adapter receives
     * through updateData.
     */
    ArrayList<DataModel> dataModelList;

    /*
        screenshots click listener
     */
    ScreenshotAdapter.OnItemClickListener mRecyclerViewClickListener = new ScreenshotAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(DataModel mDataModel) {
            Log.e(TAG, "ScreenShotsListActivity: CLICK !! " + mDataModel.getScreenshot().getScreenshotName());
            Intent mIntent = new Intent(ScreenShotsListActivity.this, ScreenshotDetailActivity.class);
            // The Screenshot object itself travels as an intent extra, so it must stay a type that
            // putExtra accepts.
            mIntent.putExtra(SELECTED_SCREENSHOT_KEY, mDataModel.getScreenshot());
            startActivityForResult(mIntent, REQUEST_EXIT);
        }
    };
    /*
        screenshot delete click.
     */
    View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The preference defaults to true, so until something stores false every short press
            // first shows the info dialog instead of entering selection mode.
            boolean reminder = mPrefs_CA_X1146.getBoolean(DELETE_REMINDER_KEY, true);

            if (reminder) {
                showFirstClickDialog(false);
            } else {
                // With an empty adapter a press does nothing, so checkbox mode can never open on
                // an empty list.
                if (mScreenshotAdapter.getItemCount() != 0) {
                    mScreenshotAdapter.showDeleteCheckboxs(true);
                    mScreenshotAdapter.notifyDataSetChanged();
                    // The fifth bottom-bar icon now becomes a done button: if anything is checked
                    // it asks for confirmation, otherwise it leaves checkbox mode and restores the
                    // normal delete icon and listeners.
                    Gen_SetBottombarFifthIcon(R.mipmap.ic_done, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mScreenshotAdapter.getCheckedDataModelsArray().size() != 0) {
                                showDeleteDialog(false);
                            } else {
                                mScreenshotAdapter.showDeleteCheckboxs(false);
                                mScreenshotAdapter.notifyDataSetChanged();
                                setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);
                            }
                        }
                    });
                }
            }

        }
    };
    /*
        screenshots delete long click listener
     */
    View.OnLongClickListener mDeleteLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Same reminder gate as the short press, but the long press always leads to the
            // delete-all confirmation rather than checkbox mode.
            boolean reminder = mPrefs_CA_X1146.getBoolean(DELETE_REMINDER_KEY, true);
            if (reminder) {
                showFirstClickDialog(true);
            } else {
                if (mScreenshotAdapter.getItemCount() != 0) {
                    showDeleteDialog(true);
                } else {
                    // Returning false when there is nothing to delete leaves the long press
                    // unconsumed; every other path reports it handled.
                    return false;
                }
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gen_SetMainLayout(R.layout.activity_screen_shots_list);

        // The icon is first set without a listener; the delete listeners are attached a few steps
        // later by setBottombarDeleteIcon.
        Gen_SetBottombarFifthIcon(R.drawable.delete_blanc, null);
        Gen_SetActionbarTitle(getString(R.string.snapshots), null);
        Gen_SetActionbarFirstIcon();
        Gen_SetBottombar(BOTTOMBAR_LIST);

        screenShotsList = new ArrayList<>();
        dataModelList = new ArrayList<>();

        setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.screenshots_list);

        // The adapter starts with the empty dataModelList created above; later loads replace that
        // field with new list objects and pass them in through updateData.
        mScreenshotAdapter = new ScreenshotAdapter(dataModelList, mRecyclerViewClickListener, this);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mScreenshotAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.e(TAG, "onRefresh called from SwipeRefreshLayout");
                        // Before reloading, checkbox mode and the adapter's selection are cleared
                        // and the delete icon is restored, so a refresh made halfway through a
                        // selection drops it.
                        screenShotsList.clear();
                        mScreenshotAdapter.showDeleteCheckboxs(false);
                        mScreenshotAdapter.clearAdapterSelectorList();
                        mScreenshotAdapter.notifyDataSetChanged();
                        setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);
                        getAllScreenShots(ScreenShotsListActivity.this);
                    }
                }
        );

    }

    private void setBottomBarTitle(int size){
        // Builds the title as the localized label, a space, then the count, e.g. "label 7" for
        // seven screenshots; headers are not counted because the raw list is used.
        Gen_SetBottombarTitle(getString(R.string.Snapshots_Total_Number) + " " + size);
    }

    /**
     * longClick picks which path runs once the user presses OK: true goes straight to the
     * delete-all confirmation, false repeats the short-press checkbox-mode setup.
     */
    private void showFirstClickDialog(final boolean longClick) {
        final CustomDialogClass mCustomDialog = new CustomDialogClass(mContext);

        mCustomDialog.setTitle(mContext.getResources().getString(R.string.info_title));
        mCustomDialog.setIcon(R.drawable.info_blanc);
        mCustomDialog.setCancelable(true);
        mCustomDialog.setReminder(DELETE_REMINDER_KEY);
        mCustomDialog.setMessage(getString(R.string.first_del_screenshots_click));

        mCustomDialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomDialog.dismiss();
                if(longClick){
                    if(mScreenshotAdapter.getItemCount() != 0){
                        showDeleteDialog(true);
                    }
                }else {
                    if (mScreenshotAdapter.getItemCount() != 0) {
                        mScreenshotAdapter.showDeleteCheckboxs(true);
                        mScreenshotAdapter.notifyDataSetChanged();
                        Gen_SetBottombarFifthIcon(R.mipmap.ic_done, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mScreenshotAdapter.getCheckedDataModelsArray().size() != 0) {
                                    showDeleteDialog(false);
                                } else {
                                    mScreenshotAdapter.showDeleteCheckboxs(false);
                                    mScreenshotAdapter.notifyDataSetChanged();
                                    setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);
                                }
                            }
                        });
                    }
                }
            }
        });

        mCustomDialog.show();
    }

    /**
     * all selects both the message and the deletion path: true wipes every screenshot, false
     * deletes only the adapter's checked entries.
     */
    public void showDeleteDialog(final boolean all) {

        final CustomDialogClass mCustomDialog = new CustomDialogClass(mContext);

        final String message = getString(all ? R.string.delete_all_screenshots_msg : R.string.delete_selected_screenshots_msg);

        mCustomDialog.setTitle(R.string.delete_title);
        mCustomDialog.setMessage(message);
        mCustomDialog.setCancelable(true);

        mCustomDialog.setButtonCancel(getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomDialog.dismiss();
                // Cancelling leaves checkbox mode and puts back the delete icon, but the adapter's
                // checked list is not cleared here; onRefresh is where that happens.
                mScreenshotAdapter.showDeleteCheckboxs(false);
                mScreenshotAdapter.notifyDataSetChanged();
                setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);
            }
        });

        mCustomDialog.setButtonYes(getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomDialog.dismiss();
                deleteData(all, ScreenShotsListActivity.this);
            }
        });

        mCustomDialog.show();

    }

    /**
     * Runs the ordered-by-date query asynchronously; the view updates in onResponseReceived.
     */
    private void getAllScreenShots(final Context context) {

        AbstractDatabaseLoader mLoader = new AbstractDatabaseLoader(context, new ResponseReceiver() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List results) {
                // Only a result list holding exactly one element, the screenshot list, is used;
                // any other shape changes nothing, and the refresh spinner stays on.
                if (results != null && results.size() == 1) {
                    screenShotsList = (ArrayList<Screenshot>) results.get(0);
                    Log.e(TAG, "ALL SCREENSHOTS SIZE : " + screenShotsList.size());
                    mSwipeRefreshLayout.setRefreshing(false);

                    // sortItemsByDate reads element 0, so an empty result has to go through the
                    // else branch, which installs a fresh empty list instead.
                    if (screenShotsList.size() != 0) {
                            dataModelList = sortItemsByDate(screenShotsList);
                            mScreenshotAdapter.updateData(dataModelList);
                            Log.d(TAG, "dataModelList size : " + dataModelList.size());
                            mScreenshotAdapter.notifyDataSetChanged();
                    } else {
                            dataModelList = new ArrayList<>();
                            mScreenshotAdapter.updateData(dataModelList);
                            Log.d(TAG, "dataModelList size : " + dataModelList.size());
                            mScreenshotAdapter.notifyDataSetChanged();
                    }
                    // Update title
                    setBottomBarTitle(screenShotsList.size());
                }
            }
        });
        mLoader.doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_GET_ALL_SCREENSHOTS_ORDRERBY_DATE));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: " + dataModelList.toString());
        // Onresume reloads every time, so coming back from the detail screen or from the
        // background always shows the current database contents.
        getAllScreenShots(this);
    }

    /*
        sort screenshots from DB by date using two lists
        first create a new list and insert the first screenshot's date as header
        than compare screenshot's date with the last recorded date,
        starting with the first screenshot's date.
        In sucesive we compare next screenshot date with last recorded date in
        screenshot list, this means that we compare the next screehshot with last date
        recorded before so we know if this screenshot has the same date,
        if it's true we continue because we know it already has the header.
        If this screenshot has different date we know that this date has not been included yet
        so we create a new date (in dataModel format, header) and records the screenshot then update
        the old date
     */
    private ArrayList<DataModel> sortItemsByDate(ArrayList<Screenshot> screenShots){

        // Grouping relies on the input order: a header is added whenever the date differs from the
        // previous item's date. Input with days A, A, B gives [header A, item, item, header B,
        // item]. If the same day appears in two separate runs, it gets two headers.
        ArrayList<DataModel> mDataModelList = new ArrayList<>();
        // Header text is formatted in the default time zone, the same one Calendar.getInstance
        // uses in compareTwoDates, so headers and day changes agree.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

        // Precondition: the list is not empty, or get(0) throws.
        Date oldDate = screenShots.get(0).getDate();

        mDataModelList.add(new DataModel(curFormater.format(oldDate), true, null));

        // The loop starts at 0 and compares the first item with its own date, so it falls into the
        // else branch and no second header is made for the first day.
        for (int i = 0; i < screenShots.size(); i++) {
            if (!compareTwoDates(oldDate, screenShots.get(i).getDate())) {
                mDataModelList.add(new DataModel(curFormater.format(screenShots.get(i).getDate()), true, null));
                mDataModelList.add(new DataModel("", false, screenShots.get(i)));
                oldDate = screenShots.get(i).getDate();
            } else {
                mDataModelList.add(new DataModel("", false, screenShots.get(i)));
            }
        }

        return mDataModelList;
    }

    /*
     * cmpares 2 dates and returns true if they are the same.
     */
    private boolean compareTwoDates(Date oldDate, Date newDate) {

        // Only year, month and day of month are compared, so two times on the same calendar day
        // match whatever their hours.
        Calendar oldCal = Calendar.getInstance();
        Calendar newCal = Calendar.getInstance();

        oldCal.setTime(oldDate);
        newCal.setTime(newDate);

        return oldCal.get(Calendar.YEAR) == newCal.get(Calendar.YEAR) &&
                oldCal.get(Calendar.MONTH) == newCal.get(Calendar.MONTH) &&
                oldCal.get(Calendar.DAY_OF_MONTH) == newCal.get(Calendar.DAY_OF_MONTH);
    }

    private void deleteData(boolean all, Context context) {
        if (all) {
            deleteAllScreenShots(context);
        } else {
            // The checked list can contain header entries; they are skipped below and only their
            // items are deleted.
            ArrayList<DataModel> selectedScreeshotsArray = mScreenshotAdapter.getCheckedDataModelsArray();
            // size counts down once per deleted item and is passed to each call. The call that
            // gets 1 does the final view reset. With three checked items and no header the calls
            // get 3, 2, 1.
            int size = selectedScreeshotsArray.size();

            Log.e(TAG, "deleteData " + size);
            Log.e(TAG, "deleteData: selectedScreensohtsArray:: " + selectedScreeshotsArray.toString());

            for(int i = 0; i < selectedScreeshotsArray.size(); i++){
                if(!selectedScreeshotsArray.get(i).isHeader()) {
                    deleteScreenShots(selectedScreeshotsArray.get(i), context, size, selectedScreeshotsArray.size());
                    size--;
                }
            }
        }
    }

    /**
     * On success it only hides the waiting indicator and finishes the activity; the list is not
     * rebuilt because the screen closes.
     */
    private void deleteAllScreenShots(Context context) {
        AbstractDatabaseLoader mLoader = new AbstractDatabaseLoader(context, new ResponseReceiver() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List results) {
                if (results != null && (results.size() == 1)) {
                    Gen_HideWaiting();
                    finish();
                }
            }
        });
        // A response that is not a one-element list leaves the activity open with its list
        // unchanged.
        mLoader.doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_DELETE_ALL_SCREENSHOT));
    }

    /**
     * Deletes one screenshot by its name. Every successful response removes the entry from both
     * local lists, but only the call made with size 1 resets the adapter, title, icon and
     * selection and then reloads from the database. That reset depends on the size passed in, not
     * on which response arrives last.
     */
    private void deleteScreenShots(final DataModel dataModel, final Context context, final int size, final int checkedCount) {
        AbstractDatabaseLoader mLoader = new AbstractDatabaseLoader(context, new ResponseReceiver() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List results) {
                if (results != null && results.size() == 1) {
                    // Removing from both lists keeps the local count right for the title set
                    // below, before the reload replaces both lists.
                    dataModelList.remove(dataModel);
                    screenShotsList.remove(dataModel.getScreenshot());
                    if (size == 1) {
                        mScreenshotAdapter.updateData(dataModelList);
                        mScreenshotAdapter.showDeleteCheckboxs(false);
                        mScreenshotAdapter.clearAdapterSelectorList();
                        mScreenshotAdapter.notifyDataSetChanged();
                        // Update title
                        setBottomBarTitle(screenShotsList.size());

                        setBottombarDeleteIcon(mDeleteListener, mDeleteLongListener);

                        // A full reload after the local removals rebuilds the headers, so a day
                        // whose last screenshot was deleted loses its header.
                        getAllScreenShots(ScreenShotsListActivity.this);

                        Gen_HideWaiting();
                    }
                }
            }
        });
        mLoader.doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_DELETE_SCREENSHOT, dataModel.getScreenshot().getScreenshotName()));
    }

    /**
     * Bluetooth notifications from the communication layer; each one is posted with runOnUiThread
     * so the dialogs and view changes run on the main thread, whatever thread called in.
     */
    public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {

        @Override
        public void notificationConnectionLost(final BluetoothDevice mDevice) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The connection-lost handling in the base activity gets the lost device and
                    // the flag true.
                    generic_connectionLost(mDevice, true);
                }
            });
        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(TAG, ">>> notificationBluetoothTurnedOFF");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Show_BluetoothTurnedOFF();
                }
            });
        }
    };

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        return mCallback;
    }
}

/*
 * Base screen for the app's activities: it inflates one shared frame with a top action bar, a
 * swappable main area and a bottom bar, and gives subclasses helpers to fill those bars with icons
 * and click listeners. Between onStart and onStop it binds to CommunicationService, registers the
 * shared callback object and counts the connections made, and device queries then go through the
 * remote interface obtained on connection. It can capture a list, a scroll view's content or a
 * plain view into a bitmap on the UI thread, save it in the background through SDCardManager and
 * report the outcome in a short-lived popup. Dialog helpers build info, connection-lost and
 * Bluetooth-off dialogs, dismissing a dialog already on screen first.
 */
package com.ca.x1146;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.ca.x1146.adapters.RealTimeMeasurementAdapter;
import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.Device;
import com.ca.x1146.communication.ICommunicationService;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.models.Screenshot;
import com.ca.x1146.utils.ExternalStorage;
import com.ca.x1146.utils.SDCardManager;
import com.ca.x1146.views.CustomDialogClass;
import com.ca.x1146.views.CustomDialogFragment;
import com.ca.x1146.views.WaitingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements WaitingDialog's timeout listener so that Gen_ShowWaiting can pass the activity itself
 * to the waiting dialog; onTimeout is empty here, so nothing happens on timeout unless a subclass
 * overrides it.
 */
public class GeneralActivity extends FragmentActivity implements WaitingDialog.onTimeOutListener {
    /**
     * Request code of the screens opened for a result that no handler reads: the comment screen
     * after a long-click capture, a screenshot's detail and the share chooser.
     */
    public static final int REQUEST_EXIT = 38;
    /**
     * Static, and overwritten in onCreate with the simple class name of the subclass being
     * created, so it holds the name of the most recently created screen and every instance logs
     * under that name.
     */
    public static String TAG = "GeneralActivity";
    public static boolean fragment_attached = false;

    /**
     * Created in onCreate; Gen_ShowWaiting and Gen_HideWaiting dereference it, so they must not be
     * called before onCreate.
     */
    protected WaitingDialog mWaitingDialog;
    /**
     * Initialised with the instance itself, so it is usable from field initialisers and is the
     * context used for dialogs, intents, strings and the media scanner.
     */
    public Context mContext = this;
    /**
     * Static reference to the most recently created instance of any subclass; it is assigned only
     * in onCreate.
     */
    public static GeneralActivity activity;

    /**
     * Set true in onServiceConnected and false on unbind, disconnection or failed callback
     * registration; it guards both a second bind and the unregister calls.
     */
    boolean isBound = false;
    /**
     * Null until the first onServiceConnected; Gen_NumberOfConnectedDevice and isDeviceConnected
     * call it directly and so assume a connection has already happened.
     */
    public ICommunicationService remoteICommunicationService;
    /**
     * Reset to 0 in onCreate and raised on each onServiceConnected; since the service is rebound
     * at every onStart, it counts how often this instance has come back to the foreground
     * connected.
     */
    public int nbrCnx = 0;
    /**
     * The one dialog built in this class, by Show_BluetoothTurnedOFF; both message-dialog builders
     * and onStop dismiss it if it is showing.
     */
    public CustomDialogClass customDialog;

    public File fileExternalStorag;
    protected static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together under REQUEST_EXTERNAL_STORAGE when either permission is missing in
     * checkForExternalStoragePermission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** shared preferences */
    public static SharedPreferences mPrefs_CA_X1146;
    /** name of shared preferences */
    public static String sharedPreferencesApp = "CA_X1146_pref";

    public static String PERIODE_DE_RAFRAICHISSEMENT = "periodederaffraichissement";

    /** preference reminder */
    public static String CONNECT_DEVICE_REMINDER_KEY = "selectdevicereminder";
    public static String DELETE_REMINDER_KEY = "delreminder";
    public static String PLAY_REMINDER_KEY = "playreminder";
    /**
     * Read with a default of true, so the capture hint dialog appears until this key is stored
     * false; the key is handed to the dialog fragment through setReminder.
     */
    public static String SCREENSHOT_REMINDER_KEY = "screenshotreminder";
    public static String BLUETOOTH_REMINDER_KEY = "bluetoothreminder";

    /**
     * Milliseconds a result popup stays on screen: showPopupWindow posts the dismiss runnable with
     * this delay, 2000 ms being two seconds.
     */
    public static final int SHORT_DELAY = 2000;
    SharedPreferences.Editor edit_Prefs_CA_X1146;
    /**
     * Cleared in Gen_OnCreate and set true by generic_connectionLost; nothing else in this class
     * resets it.
     */
    public boolean connectionLostStayHere = false;
    /**
     * Set by mHomeButton after Gen_GoHome has started the home screen and finished this one.
     */
    public boolean isHomeBtnClicked = false;

    /**
     * Holds the screenshot hint dialog; Gen_ShowNewMessageDialog dismisses it before building
     * another dialog.
     */
    public CustomDialogFragment mDialogFragment;

    /** BOTTOM BAR */
    public final byte BOTTOMBAR_NORMAL = 1;
    public final byte BOTTOMBAR_LIST = 2;
    public final byte BOTTOMBAR_DETAILS = 3;

    /** Screenshot */
    public String SELECTED_SCREENSHOT_KEY = "SELECTED_SCREENSHOT_KEY";

    /**
     * Current result popup; popUpRunnable dismisses it and sets it back to null, and onStop
     * dismisses it if still showing.
     */
    public PopupWindow popUp = null;
    /**
     * Created in Gen_OnCreate on the thread running onCreate, so the delayed dismiss runs on the
     * UI thread, as PopupWindow requires.
     */
    public Handler popUpHandler = null;
    public Runnable popUpRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Renames the log tag after the concrete subclass before anything logs.
        TAG = getClass().getSimpleName();
        super.onCreate(savedInstanceState);
        activity = this;
        // A fresh instance starts counting service connections from zero, which Gen_IsFirstTime
        // relies on.
        nbrCnx = 0;
        // Sets the shared content view; every Gen_Set helper looks up views from activity_general,
        // so this must run before them.
        Gen_OnCreate();
        mWaitingDialog = new WaitingDialog();

        //get my mPrefs_CA_X1146
        mPrefs_CA_X1146 = getApplicationContext().getSharedPreferences(sharedPreferencesApp, Context.MODE_PRIVATE);
        fileExternalStorag = ExternalStorage.getSdCardFile();
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so a screen in the background holds no binding and
        // each return to the foreground produces a new onServiceConnected.
        Gen_BindToService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregisters the callback and unbinds before the dialogs are dismissed; removing
        // popUpRunnable afterwards stops a pending dismiss from firing once the screen is stopped.
        Gen_UnbindFromService();
        if(customDialog != null && customDialog.isShowing()){
            customDialog.dismiss();
        }
        if(popUp != null && popUp.isShowing()){
            popUp.dismiss();
        }
        popUpHandler.removeCallbacks(popUpRunnable);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prepares the popup dismiss runnable, inflates the frame and installs the normal bottom bar;
     * any exception while building the bottom bar is swallowed so that onCreate carries on.
     */
    public void Gen_OnCreate() {
        popUpHandler = new Handler();
        popUpRunnable = new Runnable() {

            @Override
            public void run() {
                // Checks isShowing so that a popup already dismissed by onStop is not dismissed
                // again, then drops the reference.
                if (popUp != null && popUp.isShowing()) {
                    popUp.dismiss();
                    popUp = null;
                }
            }
        };
        setContentView(R.layout.activity_general);
        try {
            Gen_SetBottombar(BOTTOMBAR_NORMAL);
        } catch (Exception e) {

        }
        connectionLostStayHere = false;
    }

    /**
     * Shows the waiting dialog for delai milliseconds, passing this activity as the listener whose
     * onTimeout is called afterwards.
     */
    public void Gen_ShowWaiting(final int idTitle, final int idMsg, final int delai){
        mWaitingDialog.newInstance();
        mWaitingDialog.displayWidgetForFixedTime(getSupportFragmentManager(), delai, this);
    }

    public void Gen_HideWaiting(){
        // Hides only when the waiting dialog actually has a widget instance, so calling it with
        // nothing displayed is harmless.
        if(mWaitingDialog.getmWaitingDialog() != null) {
            mWaitingDialog.hideWidget();
        }
    }

    /**
     * BIND_AUTO_CREATE creates CommunicationService if it is not yet running; the result arrives
     * asynchronously in mConnection.
     */
    public void Gen_BindToService(){
        if (!isBound) {
            bindService(new Intent (this, CommunicationService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void Gen_UnbindFromService(){

        // The callback is unregistered while the binding still exists; a RemoteException is only
        // logged and the unbind below still takes place.
        if(isBound){
            try {
                remoteICommunicationService.unregisterCallBack(getmCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (isBound) {
            unbindService(mConnection);
            isBound = false;
            Log.i(TAG, "Service BluetoothService disconnected from " + getClass().getName());
        }
    }


    /**
     * Receives the binder of CommunicationService; the connect side stores the remote interface
     * and registers mCallback, and the disconnect side tries to unregister it and clears isBound.
     */
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            if(isBound){
                try {
                    remoteICommunicationService.unregisterCallBack(getmCallback());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            isBound = false;
            Log.i(TAG, "CommunicationService disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            nbrCnx ++;
            // Standard AIDL conversion of the raw binder into the ICommunicationService interface.
            remoteICommunicationService = ICommunicationService.Stub.asInterface(service);
            // isBound is set before registering. If registerCallBack throws, the service is unbound
            // and the flag cleared again, and onCommunicationServiceConnected is skipped.
            isBound = true;

            Log.i(TAG, "*** CommunicationService connected to " + getClass().getName() +  "*** " + getmCallback());
            try {
                remoteICommunicationService.registerCallBack(getmCallback());
                // Subclass hook, reached only once registerCallBack has returned without a
                // RemoteException.
                onCommunicationServiceConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.i(TAG, "Problem when registerCallBack  " + getClass().getName() );
                unbindService(mConnection);
                isBound = false;
            }
        }
    };

    /**
     * Default hook after connection: only logs an error when the service reports no connected
     * device.
     */
    public void onCommunicationServiceConnected(){
        if(Gen_NumberOfConnectedDevice() <= 0){
            Log.e(TAG, "No connected device");
        }
    }

    /**
     * Counts the devices in the service's list whose isConnected is true, e.g. three devices with
     * two connected gives 2; a RemoteException stops the count and returns what was counted, 0 if
     * the list call itself failed.
     */
    public int Gen_NumberOfConnectedDevice(){
        int nbr = 0;
        try {
            List<Device> lstDevice = remoteICommunicationService.getAllConnectedDevices();
            for(Device myDevice : lstDevice){
                if(myDevice.isConnected()){
                    ++ nbr;
                }
            }
        } catch (RemoteException e) {
        }
        return nbr;
    }

    /**
     * Asks for the service's overall state instead of walking the device list; if the call throws,
     * the initial -1 is compared instead.
     */
    public boolean isDeviceConnected(){
        int bluetoothServiceState = -1;
        try {
            bluetoothServiceState = remoteICommunicationService.getServiceState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return (bluetoothServiceState == CommunicationService.STATE_CONNECTED);
    }


    public InstanceCommunicationCallBack getmCallback() {
        return mCallback;
    }

    /**
     * Created with this activity and handed to the service through getmCallback; connection loss
     * is ignored here, while Bluetooth-off forwards to the base callback's handling.
     */
    public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(GeneralActivity.this){

        @Override
        public void notificationConnectionLost(BluetoothDevice mDevice) {
        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            super.notificationBluetoothTurnedOFF();
        }
    };

    /** ACTION BAR */
    public void Gen_SetActionbarTitle(String title, OnClickListener onClick) {
        findViewById(R.id.txtActionTitle).setVisibility(View.VISIBLE);
        Configuration config = mContext.getResources().getConfiguration();
        ((TextView) findViewById(R.id.txtActionTitle)).setText(title.toUpperCase(config.locale));
        //change color

        ((TextView) findViewById(R.id.txtActionTitle)).setTextColor(getResources().getColor(R.color.text_header));
        findViewById(R.id.txtActionTitle).setOnClickListener(onClick);
    }

    /**
     * The first action-bar slot is always the home icon wired to mHomeButton.
     */
    public void Gen_SetActionbarFirstIcon() {
        findViewById(R.id.btn_first).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_first)).setImageResource(R.drawable.home_blanc);
        findViewById(R.id.btn_first).setOnClickListener(mHomeButton);
    }

    /**
     * The second and third slots also show their wrapping layouts, which Gen_SetActionbarIconGone
     * hides again.
     */
    public void Gen_SetActionbarSecondIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.layout_second).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_second).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_second)).setImageResource(idImage);
        findViewById(R.id.btn_second).setOnClickListener(onClick);
    }

    public void Gen_SetActionbarThirdIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.layout_third).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_third).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_third)).setImageResource(idImage);
        findViewById(R.id.btn_third).setOnClickListener(onClick);
    }

    public void Gen_SetActionbarFourthIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.btn_fourth).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_fourth)).setImageResource(idImage);
        findViewById(R.id.btn_fourth).setOnClickListener(onClick);
    }

    /**
     * Visibility is set on the iconCentered container while the image and listener go on
     * btn_centered inside it.
     */
    public void Gen_SetActionbarCenteredIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.iconCentered).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_centered)).setImageResource(idImage);
        findViewById(R.id.btn_centered).setOnClickListener(onClick);
    }

    public void Gen_HideActionbar() {
        findViewById(R.id.layoutTopBar).setVisibility(View.GONE);
    }

    public void Gen_ShowActionbar() {
        findViewById(R.id.layoutTopBar).setVisibility(View.VISIBLE);
    }

    public void Gen_HideBottomnbar() {
        findViewById(R.id.layoutBottombar).setVisibility(View.GONE);
    }

    public void Gen_ShowBottomnbar() {
        findViewById(R.id.layoutBottombar).setVisibility(View.VISIBLE);
    }

    public void Gen_SetActionbarIconGone(){
        findViewById(R.id.layout_second).setVisibility(View.GONE);
        findViewById(R.id.layout_third).setVisibility(View.GONE);
    }

    public void Gen_ShowBottombarIcon(){
        // Any exception, such as a missing view in the current bottom bar layout, is logged rather
        // than thrown.
        try {
            findViewById(R.id.btn_Bfirst).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_BFifth).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_Bthird).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "Gen_ShowBottombarIcon : Exception", e);
        }
    }

    public boolean Gen_IsFirstTime(){
        // True while at most one connection has been made, e.g. 1 after the first bind and 2 after
        // coming back from another screen.
        return (nbrCnx <= 1);
    }

    public void Gen_SetBottombar(byte type) {
        ((LinearLayout) findViewById(R.id.layoutBottombar)).removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        int layoutRsc = R.layout.layout_bottombar_normal;
        switch (type) {
            case BOTTOMBAR_LIST:
                layoutRsc = R.layout.layout_bottombar_list;
                break;
        }
        // Inflated without a parent, so the root's XML layout params are ignored and the
        // zero-width, weight-1 params given to addView make it fill the bar.
        View view = inflater.inflate(layoutRsc, null);
        ((LinearLayout) findViewById(R.id.layoutBottombar)).addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    public void Gen_SetBottombarTitle(String title) {
        findViewById(R.id.txtBottomTitle).setVisibility(View.VISIBLE);
        //change color
        ((TextView) findViewById(R.id.txtBottomTitle)).setTextColor(getResources().getColor(R.color.text_header));
        ((TextView) findViewById(R.id.txtBottomTitle)).setText(title);
    }

    public void Gen_SetBottombarFirstIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.btn_Bfirst).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_Bfirst)).setImageResource(idImage);
        findViewById(R.id.btn_Bfirst).setOnClickListener(onClick);
    }

    public void Gen_SetBottombarSecondIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.btn_Bsecond).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_Bsecond)).setImageResource(idImage);
        findViewById(R.id.btn_Bsecond).setOnClickListener(onClick);
    }

    public void Gen_SetBottombarThirdIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.btn_Bthird).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_Bthird)).setImageResource(idImage);
        findViewById(R.id.btn_Bthird).setOnClickListener(onClick);
    }

    public void Gen_HideBottombarThirdIcon() {
        findViewById(R.id.btn_Bthird).setVisibility(View.GONE);
    }

    public void Gen_SetBottombarFourthIcon(int idImage, OnClickListener onClick) {
        findViewById(R.id.btn_Bfourth).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_Bfourth)).setImageResource(idImage);
        findViewById(R.id.btn_Bfourth).setOnClickListener(onClick);
    }

    /**
     * Split into icon and listener steps so Gen_ChangeBottombarFifthIcon can swap the image, e.g.
     * between checked and unchecked states, without rewiring the click.
     */
    public void Gen_SetBottombarFifthIcon(int idImage, OnClickListener onClick) {
        Gen_ChangeBottombarFifthIcon(idImage);
        Gen_SetBottombarFifthListener(onClick);
    }

    public void Gen_ChangeBottombarFifthIcon(int idImage) {
        findViewById(R.id.btn_BFifth).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_BFifth)).setImageResource(idImage);
    }

    public void Gen_SetBottombarFifthListener(OnClickListener onClick) {
        findViewById(R.id.btn_BFifth).setOnClickListener(onClick);
    }

    public void Gen_SetBottombarUncheckedFifthIcon(int idImage) {
        findViewById(R.id.btn_BFifth).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_BFifth)).setImageResource(idImage);
    }

    public void Gen_HideBottombarFifthIcon() {
        findViewById(R.id.btn_BFifth).setVisibility(View.GONE);
    }

    /**
     * Reuses the fifth bottom slot as a delete button with its own short and long click actions.
     */
    public void setBottombarDeleteIcon(OnClickListener onClick, OnLongClickListener onLongClick){
        Gen_SetBottombarFifthIcon(R.drawable.delete_blanc, onClick);
        findViewById(R.id.btn_BFifth).setOnLongClickListener(onLongClick);
    }


    public OnClickListener mHomeButton = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Gen_GoHome();
            isHomeBtnClicked = true;
        }
    };

    /**
     * Only builds the dialog; the caller sets buttons and shows it. Unlike
     * Gen_ShowNewMessageDialog it leaves mDialogFragment open.
     */
    public CustomDialogFragment Gen_ShowMessageDialog(final int title, String msg, final int drawableID, boolean isCancelable) {
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
        CustomDialogFragment dialogFragment = new CustomDialogFragment(mContext);
        dialogFragment.setIcon(drawableID);
        dialogFragment.setTitle(title);
        dialogFragment.setMessage(msg);
        dialogFragment.setCancelable(isCancelable);
        return dialogFragment;
    }

    public void Gen_ShowDialog() {}

    /**
     * Replaces the content of the main area with the given layout, inflated without a parent so
     * the weight-1 params given to addView apply.
     */
    public void Gen_SetMainLayout(int layout) {
        ((LinearLayout) findViewById(R.id.layoutMain)).removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);
        ((LinearLayout) findViewById(R.id.layoutMain)).addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above MainActivity if it is already in the
     * task, and finish also closes this screen.
     */
    public void Gen_GoHome() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish(); //remove all historic
    }

    @Override
    public void onTimeout(){
    }

    public CustomDialogFragment getmDialogFragment() {
        return mDialogFragment;
    }


    public CustomDialogClass getCustomDialog() {
        return customDialog;
    }

    /**
     * Spins the loading image about its centre, one turn per 1000 ms, repeating until
     * Gen_HideBottombarWaiting clears the animation; the first bottom icon is hidden to make room,
     * and a layout without it only logs.
     */
    public void Gen_ShowBottombarWaiting(){
        Animation rotateAnimation = new RotateAnimation(
                0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);

        try{
            findViewById(R.id.btn_Bfirst).setVisibility(View.GONE);
        }catch(Exception e){
            Log.e(TAG, "Gen_ShowBottombarWaiting : bottom bar does not contain first icon");
            e.printStackTrace();
        }

        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).startAnimation(rotateAnimation);
    }

    /**
     * Reverses Gen_ShowBottombarWaiting; any exception, such as views absent from the current
     * layout, is logged and swallowed.
     */
    public void Gen_HideBottombarWaiting(){
        try{
            findViewById(R.id.loading).clearAnimation();
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            findViewById(R.id.btn_Bfirst).setVisibility(View.VISIBLE);
        }catch(Exception e){
            Log.e(TAG, "Gen_HideBottombarWaiting : Exception ", e);
            e.printStackTrace();
        }
    }

    /**
     * Defers the spinner until the next layout pass so the loading view has its real size; the
     * listener removes itself so it fires only once.
     */
    public void showBottombarWaitingAfterLayout(boolean visibility){
        findViewById(R.id.loading).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Log.v(TAG, String.format("new width=%d; new height=%d",
                                findViewById(R.id.loading).getWidth(), findViewById(R.id.loading).getHeight()));
                        Gen_ShowBottombarWaiting();
                        findViewById(R.id.loading).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Stops both waiting indicators and shows a non-cancellable notice naming the device when it
     * is known; the OK button closes the dialog and, unless isStayHere is true, finishes the
     * screen.
     */
    public void generic_connectionLost(final BluetoothDevice mDevice, final boolean isStayHere) {
        Log.i(TAG, "Enter Gen_connectionLostStayHere");
        Gen_HideBottombarWaiting();
        Gen_HideWaiting();
        connectionLostStayHere = true;
        String message = (mDevice == null) ? getString(R.string.connection_lost) : getString(R.string.connection_lost_name, mDevice.getName());
        final CustomDialogFragment dialogFragment = Gen_ShowNewMessageDialog(R.string.info_title, message, R.drawable.info_blanc, false);
        if (dialogFragment != null) {
            dialogFragment.setButtonOk(getString(R.string.btn_ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    if (!isStayHere) {
                        finish();
                    }
                }
            });
            dialogFragment.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Dismisses both the Bluetooth dialog and the previous dialog fragment before building a new
     * one, so only one message is left open.
     */
    public CustomDialogFragment Gen_ShowNewMessageDialog(int title, String msg, int drawableID, boolean isCancelable) {
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }
        CustomDialogFragment dialogFragment = new CustomDialogFragment(mContext);
        dialogFragment.setIcon(drawableID);
        dialogFragment.setTitle(title);
        dialogFragment.setMessage(msg);
        dialogFragment.setCancelable(isCancelable);
        return dialogFragment;
    }

    /** REALTIME ACTIVITY */

    // convenience take Screenshot
    public void Gen_SetSnapshotIcon(Activity mActivity, ListView listViewToSave, boolean isListView, int idView, boolean isScrollView) {
        ((ImageView) findViewById(R.id.btn_fourth)).setImageResource(R.drawable.camera_blanc); // our logic is in onClickListener
        setClickListenerSnapshotIcon(mActivity, listViewToSave, isListView, idView, isScrollView);
        findViewById(R.id.btn_fourth).setVisibility(View.VISIBLE);
    }

    /**
     * A click captures straight to storage and a long click also opens the comment screen; both
     * first check the storage permissions, which, when missing, are requested and the capture is
     * skipped, so the user has to press again after granting.
     */
    public void setClickListenerSnapshotIcon(final Activity mActivity, final ListView listViewToSave, final boolean isListView, final int idView, final boolean isScrollView){
        findViewById(R.id.btn_fourth).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkForExternalStoragePermission(mActivity)){
                    takeScreenshotClick(listViewToSave, isListView, idView, isScrollView);
                }
            }
        });

        findViewById(R.id.btn_fourth).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(checkForExternalStoragePermission(mActivity)){
                    takeSreenshotLongClick(listViewToSave, isListView, idView, isScrollView);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * IMPORTANT :
     * boolean isListView if the screenshot is taking from a list view boolean isListView is set to true else is isListView set to false
     * int idView this is the identifier of a view if mode is a list view you set this integer to the id of listview else you set this integer to parent view of listview eg. a relative layout or a linearlayout
     * **/
    public void takeSreenshotLongClick(final ListView listViewToSave, final boolean isListView, final int idView, final boolean isScrollView){
        // While the reminder flag is true, the hint dialog is shown first and the capture starts
        // only when OK is pressed; otherwise it starts at once.
        if(mPrefs_CA_X1146.getBoolean(SCREENSHOT_REMINDER_KEY, true)){
            mDialogFragment = Gen_ShowMessageDialog(R.string.info_title, getString(R.string.first_capture_click), R.drawable.info_blanc, true);
            if (mDialogFragment != null){
                //Add label to prefs
                mDialogFragment.setReminder(SCREENSHOT_REMINDER_KEY);
                mDialogFragment.setButtonOk(getString(R.string.btn_ok), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialogFragment.dismiss();
                        // Passes true for addComment so that a successful save opens
                        // CommentScreenActivity.
                        new SaveSnapshot("", true, listViewToSave, isListView, idView, isScrollView).execute();
                    }
                });
                mDialogFragment.show(getSupportFragmentManager(), TAG);
            }
        }else{
            new SaveSnapshot("", true, listViewToSave, isListView, idView, isScrollView).execute();
        }
    }

    public void takeScreenshotClick(final ListView listViewToSave, final boolean isListView, final int idView, final boolean isScrollView){
        // Clears the button's pressed state before the hint dialog or capture begins.
        findViewById(R.id.btn_fourth).setPressed(false);
        if(mPrefs_CA_X1146.getBoolean(SCREENSHOT_REMINDER_KEY, true)){
            mDialogFragment = Gen_ShowMessageDialog(R.string.info_title, getString(R.string.first_capture_click), R.drawable.info_blanc, true);
            if (mDialogFragment != null){
                //Add label to prefs
                mDialogFragment.setReminder(SCREENSHOT_REMINDER_KEY);
                mDialogFragment.setButtonOk(getString(R.string.btn_ok), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialogFragment.dismiss();
                        // Passes false for addComment: the file is saved and scanned with no
                        // comment screen.
                        new SaveSnapshot("", false, listViewToSave, isListView, idView, isScrollView).execute();
                    }
                });
                mDialogFragment.show(getSupportFragmentManager(), TAG);
            }
        }else{
            new SaveSnapshot("", false, listViewToSave, isListView, idView, isScrollView).execute();
        }
    }

    /**
     * onPreExecute draws the target view into a bitmap on the UI thread and disables the capture
     * button, doInBackground saves that bitmap with Gen_addSnapshot, and onPostExecute re-enables
     * the button and reports the result.
     */
    public class SaveSnapshot extends AsyncTask<Void, Void, String>{
        String comment = "";
        Bitmap bitmap = null;
        boolean addComment = false;
        ListView list;
        boolean isList;
        int viewID;
        boolean isScrollView;
        public SaveSnapshot(String comment, boolean addComment, ListView list, boolean isList, int viewID, boolean isScrollView){
            this.comment = comment;
            this.addComment = addComment;
            this.list = list;
            this.isList = isList;
            this.viewID = viewID;
            this.isScrollView = isScrollView;
        }
        @Override
        protected String doInBackground(Void... params) {
            Log.e(TAG, "doInBackground");
            // Runs off the UI thread; the bitmap must already have been built in onPreExecute.
            return Gen_addSnapshot(comment, bitmap);
        }

        @Override
        protected void onPostExecute(final String path) {
            findViewById(R.id.btn_fourth).setEnabled(true);

            // The result is either a file path or one of SDCardManager's error strings, compared
            // case-insensitively; an empty result is reported like a database error.
            if(path.isEmpty()){
                showPopupWindow(mContext.getString(R.string.error_insert), SHORT_DELAY);

            }else{
                if(path.equalsIgnoreCase(SDCardManager.ERROR_DATABASE)){//error database
                    showPopupWindow(mContext.getString(R.string.error_insert), SHORT_DELAY);

                }else if (path.equalsIgnoreCase(SDCardManager.ERROR_SDCARD_MOUNTED)) { //sd card not mounted
                    showPopupWindow(mContext.getString(R.string.error_sdcard_mounted), SHORT_DELAY);

                }else if (path.equalsIgnoreCase(SDCardManager.ERROR_SDCARD_SPACE)) {
                    showPopupWindow(mContext.getString(R.string.error_sdcard_space), SHORT_DELAY);

                }else{//no error normal behaviour
                    // Tell the media scanner about the new file so that it is  immediately available to the user.
                    MediaScannerConnection.scanFile(mContext, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                    // Only the long-click path opens the comment screen, with the saved file's
                    // path as an extra.
                    if(addComment){
                        Intent intent = new Intent(mContext, CommentScreenActivity.class);
                        intent.putExtra(CommentScreenActivity.SNAPSHOT_PATH, path);
                        startActivityForResult(intent, REQUEST_EXIT);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Chooses among capturing every visible list row, the full content of a scroll view,
            // or the plain view as it is drawn now.
            if(isList){ //ListView
                findViewById(R.id.btn_fourth).setEnabled(false);
                findViewById(viewID).setDrawingCacheEnabled(true);
                findViewById(viewID).buildDrawingCache(true);
                bitmap = getWholeListViewItemsToBitmap(list);
                findViewById(viewID).setDrawingCacheEnabled(false);

            }else{ //Relative Layout
                if(isScrollView){
                    int scrollHeight;
                    int scrollWidth;

                    findViewById(R.id.btn_fourth).setEnabled(false);
                    findViewById(viewID).setDrawingCacheEnabled(true);
                    findViewById(viewID).buildDrawingCache(true);
                    ScrollView scrollView = ((ScrollView)findViewById(viewID));

                    // Uses the scroll view's first child so the bitmap covers its whole content,
                    // e.g. content 3000 px tall in a 1200 px tall scroll view gives a 3000 px tall
                    // image.
                    scrollHeight = scrollView.getChildAt(0).getHeight();
                    scrollWidth = scrollView.getChildAt(0).getWidth();
                    // ARGB_8888 takes four bytes per pixel, so 1080 by 3000 pixels needs about 13
                    // MB.
                    bitmap = Bitmap.createBitmap(scrollWidth, scrollHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    scrollView.getChildAt(0).draw(canvas);
                    findViewById(viewID).setDrawingCacheEnabled(false);

                }else{
                    findViewById(R.id.btn_fourth).setEnabled(false);
                    findViewById(viewID).setDrawingCacheEnabled(true);
                    findViewById(viewID).buildDrawingCache(true);
                    // Builds the bitmap from the drawing cache before caching is switched off on
                    // the next line.
                    bitmap = Bitmap.createBitmap (findViewById(viewID).getDrawingCache());
                    findViewById(viewID).setDrawingCacheEnabled(false);
                }

            }
        }
    }

    /**
     * Runs in the background task: builds a Screenshot record with the comment and the device name
     * and serial from CommunicationService, and returns SDCardManager's path or error string.
     */
    private String Gen_addSnapshot(String comment, Bitmap bitmap){
        String deviceName = CommunicationService.getDeviceName();
        String deviceSerial = CommunicationService.getDeviceSerial();
        Screenshot mScreenshot = Screenshot.generateScreenshot(comment, deviceName, deviceSerial);
        return SDCardManager.snapShot(mContext, mScreenshot, bitmap);
    }

    public void showPopupWindow(String text, int delay){
        final LinearLayout viewgroup = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_popup, null);
        ((TextView)viewgroup.findViewById(R.id.txtPopup)).setText(text);
        ((TextView)viewgroup.findViewById(R.id.txtPopup)).setTextColor(getResources().getColor(R.color.text_header));
        // The fourth argument makes the popup focusable. It is kept in popUp, so popUpRunnable
        // dismisses it after delay ms, or onStop does.
        popUp = new PopupWindow(viewgroup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // Placed at the bottom of the main area, 100 pixels above the bottom edge.
        popUp.showAtLocation((View) findViewById(R.id.layoutMain), Gravity.BOTTOM, 0, 100);
        popUp.setAnimationStyle(android.R.style.Animation_Toast);
        // Schedules the shared runnable that dismisses the popup after delay milliseconds.
        popUpHandler.postDelayed(popUpRunnable, delay);
    }

    /**
     * Create a Bitmap from ListView
     * **/
    private Bitmap getWholeListViewItemsToBitmap(ListView list) {
        // The list's adapter must be a RealTimeMeasurementAdapter. getChildAt only returns rows
        // currently on screen, so rows outside the view are skipped, e.g. 50 items with 8 visible
        // stack 8 rows.
        RealTimeMeasurementAdapter adapter = ((RealTimeMeasurementAdapter) list.getAdapter());
        int itemCount = adapter.getCount();
        int allItemsHeight = 0;
        List<Bitmap> bmps = new ArrayList<>();

        for (int i = 0; i < itemCount; i++) {
            if(list.getChildAt(i)!=null){
                Bitmap bmp = Bitmap.createBitmap(list.getChildAt(i).getWidth(), list.getChildAt(i).getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                list.getChildAt(i).draw(canvas);

                bmps.add(bmp);
                allItemsHeight += list.getChildAt(i).getHeight();
            }
        }

        // If no row was drawn (an empty list), the list's own height is used: Bitmap.createBitmap
        // throws for a zero height.
        Bitmap myBitmap = Bitmap.createBitmap(list.getMeasuredWidth(), allItemsHeight > 0 ? allItemsHeight : list.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        // Fills the canvas with white so transparent areas of the rows come out white in the saved
        // image.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        myCanvas.drawPaint(paint);
        int top = 0;

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            myCanvas.drawBitmap(bmp, 0, top, paint);
            top += bmp.getHeight();
            // Each row bitmap is recycled as soon as it has been drawn into the combined image, to
            // free its memory.
            bmp.recycle();
        }
        return myBitmap;
    }

    /**
     * for Marshmallow
     */
    public boolean checkForExternalStoragePermission(Activity mActivity){
        if(shouldAskForLollipopPermission()){
            int writePermission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            Log.e(TAG, "writePermission : "+writePermission);
            Log.e(TAG, "readPermission : "+readPermission);
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                // we don't have permission so prompt the user
                Log.e(TAG, "We don't have permission so prompt the user");
                ActivityCompat.requestPermissions(mActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }
    /**
     * Should ask for permission ??
     * version > android 5.1.1
     */
    public boolean shouldAskForLollipopPermission(){
        // LOLLIPOP_MR1 is API 22, so runtime permissions are checked from API 23 onward.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public void Show_BluetoothTurnedOFF() {
        Log.i(TAG, "Enter Show_BluetoothTurnedOFF");
        // A new dialog is built only when none is showing, so repeated Bluetooth-off notifications
        // do not stack dialogs; OK simply closes it.
        if (customDialog == null || !customDialog.isShowing()) {
            if (customDialog != null) {
                customDialog.dismiss();
            }
            customDialog = new CustomDialogClass(this);
            customDialog.setTitle(R.string.info_title);
            String message = getString(R.string.msg_bluetooth_turned_off);
            customDialog.setMessage(message);
            customDialog.setIcon(R.drawable.info_blanc);
            customDialog.setCancelable(false);
            customDialog.setButtonOk(getString(R.string.btn_ok), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        }
    }

}

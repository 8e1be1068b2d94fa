/*
 * Home screen that starts the communication service, sends the main buttons to their screens, and
 * puts the device-connection flow behind location permission, Bluetooth availability and location
 * services. The connect flow runs from onClick through a CheckLocation permission request or
 * check_BluetoothStatusOk to startConnectDeviceActivity. Each system prompt it opens comes back
 * through onActivityResult or onRequestPermissionsResult, which re-enter the same chain. The
 * mCallback object reacts to lost connections and Bluetooth shutdown by checking the
 * connected-device count again on the UI thread. The configuration and real-time buttons are
 * enabled only while Gen_NumberOfConnectedDevice reports at least one device.
 */
package com.ca.x1146;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.utils.CheckLocation;
import com.ca.x1146.views.CustomDialogClass;
import com.ca.x1146.views.CustomDialogFragment;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends GeneralActivity implements View.OnClickListener, Information_Fragment.OnFragmentInteractionListener {

    Button btnConfigDevice, btnRealTimeMeasurements;
    /**
     * Static, so it keeps its last value across instances of this activity; it is written only in
     * onCommunicationServiceConnected, and only when at least one device is connected.
     */
    public static int mSensorsNumber;
    /**
     * Request codes that onActivityResult uses to tell the Bluetooth-enable prompt apart from the
     * device picker; the picker's result is only logged.
     */
    final int REQUEST_ENABLE_BT = 50, REQUEST_SELECT_DEVICE = 51;
    String TAG = getClass().getSimpleName();
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Both location permissions are requested together by checkForLocationPermission under
     * REQUEST_LOCATION.
     */
    private static String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    final int REQUEST_LOCATION = 10;
    /**
     * Opened in a browser-capable activity through ACTION_VIEW when the privacy link in
     * showClufPopup is tapped.
     */
    private static String URL = "https://privacy.example/android/privacy_policy.html";
    /**
     * Callback built around this activity that overrides two service notifications, so the button
     * state follows connection changes without the user leaving the screen.
     */
    InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {


        @Override
        public void notificationConnectionLost(BluetoothDevice device) throws RemoteException {
            // Posted to the UI thread because enableDisableButtons changes views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Called before the count is read, so the count check below comes after the
                    // base class has handled the lost device.
                    generic_connectionLost(device, true);
                    // With two devices connected and one lost, the count is 1 and both buttons
                    // stay enabled; losing the last device gives 0 and greys them out.
                    if (Gen_NumberOfConnectedDevice() >= 1) {
                        enableDisableButtons(true);
                    } else {
                        enableDisableButtons(false);
                    }

                }
            });

        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            // The base handling and the Bluetooth-off message run first; the button update is then
            // queued on the UI thread.
            super.notificationBluetoothTurnedOFF();
            Show_BluetoothTurnedOFF();//General activity
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same one-or-more rule as in notificationConnectionLost, so the buttons
                    // match whatever connections the base class still counts.
                    if (Gen_NumberOfConnectedDevice() >= 1) {
                        enableDisableButtons(true);
                    } else {
                        enableDisableButtons(false);
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e("reoncreate", "onCreate: reoncreate");
        // The bottom bar is shown again here because onBackPressed also relies on showing it after
        // the info fragment is popped.
        Gen_ShowBottomnbar();// from general activity
        setViews();
        // getDefaultAdapter gives null on hardware without Bluetooth; check_BluetoothStatusOk
        // turns that null into an error dialog instead of a crash.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Intent intent = new Intent(this, CommunicationService.class);
        // Started rather than only bound, so the service keeps running while other screens are
        // open; onDestroy stops it again.
        startService(intent);

    }

    /**
     * Inflates the main layout and attaches every listener; onConfigurationChanged calls it again,
     * which is why callers must set the button enabled state afterwards.
     */
    private void setViews() {
        Gen_HideActionbar();
        Gen_SetMainLayout(R.layout.activity_main);
        Gen_SetBottombar(BOTTOMBAR_NORMAL);
        // The info icon lays Information_Fragment over the main container and sets
        // fragment_attached, which onBackPressed reads to pop the fragment instead of closing the
        // activity.
        Gen_SetBottombarFirstIcon(R.drawable.info_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Information_Fragment information_fragment = Information_Fragment.getInstance();
                addFragment(information_fragment);
                fragment_attached = true;

            }
        });
        Gen_SetBottombarFifthIcon(R.drawable.settings_blanc, null);
        Gen_SetBottombarFifthIcon(R.drawable.settings_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
        findViewById(R.id.btn_connect_device).setOnClickListener(this);
        findViewById(R.id.btn_display_screenshots).setOnClickListener(this);
        // Only these two buttons are kept in fields because enableDisableButtons toggles them; the
        // connect and screenshot buttons stay enabled.
        btnRealTimeMeasurements = findViewById(R.id.btn_real_time_measurements);
        btnConfigDevice = findViewById(R.id.btn_config_device);
        btnConfigDevice.setOnClickListener(this);
        findViewById(R.id.btn_real_time_measurements).setOnClickListener(this);

    }


    /**
     * Builds a non-cancelable info dialog with the app version and an underlined privacy-policy
     * link; if the package lookup fails, the version line stays empty.
     */
    private void showClufPopup() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            // For a versionName of 2.0 the text becomes the info_version string followed by " :
            // 2.0" and a newline.
            version = getString(R.string.info_version) + " : " + version + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final CustomDialogFragment mDialogFragment = new CustomDialogFragment(this);
        mDialogFragment.setCancelable(false);
        mDialogFragment.setTitle(R.string.info_title);
        mDialogFragment.setIcon(R.drawable.info_blanc);
        View view = getLayoutInflater().inflate(R.layout.info,null);
        TextView message = (TextView)view.findViewById(R.id.title);
        message.setText(version);
        mDialogFragment.setViews(view);
        mDialogFragment.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogFragment.dismiss();
            }
        });
        mDialogFragment.show(getSupportFragmentManager(), TAG);
        // The link view comes from the inflated layout held in view, so it can still be wired
        // after show has been called.
        TextView tv_Privacy = (TextView) view.findViewById(R.id.link);
        SpannableString content = new SpannableString(getString(R.string.privacy_policy));
        // The underline spans the whole text, from index 0 to its length, so the entire label
        // reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv_Privacy.setText(content);
        tv_Privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URL));
                startActivity(i);
            }
        });
    }

    private void show_information_fragment() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            version = getString(R.string.info_version) + " : " + version + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * add keeps the existing layout underneath, and addToBackStack lets onBackPressed remove the
     * fragment with popBackStack.
     */
    protected void addFragment(Fragment fragment) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main, fragment);
        fragmentTransaction.addToBackStack(null).commit();
    }


    @Override
    public void onFragmentInteraction(String message) {
        // Null or empty messages are ignored; any other message replaces the container content
        // with the info fragment.
        if (message != null && !message.isEmpty()) {
            Log.e("interaction", "onFragmentInteraction: ");
            Information_Fragment information_fragment = Information_Fragment.getInstance();
            setFragment(information_fragment, "Information_fragment");
        }

    }

    /**
     * Unlike addFragment, this replaces the container content and records no back-stack entry, so
     * the back key cannot undo it by popping; transition is used as the fragment tag.
     */
    public void setFragment(Fragment fragment, String transition) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main, fragment, transition);
        fragmentTransaction.commit();
    }

    @Override
    public boolean shouldAskForLollipopPermission() {
        // True from API 23 onward, the first level with runtime permissions, since LOLLIPOP_MR1 is
        // API 22.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect_device:
                // Permission is checked first, then Bluetooth, then location services inside
                // startConnectDeviceActivity; a granted permission resumes the chain in
                // onRequestPermissionsResult.
                if (!CheckLocation.isValidateAccessPermissions(this.mContext)) {
                    // Get permissions.
                    CheckLocation.requestPermissions(this);
                } else {
                    if (check_BluetoothStatusOk()) {
                        startConnectDeviceActivity();
                    }
                }
                break;
            case R.id.btn_config_device:
                // Reachable only while enableDisableButtons has enabled this button, that is, with
                // at least one connected device.
                Intent intent = new Intent(this, DeviceConfigActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_display_screenshots:
                startScreenShotsListActivity();
                break;
            case R.id.btn_real_time_measurements:
                realTimeMeasurementActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the service that onCreate started, before the base teardown runs.
        Intent intent = new Intent(this, CommunicationService.class);
        stopService(intent);
        super.onDestroy();
    }

    public void startConnectDeviceActivity() {
        // If location services are off, the dialog sends the user to the system location settings
        // with request code REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_SELECT_DEVICE. That code is
        // handled in onActivityResult.
        if (!CheckLocation.checkLocationEnabled(MainActivity.this)) {
            // customDialog is a shared field, so each button listener dismisses whichever dialog
            // the field holds when the button is clicked.
            customDialog = new CustomDialogClass(this);
            customDialog.setTitle(R.string.enable_gps);
            customDialog.setMessage(getString(R.string.gps_required));
            customDialog.setIcon(android.R.drawable.ic_dialog_info);
            customDialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_SELECT_DEVICE);
                    customDialog.dismiss();
                }
            });
            customDialog.setButtonCancel(getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        } else {
            Intent intent = new Intent(this, ConnectDeviceActivity.class);
            // Started for a result under REQUEST_SELECT_DEVICE, which onActivityResult only logs.
            MainActivity.this.startActivityForResult(intent, REQUEST_SELECT_DEVICE);
        }

    }

    public void startScreenShotsListActivity() {
        //Display the stored screenshots
        Intent intent = new Intent(this, ScreenShotsListActivity.class);
        startActivity(intent);
    }

    public void realTimeMeasurementActivity() {
        Intent intent = new Intent(this, RealTimeMeasurementActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when an adapter exists and is enabled; in every other case it shows a
     * dialog and returns false so the caller stops. Turning Bluetooth on resumes the flow through
     * REQUEST_ENABLE_BT.
     */
    public boolean check_BluetoothStatusOk() {
        if (mBluetoothAdapter == null) {
            // No adapter at all: the dialog has only an OK button, since nothing can be enabled.
            customDialog = new CustomDialogClass(mContext);
            customDialog.setTitle(R.string.title_error);
            customDialog.setMessage(getString(R.string.bluetooth_not_supported));
            customDialog.setIcon(android.R.drawable.ic_dialog_info);
            customDialog.setButtonOk(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
            return false;
            // Device does not support Bluetooth
        } else {
            if (!mBluetoothAdapter.isEnabled()) { //En cas d'une inactive bluetooth
                customDialog = new CustomDialogClass(mContext);
                customDialog.setTitle(R.string.info_title);
                customDialog.setMessage(getString(R.string.bluetooth_disable));
                customDialog.setIcon(android.R.drawable.ic_dialog_info);
                customDialog.setButtonYes(getString(R.string.btn_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    /* Request enable bluetooth*/
                        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The system's enable prompt reports back under REQUEST_ENABLE_BT, where a
                        // RESULT_OK continues toward the device picker.
                        startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);

                        customDialog.dismiss();
                    }
                });
                customDialog.setButtonCancel(getString(R.string.btn_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });
                customDialog.show();
                return false;//ne parle pas au bluetooth
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                Log.d(TAG, "onActivityResult : REQUEST_ENABLE_BT");
                // Bluetooth was just turned on, so only permission is checked again before
                // startConnectDeviceActivity; the Bluetooth check is not repeated.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "bluetooth is now enable");
                    if (!CheckLocation.isValidateAccessPermissions(this.mContext)) {
                        // Get permissions.
                        CheckLocation.requestPermissions(this);
                    } else {
                        startConnectDeviceActivity();
                    }
                } else {
                    //Activation de bluetooth a echoue ou refusee par l'utilisateur
                    Toast.makeText(MainActivity.this, getString(R.string.problem_activating_Bluetooth), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_SELECT_DEVICE:
                Log.d(TAG, "onActivityResult : REQUEST_SELECT_DEVICE");
                break;
            // This is the return from the location settings screen opened by
            // startConnectDeviceActivity.
            // startConnectDeviceActivity checks location services again itself, so the dialog
            // reappears if they are still off.
            case CheckLocation.REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_SELECT_DEVICE:
                // Back from the location settings screen
                if (CheckLocation.isValidateAccessPermissions(mContext)) {
                    startConnectDeviceActivity();
                } else {
                    // Reached when the permission is still missing after the settings screen; the
                    // toast ends the flow and the user must press connect again.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.problem_activating_gps), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // fragment_attached is set only by the info icon, so back first removes that single
        // fragment and the next back press goes to the base behaviour.
        if (fragment_attached) {
            Log.e(" detach fragment", "onBackPressed: detach fragment");

            getSupportFragmentManager().popBackStack();
            Gen_ShowBottomnbar();
            fragment_attached = false;
        } else {
            Log.e("fragment not attached", "onBackPressed: fragment");
            super.onBackPressed();

        }
    }

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        // Hands out the single callback instance created with the activity, so its overrides are
        // the ones that receive the service's notifications.
        return mCallback;
    }

    /**
     * Both coarse and fine location must be granted; if either is missing, both are requested, and
     * otherwise the Bluetooth check and device picker follow directly.
     */
    public void checkForLocationPermission(Activity activity) {
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            Log.e(TAG, "We don't have permission so prompt the user");
            ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        } else {
            Log.e(TAG, "we have location permission");
            if (check_BluetoothStatusOk()) {
                startConnectDeviceActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "onRequestPermissionsResult");

        // Only CheckLocation's request code is handled here, and only grantResults[0] is inspected.
        // An empty array means the dialog was dismissed, and nothing else happens.
        if (requestCode == CheckLocation.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                if (check_BluetoothStatusOk()) {
                    startConnectDeviceActivity();
                }
            } else {
                // Permission denied: tell the user and offer a shortcut to the app settings.
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE).setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        // FLAG_ACTIVITY_NEW_TASK opens the settings page in its own task instead
                        // of on this activity's stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                // The action button gets a transparent background and the message text is set to
                // white, so only the colored action label stands out.
                snackbar.setActionTextColor(getResources().getColor(R.color.yellowaureolin));
                View sbView = snackbar.getView();
                TextView messageTv = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                TextView buttonTv = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_action);
                buttonTv.setBackgroundResource(R.color.transparent);
                messageTv.setTextColor(ContextCompat.getColor(this, R.color.white));
                snackbar.show();
            }
        }
    }


    /**
     * Runs when the service connection is ready; it resets the service's connected list, then sets
     * the buttons from the device count.
     */
    @Override
    public void onCommunicationServiceConnected() {
        super.onCommunicationServiceConnected();

        try {

            // If this call throws, the exception is only printed and the count below is still
            // read.
            remoteICommunicationService.clearConnectedList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (Gen_NumberOfConnectedDevice() >= 1) {
            try {
                // The size of the list returned after marking every connected device active is
                // stored in mSensorsNumber; if that call throws, the buttons keep their previous
                // state.
                mSensorsNumber = remoteICommunicationService.setAllConnectedDevicesActive().size();
                enableDisableButtons(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            enableDisableButtons(false);
        }


    }


    /**
     * The background drawable is swapped along with the enabled flag, so the disabled state looks
     * grey instead of using the normal button selector.
     */
    public void enableDisableButtons(boolean enable) {
        if (!enable) {
            btnRealTimeMeasurements.setEnabled(false);
            btnRealTimeMeasurements.setBackground(getResources().getDrawable(R.drawable.bouton_gris));
            btnConfigDevice.setBackground(getResources().getDrawable(R.drawable.bouton_gris));
            btnConfigDevice.setEnabled(false);
        } else {
            btnRealTimeMeasurements.setEnabled(true);
            btnRealTimeMeasurements.setBackground(getResources().getDrawable(R.drawable.selector_button));
            btnConfigDevice.setBackground(getResources().getDrawable(R.drawable.selector_button));
            btnConfigDevice.setEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // This override only runs for configuration changes the activity handles itself, so the
        // activity is not recreated and the layout must be rebuilt by hand.
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait trigger the rebuild; any other orientation value leaves the
        // current views in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.e(TAG, "orientation is changed");

            // setViews inflates fresh buttons in their default state, so the enable state is
            // applied again just below from the current device count.
            setViews();
            if (Gen_NumberOfConnectedDevice() >= 1) {
                //Activate buttons
                enableDisableButtons(true);

            } else {
                enableDisableButtons(false);
            }
        }

    }
}

/*
 * Gathers the checks and prompts for fine location access. isValidateAccessPermissions joins the
 * runtime permission check with checkLocationEnabled, so it returns true only when the permission
 * is granted and at least one location provider is on. requestPermissions opens the system dialog
 * either directly or behind a snackbar, and the answer reaches the calling activity under
 * REQUEST_PERMISSIONS_REQUEST_CODE.
 */
package com.ca.x1146.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ca.x1146.R;
import com.google.android.material.snackbar.Snackbar;

public class CheckLocation {


    private final static String TAG = CheckLocation.class.getSimpleName();
    public static final int REQUEST_ACTION_LOCATION_SOURCE_SETTINGS_SELECT_DEVICE = 35;
    /**
     * The calling activity must match this request code in its permission result callback to
     * recognise the answer.
     */
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    public static Boolean isValidateAccessPermissions(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && checkLocationEnabled(context);
    }

    /**
     * Queries the GPS and network providers separately, and an exception from either query counts
     * that provider as off. The method returns false only when neither provider reports enabled.
     */
    public static Boolean checkLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        if (!gps_enabled && !network_enabled) {
            return false;
        }
        return true;
    }


    public static void requestPermissions(Activity activity) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            // The snackbar stays on screen until it is dismissed or acted on. The permission
            // dialog is requested only when the user taps the snackbar's action, not when it
            // appears.
            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),  R.string.permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_PERMISSIONS_REQUEST_CODE));
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.yellowaureolin));
            View snackbarView = snackbar.getView();
            // Looks up the snackbar's own text and action views so the message can be recoloured
            // white and the action background cleared.
            TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            TextView actionView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_action);
            actionView.setBackgroundResource(R.color.transparent);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            snackbar.show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }
}

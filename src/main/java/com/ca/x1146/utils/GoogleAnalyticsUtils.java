/*
 * Logs a Firebase event named by selectedEvent and sends eventName and selectedEvent as its name
 * and action parameters. The activity's application must be a CA1146Application, or the cast
 * fails.
 */
package com.ca.x1146.utils;

import android.app.Activity;
import android.os.Bundle;

import com.ca.x1146.CA1146Application;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleAnalyticsUtils {

    public void addEventToAnalytics(Activity activity, String eventName, String selectedEvent){
        CA1146Application application = (CA1146Application) activity.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("name", eventName);
        bundle.putString("action", selectedEvent);
        FirebaseAnalytics mFirebaseAnalytics = application.getDefaultFirebaseAnalytics();
        mFirebaseAnalytics.logEvent(selectedEvent, bundle);
    }

}

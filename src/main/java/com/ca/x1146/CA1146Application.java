/*
 * Sets up process-wide services when the application starts: crash reporting through ACRA,
 * configured by the annotation on the class, and a Firebase Analytics instance that other code
 * reads through the synchronized getter.
 */
package com.ca.x1146;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the five listed fields and are sent by mail to the listed recipients,
 * while the user sees the crash_msg string as a toast.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE},
        mailTo = "crash.reports1@mail.example,crash.reports2@mail.example,crash.reports3@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_msg)

public class CA1146Application extends Application {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Activer ACRA pour tous les builds
        ACRA.init(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    // The null check and the assignment run under one lock; onCreate normally stores the instance
    // first, and otherwise it is fetched here.
    synchronized public FirebaseAnalytics getDefaultFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

}

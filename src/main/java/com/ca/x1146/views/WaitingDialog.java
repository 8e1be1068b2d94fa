/*
 * Shows a non-cancelable loading dialog through a controller object whose mInstance field holds
 * the fragment that is actually added to the screen. Callers get mInstance from newInstance before
 * displayWidget, which adds it with a transaction and sets isBusy; hideWidget dismisses it and
 * cancels both pending callbacks. displayWidgetForFixedTime also schedules either a timeout that
 * hides the dialog and notifies the listener, or a delayed step that only makes the dialog
 * cancelable.
 */
package com.ca.x1146.views;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ca.x1146.R;

public class WaitingDialog extends DialogFragment {

    private static final int DEFAULT_TIME_OUT = 10000;
    private onTimeOutListener mListener;
    public WaitingDialog mInstance;

    boolean isBusy = false;
    private Handler mHandler = new Handler();
    /**
     * Runs after the requested delay; if the dialog is still shown it is hidden and the listener,
     * when set, receives onTimeout.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if(isBusy){
                hideWidget();
                if(mListener != null){
                    mListener.onTimeout();
                }
            }
        }

    };

    private Handler mHandlerDismiss = new Handler();
    /**
     * Depends on mInstance having been set by newInstance before it runs.
     */
    private Runnable mRunnableDismiss = new Runnable() {

        @Override
        public void run() {
            if(mInstance.getDialog() != null){
                mInstance.getDialog().setCancelable(true);
            }
        }

    };

    public synchronized DialogFragment newInstance() {
        if (mInstance != null && mInstance.isVisible()) {
            // Instance already on screen: dismiss it and keep it
            isBusy = false;
            mInstance.dismiss();
        } else {
            mInstance = new WaitingDialog();
        }

        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialogClass cdc = new CustomDialogClass(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.layout_loading, null);
        cdc.setView(v);
        cdc.hideTitle();
        setCancelable(false);
        return cdc;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()){
            // Clearing the listener stops the retained dialog's teardown from dismissing the
            // fragment during a configuration change.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public DialogFragment getmWaitingDialog() {
        return mInstance;
    }

    public synchronized void displayWidget(FragmentManager manager) {
        // Hiding any dialog already shown first means repeated calls leave one dialog on screen
        // rather than several.
        hideWidget();

        if (!isBusy) {
            FragmentTransaction mFragmentTransaction = manager.beginTransaction();
            mFragmentTransaction.add(mInstance, null);
            // Allows the add after state has been saved, at the cost that the transaction may be
            // lost on restore.
            mFragmentTransaction.commitAllowingStateLoss();
            isBusy = true;
        }
    }

    public synchronized void displayWidgetForFixedTime(FragmentManager manager, int dismiss, onTimeOutListener listener) {

        displayWidget(manager);
        mInstance.setCancelable(false);
        mListener = listener;
        // With dismiss 3000 the dialog hides after 3 s and calls onTimeout; with -1 it stays up
        // and becomes cancelable after 10 s.
        if(dismiss != -1)
            mHandler.postDelayed(mRunnable, dismiss);
        else
            // No timeout: make the dialog cancelable after a delay
            mHandlerDismiss.postDelayed(mRunnableDismiss, DEFAULT_TIME_OUT);
    }

    public synchronized void hideWidget() {
        if (isBusy) {
            isBusy = false;
            try {
                mInstance.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.removeCallbacks(mRunnable);
            mHandlerDismiss.removeCallbacks(mRunnableDismiss);
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public onTimeOutListener getmListener() {
        return mListener;
    }

    public void setmListener(onTimeOutListener mListener) {
        this.mListener = mListener;
    }

    public interface onTimeOutListener{
        void onTimeout();
    }
}

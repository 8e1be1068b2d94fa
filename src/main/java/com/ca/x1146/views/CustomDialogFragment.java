/*
 * DialogFragment that carries the same custom dialog layout through the fragment lifecycle. The
 * Context constructor, which needs an Activity, inflates the layout and keeps references to its
 * parts. Callers fill those parts with the setters and then call show, and onCreateDialog wraps
 * the held view in a CustomDialogClass. The instance is retained, so its views and listeners
 * survive configuration changes.
 */
package com.ca.x1146.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ca.x1146.GeneralActivity;
import com.ca.x1146.R;

@SuppressLint("ValidFragment")
public class CustomDialogFragment extends DialogFragment {

    public LinearLayout Layout;
    public LinearLayout reminderlayout;
    public TextView Title;
    public ImageView Icon;
    public View mContentView;
    public CheckBox reminder;

    public PopupAdapter adapter;
    public Activity c;
    public Dialog d;
    public Button ok, yes, cancel;

    final AlertDialog.Builder alert;
    public Context mContext;

    /**
     * Used only when the system restores this fragment after the process was killed. The content
     * and listeners were never saved, so onCreate closes the restored dialog.
     */
    public CustomDialogFragment() {
        alert = null;
    }

    public CustomDialogFragment(Context context) {
        mContext = context;
        alert = new AlertDialog.Builder(context);
        // The context must be an Activity; setMessage and setListView make the same cast.
        mContentView = ((Activity) context).getLayoutInflater().inflate(R.layout.activity_custom_dialog_class, null);
        Layout = mContentView.findViewById(R.id.menu);
        reminderlayout = mContentView.findViewById(R.id.reminderoption);
        Title = mContentView.findViewById(R.id.title);
        Icon = mContentView.findViewById(R.id.iconDialog);
        reminder = mContentView.findViewById(R.id.reminder);
        ok = (Button) mContentView.findViewById(R.id.btn_ok);
        yes = (Button) mContentView.findViewById(R.id.btn_yes);
        ok.setVisibility(View.GONE);
        cancel = (Button) mContentView.findViewById(R.id.btn_cancel);


    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this object, with the views and listeners it holds, when the activity is
        // recreated.
        setRetainInstance(true);
        if (mContentView == null) {
            // With no view there is nothing to show, so dialog creation is switched off before the
            // fragment dismisses itself.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {

        // A view can have only one parent. After recreation, the retained view still sits in the
        // old dialog's frame and must be detached before the new dialog takes it.
        if (mContentView.getParent() != null) {
            ((FrameLayout) mContentView.getParent()).removeAllViews();
        }
        CustomDialogClass customDialogClass = new CustomDialogClass(getActivity(), mContentView);

        customDialogClass.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Forces the keyboard closed as the dialog goes away.
                customDialogClass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        // Pan shifts the window so a focused field stays visible without resizing the dialog; the
        // keyboard starts hidden.
        customDialogClass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return customDialogClass;
    }

    public void setMessage(CharSequence msg) {
        TextView tv = (TextView) ((Activity) mContext).getLayoutInflater().inflate(R.layout.popup_msg, null);
        tv.setText(msg);
        Layout.removeAllViews();
        Layout.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

    }

    public void setView(View v) {
        Layout.removeAllViews();
        // Unlike CustomDialogClass.setView, no weight is given here, so the view keeps its own
        // height.
        Layout.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setViews(View v) {

        ScrollView scrollView = (ScrollView) mContentView.findViewById(R.id.SMenu);
        // Caps the SMenu scroll view at 300 raw pixels before the view is placed.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        setView(v);
    }

    public void hideTitle() {
        // Hides only the title text; the surrounding title row stays visible.
        Title.setVisibility(View.GONE);
    }

    public void setTitle(int res) {
        Title.setTextColor(mContext.getResources().getColor(R.color.background));
        Title.setText(mContext.getResources().getString(res));
    }

    public void setTitle(CharSequence title) {
        Title.setTextColor(mContext.getResources().getColor(R.color.background));
        Title.setText(title);
    }

    public void setIcon(int res) {
        Icon.setImageResource(res);
    }


    /**
     * These change only the enabled state; visibility, text and listener come from setButtonYes
     * and setButtonOk.
     */
    public void setButtonYesEnabled(boolean val) {
        yes.setEnabled(val);
    }

    public void setButtonOkEnabled(boolean val) {
        ok.setEnabled(val);
    }

    public void setButtonOk(String txt, View.OnClickListener listener) {
        ok.setVisibility(View.VISIBLE);
        ok.setText(txt);
        ok.setOnClickListener(listener);
    }

    public void setButtonYes(String txt, View.OnClickListener listener) {
        yes.setVisibility(View.VISIBLE);
        yes.setText(txt);
        yes.setOnClickListener(listener);
    }

    public void setButtonCancel(String txt, View.OnClickListener listener) {
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(txt);
        cancel.setOnClickListener(listener);
    }

    public void setListView(String[] items, int index, AdapterView.OnItemClickListener listener) {
        adapter = new PopupAdapter(mContext, items);
        adapter.setSelectedItem(index);
        ListView listView = (ListView) ((Activity) mContext).getLayoutInflater().inflate(R.layout.list, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        mContentView.findViewById(R.id.SMenu).setVisibility(View.GONE);
        ((LinearLayout) mContentView.findViewById(R.id.list)).removeAllViews();
        ((LinearLayout) mContentView.findViewById(R.id.list)).addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    @Override
    public void onDestroyView() {
        // While the fragment is retained, clearing the listener stops the old dialog's teardown
        // during recreation from being reported to the fragment as a dismissal, which would remove
        // it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    /**
     * Adds the fragment through its own transaction instead of calling DialogFragment.show.
     * commitAllowingStateLoss lets this run after the activity has saved its state, but the add
     * can then be lost when that state is restored. Any other failure is logged, and no dialog
     * appears.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            // Create and show the dialog.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Commit the transaction, using commitAllowingStateLoss to avoid the
            // IllegalStateException, when activity is not in the foreground...
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.e("CustomDialogFragment", "error while showing dialog ", ex);

        }
    }

    public void setReminder(final String flag) {
        reminderlayout.setVisibility(View.VISIBLE);
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // As in CustomDialogClass, each toggle commits the checked state under flag.
                GeneralActivity.mPrefs_CA_X1146.edit().putBoolean(flag, isChecked).commit();
            }
        });
    }
}

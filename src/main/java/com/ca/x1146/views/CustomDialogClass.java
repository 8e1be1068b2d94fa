/*
 * Dialog built from the activity_custom_dialog_class layout, with a title, icon, message area,
 * optional list, reminder checkbox and up to three buttons. The one-argument constructor inflates
 * the layout and looks up each part, the setters fill or reveal those parts, and onCreate installs
 * the view as the window content. The two-argument constructor takes a view built elsewhere, as
 * CustomDialogFragment does, and leaves the part fields null.
 */
package com.ca.x1146.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ca.x1146.GeneralActivity;
import com.ca.x1146.R;

public class CustomDialogClass extends AlertDialog {

    public LinearLayout Layout;
    public LinearLayout reminderlayout;
    public TextView Title;
    public ImageView Icon;
    public View mContentView;
    public PopupAdapter adapter;
    public Activity c;
    public Dialog d;
    public CheckBox reminder;
    public Button ok,yes,cancel;
    final AlertDialog.Builder alert;
    public Context mContext;

    public  CustomDialogClass(Context context) {
        super(context);
        mContext = context;
        alert = new AlertDialog.Builder(context);
        mContentView = getLayoutInflater().inflate(R.layout.activity_custom_dialog_class, null);
        Layout = mContentView.findViewById(R.id.menu);
        reminderlayout = mContentView.findViewById(R.id.reminderoption);
        Title = mContentView.findViewById(R.id.title);
        Icon = mContentView.findViewById(R.id.iconDialog);
        reminder = mContentView.findViewById(R.id.reminder);
        ok = (Button) mContentView.findViewById(R.id.btn_ok);
        yes = (Button) mContentView.findViewById(R.id.btn_yes);
        // Ok starts hidden and appears only through setButtonOk; yes and cancel keep the
        // visibility given in the layout.
        ok.setVisibility(View.GONE);
        cancel = (Button) mContentView.findViewById(R.id.btn_cancel);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clearing these flags lets text fields placed in the dialog take focus and open the
        // keyboard, while the state set above keeps the keyboard closed at first.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public CustomDialogClass(Context context, View view) {
        super(context);
        mContext = context;
        alert = new AlertDialog.Builder(context);
        mContentView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new LinearLayout(mContext));
        setContentView(mContentView);
    }


    public void setMessage(CharSequence msg) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.popup_msg, null);
        tv.setText(msg);
        Layout.removeAllViews();
        // Each call replaces whatever message or view the container held; weight 1 lets it take
        // the spare height.
        Layout.addView(tv,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
    }

    public void setView(View v) {
        Layout.removeAllViews();
        Layout.addView(v,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ,1.0f));
    }

    public void setViews(View v) {
        Layout.removeAllViews();
        // The height is 300 raw pixels, not density-independent units, so the box appears smaller
        // on denser screens.
        Layout.addView(v,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300,1.0f));
    }

    public void setView(int res) {
        Layout.removeAllViews();
        Layout.addView( getLayoutInflater().inflate(res, null),  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
    }

    public void hideTitle() {
        // Hides the whole title row rather than only the text.
        mContentView.findViewById(R.id.layoutTitle).setVisibility(View.GONE);
    }

    public void setTitle(int res) {
        // The title colour is reset to R.color.background by both overloads.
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

    /**
     * index marks the highlighted row. The scrolling message area is hidden, and the list replaces
     * any earlier list in the list container.
     */
    public void setListView(String[] items,int index,AdapterView.OnItemClickListener listener)
    {
        adapter = new PopupAdapter(mContext, items);
        adapter.setSelectedItem(index);
        ListView listView = (ListView) getLayoutInflater().inflate(R.layout.list, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        mContentView.findViewById(R.id.SMenu).setVisibility(View.GONE);
        ((LinearLayout) mContentView.findViewById(R.id.list)).removeAllViews();
        ((LinearLayout) mContentView.findViewById(R.id.list)).addView(listView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setReminder(final String flag) {
        reminderlayout.setVisibility(View.VISIBLE);
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the checked state under flag with commit, which saves
                // synchronously on the calling thread.
                GeneralActivity.mPrefs_CA_X1146.edit().putBoolean(flag, isChecked).commit();
            }
        });
    }
}

/*
 * Backs a popup list of strings, inflating or reusing one row layout per item and highlighting the
 * row whose position was last passed to setSelectedItem.
 */
package com.ca.x1146.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ca.x1146.R;

public class PopupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Must be non-null before the list is drawn, since getCount reads its length and getView
     * indexes it by position.
     */
    String[] data = null;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called; -1 turns the
     * highlight off.
     */
    private int selectedIndex;


    public PopupAdapter(Context context, String[] data) {
        this.context = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    public void setSelectedItem(int position){
        selectedIndex = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout view = null;

        if(convertView == null){
            // inflate the layout
            view = (LinearLayout)mInflater.inflate(R.layout.dialoglistitem, parent, false);
        }else{
            view = (LinearLayout)convertView;
        }

        // get view component like text, image, etc.
        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(data[position]);

        // The background is set in both branches because a recycled row may still carry the
        // highlight color from another position.
        if(selectedIndex != -1 && position == selectedIndex){
            view.setBackgroundColor(context.getResources().getColor(R.color.list_item_connected));
        }else{
            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_popup_list));
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}

/*
 * Supplies ListView rows for a list of Device objects, each a DeviceRow showing the device name
 * and a status graphic. getView reuses recycled rows through a DeviceHolder kept in the row tag.
 * isEnabled lets only devices with Enable set act as selectable list items. The list is the
 * caller's own instance, so add both changes it and refreshes the view.
 */
package com.ca.x1146.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ca.x1146.R;
import com.ca.x1146.communication.Device;
import com.ca.x1146.views.DeviceRow;
import com.ca.x1146.views.LoaderImageView;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    Context context;
    List<Device> mdevicesArray = null;
    public static String TAG = "DeviceAdapter";

    public DeviceAdapter(Context context, List<Device> mdevices) {
        this.context = context;
        mdevicesArray = mdevices;
    }

    /**
     * A false result makes the ListView treat the row as disabled, so devices whose Enable flag is
     * off cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        Device device = mdevicesArray.get(position);
        return device.Enable;
    }

    @Override
    public int getCount() {
        return mdevicesArray == null? 0 : mdevicesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mdevicesArray == null ? null : mdevicesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a device's id changes when entries are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DeviceHolder holder = null;
        DeviceRow row = (DeviceRow)view;
        if (row == null) {
            row = new DeviceRow(context);
            holder = new  DeviceHolder();
            holder.loaderImageView = row.findViewById(R.id.loaderImageView);
            // A focusable child in a list row takes focus from the row and keeps the ListView's
            // item clicks from firing, so the loader image is made non-focusable.
            holder.loaderImageView.setFocusable(false);
            holder.loaderImageView.setFocusableInTouchMode(false);
            holder.txtTitle = row.findViewById(R.id.txtTitle);
            row.setTag(holder);
        }
        else
        {
            holder = (DeviceHolder)row.getTag();
        }

        Device device = mdevicesArray.get(position);
        holder.txtTitle.setText(device.Name);

        // Reset first because a recycled row may still show another device's connected state; only
        // the connected branch turns it back on.
        row.setDeviceConnected(false);
        // Disabled devices show no graphic whatever their status. Enabled ones map idle to hidden,
        // connected to a static image, and every other status to a spinner.
        if(device.Enable) {
            // Any status other than idle or connected is connecting
            if(device.getStatus() == Device.STATE_IDLE) {
                holder.loaderImageView.hideAllDrawable();
            }
            else if(device.getStatus() == Device.STATE_CONNECTED) {
                row.setDeviceConnected(true);
                holder.loaderImageView.setImageDrawable();
            }
            else holder.loaderImageView.setSpinnerDrawable();
        }
        else
        {
            holder.loaderImageView.hideAllDrawable();
        }

        return row;
    }

    /**
     * Appends to the list passed to the constructor, which the caller shares. With a null list
     * nothing is added, but the view is still refreshed.
     */
    public void add(Device device) {
        if(mdevicesArray != null) {
            mdevicesArray.add(device);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views in its tag so recycled rows skip findViewById.
     */
    static class DeviceHolder {
        LoaderImageView loaderImageView;
        TextView txtTitle;
    }
}

package com.ca.x1146.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ca.x1146.R;

/**
 * List row whose background selector can react to the custom device_connected drawable state.
 */
public class DeviceRow extends LinearLayout{
	private boolean deviceConnected;
	private static final int[] STATE_DEVICE_CONNECTED = { R.attr.device_connected };
	
	public DeviceRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}

	public DeviceRow(Context context) {
		super(context);
		loadViews();
	}
	
	private void loadViews() {
		//Inflate the row view
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.listview_item_row, this, true);
		setBackgroundResource(R.drawable.selector_list);
		setDeviceConnected(false);
	}
	
	/**
	 * Converts a value in density-independent pixels to pixels.
	 * 
	 * @param i        input integer
	 * @return         converted pixel value. 
	 */
	public int convertDIPToPixels(int i)
	{
		// The result is truncated: 3 dp at density 1.5 gives 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getContext().getResources().getDisplayMetrics());
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onCreateDrawableState(int)
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if (deviceConnected) {
			// if the device is connected then add one more
			// state to drawable state list,
			//return the new drawable state list.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, STATE_DEVICE_CONNECTED);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);	
		}
	}

	/**
	 * @param isConnected whether the device is connected
	 */
	public void setDeviceConnected(boolean isConnected) {
		// Refresh only on an actual change, to avoid needless redraws.
		if (deviceConnected != isConnected) {
			deviceConnected = isConnected;
			//refresh the drawable state so it will redraw.
			refreshDrawableState();
		}
	}
}

/*
 * Renders each Measure as a row showing device name, range, hold and filter state, battery level,
 * function icon, unit and value. getView reuses the inflated row and its
 * RealTimeMeasurementViewHolder through the view tag. It then reads the measure's function type to
 * choose the icon, unit, coupling text and digit count. The value is formatted as a fixed-width
 * decimal, or, when outside the normal range, as a dash-padded status text of the same width. The
 * device name comes from CommunicationService rather than from the measure, so every row shows the
 * same name.
 */
package com.ca.x1146.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ca.x1146.R;
import com.ca.x1146.communication.CommunicationService;
import com.ca.x1146.communication.Measure;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RealTimeMeasurementAdapter extends ArrayAdapter<Measure> {

    private Context mContext;

    public RealTimeMeasurementAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Measure> objects) {
        // getView inflates item_text_mesure itself, so no layout id is handed to ArrayAdapter.
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_text_mesure, parent, false);
        }

        // A holder is built only when the tag is empty, so each inflated row looks up its child
        // views once and keeps them for later reuse.
        RealTimeMeasurementViewHolder holder = (RealTimeMeasurementViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new RealTimeMeasurementViewHolder();
            holder.txtDeviceName = convertView.findViewById(R.id.txt_connected_device_name);
            holder.txtRange = convertView.findViewById(R.id.txt_range);
            holder.txtBatteryLevel = convertView.findViewById(R.id.txt_battery_level);
            holder.txtCoupling = convertView.findViewById(R.id.txt_coupling);
            holder.txtMeasureValue = convertView.findViewById(R.id.txt_measure_value);
            holder.txtMeasureUnit = convertView.findViewById(R.id.txt_measure_unit);
            holder.txtSecondMeasureGroup = convertView.findViewById(R.id.txt_second_measure_group);
            holder.txtHoldMode = convertView.findViewById(R.id.txt_hold_status);
            holder.imgFunctionIcon = convertView.findViewById(R.id.img_function_type);
            holder.imgPliers = convertView.findViewById(R.id.img_pliers);
            holder.imgFilter = convertView.findViewById(R.id.img_filter);

            convertView.setTag(holder);
        }

        Measure measure = getItem(position);

        holder.txtDeviceName.setText(CommunicationService.getDeviceName());
        holder.txtRange.setText(measure.getRangeValue());
        holder.txtHoldMode.setText(measure.getHoldMode());
        holder.txtSecondMeasureGroup.setText(measure.getSecondaryFunctionGroup());
        // INVISIBLE rather than GONE keeps the icons' space, so the layout does not shift as
        // pliers or filter toggle.
        holder.imgPliers.setVisibility(measure.isPliersActivated() ? View.VISIBLE : View.INVISIBLE);
        holder.imgFilter.setVisibility(measure.isFilterActivated() ? View.VISIBLE : View.INVISIBLE);

        {
            Drawable background = ContextCompat.getDrawable(mContext, R.drawable.battery);

            // Red is the default. A level of 20 and above turns green, 10 to 19 orange, and
            // anything below 10 stays red; a level of 15 fails the first test and passes the
            // second, giving orange. The same colour tints the text and, through a SCREEN colour
            // filter, the battery background drawable.
            int colorResId = android.R.color.holo_red_dark;
            if (measure.getBatteryLevel() >= 20)
                colorResId = android.R.color.holo_green_dark;
            else if (measure.getBatteryLevel() < 20 && measure.getBatteryLevel() >= 10)
                colorResId = android.R.color.holo_orange_dark;

            holder.txtBatteryLevel.setTextColor(mContext.getResources().getColor(colorResId));
            holder.txtBatteryLevel.setText(measure.getBatteryLevel() + "%");

            background.setColorFilter(ContextCompat.getColor(mContext, colorResId), PorterDuff.Mode.SCREEN);
            holder.txtBatteryLevel.setBackground(background);
        }

        // These defaults apply to any function type not matched below: volt icon, no coupling,
        // five digits, and the unit left as the getMultipleUnit text alone.
        String measureUnit = measure.getMultipleUnit();
        int iconId = R.drawable.volt;
        String coupling = "";
        int maxDigit = 5;

        switch (measure.getFunctionType()) {
            case "V":
                // Most cases append their base symbol to the getMultipleUnit text and take the
                // coupling line from the measure.
                measureUnit += "V";
                coupling = measure.getCouplingType();
                break;

            case "A":
                measureUnit += "A";
                iconId = R.drawable.amp;
                coupling = measure.getCouplingType();
                break;

            case "VlowZ" :
                measureUnit += "V";
                iconId = R.drawable.volt_low_z;
                coupling = measure.getCouplingType();
                break;

            case "Temp" :
                // Temperature replaces the unit instead of appending to it. "C" or "F" gain a
                // degree sign, giving "°C" or "°F", while any other text is shown unchanged; the
                // coupling line shows the probe type.
                String temperatureUnit = measure.getTemperatureUnit();
                measureUnit = (temperatureUnit.equals("F") || temperatureUnit.equals("C")) ? "\u00b0"+temperatureUnit : temperatureUnit;
                iconId = R.drawable.temp;
                coupling = measure.getProbeType();
                break;

            case "Ohm":
                measureUnit += "\u2126";
                iconId = R.drawable.ohm;
                break;

            case "Capa" :
                measureUnit += "F";
                iconId = R.drawable.capa;
                // maxDigit sets how many digits the value shows: capacitance uses 3, the 100Ohm
                // and continuity modes 4, all others 5.
                maxDigit = 3;
                break;

            case "Hz":
                measureUnit += "Hz";
                iconId = R.drawable.freq;
                coupling = measure.getFrequencyMeter();
                break;

            case "Diode" :
                measureUnit += "V";
                iconId = R.drawable.diode;
                break;

            case "100Ohm" :
                measureUnit += "\u2126";
                iconId = R.drawable.ohm100;
                maxDigit = 4;
                break;
            case "Cont" :
                measureUnit += "\u2126";
                iconId = R.drawable.cont;
                maxDigit = 4;
                break;

            case "DiodeZ" :
                measureUnit += "V";
                iconId = R.drawable.diode_z;
                break;

        }

        holder.txtMeasureUnit.setText(measureUnit);
        holder.txtCoupling.setText(coupling);
        // GONE removes the coupling line entirely for modes that leave the coupling text empty.
        holder.txtCoupling.setVisibility((!coupling.isEmpty() ? View.VISIBLE : View.GONE));
        holder.imgFunctionIcon.setImageDrawable(getContext().getResources().getDrawable(iconId));

        String measureValue;
        int digitsNumber = measure.getDigitsNumber();
        float value = measure.getValue();
        // Values outside this range are special device codes (running, overload)
        if (value <= 8.388592E06F && value >= -8.388593E06F) {

            // The pattern starts as maxDigit zeros. With decimals, one extra zero is added and the
            // zero at maxDigit minus digitsNumber becomes the point, so 5 digits and 2 decimals
            // give "000.00". The raw value is divided by 10^digitsNumber, so 512 becomes 5.12 and
            // prints as "005.12", padded to full width.
            StringBuilder sbFormatter = new StringBuilder("");
            for (int i = 0; i < maxDigit; i++) {
                sbFormatter.append("0");
            }
            if (digitsNumber > 0) {
                sbFormatter.append("0");
                sbFormatter.setCharAt((maxDigit - digitsNumber), '.');
                value /= Math.pow(10, digitsNumber);
            }

            DecimalFormat df = new DecimalFormat(sbFormatter.toString());
            // DecimalFormat uses the default locale's separator, so a decimal comma is turned back
            // into a point.
            measureValue = df.format(value).replace(",", ".");

        } else {
            // This exact value shows "RUN..."; any other out-of-range value is rendered as an
            // overload text padded with dashes.
            if (value == 8.388604E06F) {
                measureValue = "RUN...";
            } else {

                // Starting from "-OL": the negative code gives "--OL" with one extra digit of
                // width, the other listed code gives "---", and any other value keeps "-OL".
                measureValue = "-OL";
                if (value == -8.388607E06F) {
                    measureValue = measureValue.replace("OL", "-OL");
                    maxDigit += 1;
                } else if (value == 8.388606E06F) {
                    measureValue = measureValue.replace("OL", "--");

                }

                // Dashes pad the text to maxDigit, and a point is inserted where the numeric
                // pattern would put it. For example, "-OL" with 5 digits and 2 decimals becomes
                // "-OL--" and then "-OL.--".
                int length = measureValue.length();
                for (int i = 0; i < maxDigit - length; i++) {
                    measureValue += "-";
                }
                if (digitsNumber > 0) {
                    int offset = maxDigit - digitsNumber;
                    measureValue = measureValue.substring(0, offset) + "." + measureValue.substring(offset, maxDigit);
                }

            }
        }

        holder.txtMeasureValue.setText(measureValue);

        return convertView;
    }

    protected class RealTimeMeasurementViewHolder {
        TextView txtDeviceName;
        TextView txtRange;
        TextView txtBatteryLevel;
        TextView txtCoupling;
        TextView txtMeasureValue;
        TextView txtMeasureUnit;
        TextView txtSecondMeasureGroup;
        TextView txtHoldMode;
        ImageView imgFunctionIcon;
        ImageView imgPliers;
        ImageView imgFilter;
    }
}

/*
 * Lists screenshots in a RecyclerView where each DataModel is either a header, shown as a title,
 * or a screenshot, shown as a card with name, time, comment and image. A delete mode switched by
 * showDeleteCheckboxs shows a checkbox on screenshot rows. Checked models collect in
 * checkedDataModelsArray, which outlives row recycling and is read back through
 * getCheckedDataModelsArray. Card clicks go to the OnItemClickListener given at construction.
 * updateData and showDeleteCheckboxs only change fields, so rows reflect them after the adapter is
 * notified.
 */
package com.ca.x1146.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ca.x1146.R;
import com.ca.x1146.models.DataModel;
import com.ca.x1146.models.Screenshot;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/* The adapter class which extends RecyclerView Adapter */
public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder> {
    private List<DataModel> allData;
    private final OnItemClickListener listener;
    /**
     * Selection kept for delete mode. onBindViewHolder reads it to restore each checkbox, since a
     * recycled view would otherwise keep another row's checked state.
     */
    ArrayList<DataModel> checkedDataModelsArray;
    boolean showDeleteCheckboxs;
    Context context;

    public ScreenshotAdapter(List<DataModel> screenshots, OnItemClickListener listener , Context context) {
        this.allData = screenshots;
        this.listener = listener;
        this.context = context;
        this.showDeleteCheckboxs = false;
        checkedDataModelsArray = new ArrayList<DataModel>();
    }

    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_screenshot_list_item, parent, false);

        return new ScreenshotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, final int position) {

        final DataModel dataModel = allData.get(position);
        final Screenshot screenshot = allData.get(position).getScreenshot();

        // Header rows never get a checkbox, even in delete mode.
        if (showDeleteCheckboxs && !allData.get(position).isHeader()) {
            holder.checkbox.setVisibility(View.VISIBLE); // Display checkbox for editing mode
            holder.checkbox.setTag(dataModel); // Set the tag to the object being bound to this view
            holder.checkbox.setOnCheckedChangeListener(null); // Remove previous listener


            // Checked state comes from the selection list, not from the recycled view. It is set
            // while no listener is attached, so restoring it neither adds nor removes models.
            if (checkedDataModelsArray.contains(holder.checkbox.getTag())) { // Check if the object is in the selected array
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }

            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedDataModelsArray.add(dataModel); // Add the object to the selected array
                    } else {
                        // The tag was set to this same dataModel during the bind, so the names
                        // normally match and the model is removed.
                        DataModel currModel = (DataModel) buttonView.getTag();
                        // The ones that aren't checked anymore
                        if (currModel.getScreenshot().getScreenshotName().equals(dataModel.getScreenshot().getScreenshotName()))
                            checkedDataModelsArray.remove(dataModel); // Remove the object
                        // from the selected array
                    }
                }
            });

        } else {
            holder.checkbox.setVisibility(View.GONE); // Regular mode stuff
            holder.checkbox.setOnCheckedChangeListener(null); // The previous row's listener must not fire
            holder.checkbox.setChecked(false);
        }

        if (!allData.get(position).isHeader()) {

            // Only the time of day is shown; header rows carry the grouping title.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            holder.mCardView.setVisibility(View.VISIBLE);
            holder.headerTxt.setVisibility(View.GONE);
            for(int i= 0; i < allData.size(); i++){
                holder.nameTxt.setText(screenshot.getScreenshotName());
                holder.dateTxt.setText(dateFormat.format(screenshot.getDate()));
                holder.contentTxt.setText(screenshot.getComment());
                Picasso.with(context).load("file://"+screenshot.getImagepath()).
                        error(R.drawable.ic_menu_block).placeholder(R.drawable.ic_menu_block).into(holder.imgSnapshot);
            }

        } else {
            holder.headerTxt.setVisibility(View.VISIBLE);
            holder.mCardView.setVisibility(View.GONE);
           holder.headerTxt.setText(allData.get(position).getHeaderTitle());
        }


        // The click listener is attached to the card on every row, but on header rows the card is
        // hidden, so only screenshot rows respond.
        holder.bind(dataModel, listener);

    }

    @Override
    public int getItemCount() {
        return allData.size();
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so rows rebind only after a notify
     * call.
     */
    public void updateData(List<DataModel> screenshots) {
        this.allData = screenshots;
    }

    /**
     * Clearing the selection leaves visible checkboxes ticked until their rows are bound again.
     */
    public void clearAdapterSelectorList() {
        checkedDataModelsArray.clear();
    }

    public void showDeleteCheckboxs(boolean show) {
        showDeleteCheckboxs = show;
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller's changes alter the selection
     * directly.
     */
    public ArrayList<DataModel> getCheckedDataModelsArray() {
        return checkedDataModelsArray;
    }


    /* ViewHolder for every single cell*/
    public static class ScreenshotViewHolder extends RecyclerView.ViewHolder {

        TextView nameTxt;
        TextView headerTxt;
        ImageView imgSnapshot;
        TextView contentTxt;
        TextView dateTxt;
        CardView mCardView;
        CheckBox checkbox;

        /**
         * Looks up all child views once per holder. Every item has both the header text and the
         * card, and binding picks which one is visible.
         */
        ScreenshotViewHolder(View itemView) {
            super(itemView);

            checkbox = (CheckBox) itemView.findViewById(R.id.checkDelete);
            mCardView = (CardView) itemView.findViewById(R.id.card_view);
            headerTxt = (TextView) itemView.findViewById(R.id.headerNameTxt);
            nameTxt = (TextView) itemView.findViewById(R.id.txtScreenshotName);
            dateTxt = (TextView) itemView.findViewById(R.id.txtScreenshotDate);
            contentTxt = (TextView) itemView.findViewById(R.id.txtContent);
            imgSnapshot = (ImageView) itemView.findViewById(R.id.imgSnapshot);

        }

        public void bind(final DataModel item, final OnItemClickListener listener) {
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

    }

    public interface OnItemClickListener {
        void onItemClick(DataModel item);
    }
}

/*
 * Adapts a list of labelled items for a spinner and can place a placeholder entry with a null id
 * at the front of the caller's list. The placeholder is drawn in dark grey and other items in
 * black, all on one background colour. getItem returns null for any entry with a null id, so a
 * selected placeholder reads as no selection. The closed view and the drop-down rows both go
 * through getCustomView, which can let long drop-down labels wrap. Constructors chain down to the
 * String-label form, which inserts the placeholder; the colour-taking forms then set the
 * background.
 */
package com.ixleria.ldms.android.adapter.spinner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.UserFormActivity;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    private boolean hasEmptyLabel;
    private LayoutInflater layoutInflater;
    private List<SpinnerItem> items;
    /**
     * Holds a colour resource id, not a colour value; it is resolved through getColor when each
     * view is drawn.
     */
    private int backgroundColor = android.R.color.transparent;
    private Context context;
    private boolean wrapContentHeight;

    public SpinnerAdapter(Context context, LayoutInflater inflater, List<SpinnerItem> items, int emptyLabelResourceKey) {
        // Resources.getString never returns null, so on this path a placeholder is always
        // inserted.
        this(context, inflater, items, context.getResources().getString(emptyLabelResourceKey));
    }

    public SpinnerAdapter(Context context, LayoutInflater inflater, List<SpinnerItem> items, String emptyLabel) {
        super(context, R.layout.spinner_item, items);
        this.context = context;
        this.layoutInflater = inflater;
        this.items = items;

        // add empty label
        if (emptyLabel != null) {
            // This mutates the caller's list, so the list must support add and grows by one.
            // Building two adapters over the same list inserts two placeholders.
            items.add(0, new SpinnerItem(null, emptyLabel));
            // Set only when a placeholder was inserted, which makes position 0 the placeholder
            // only in that case.
            hasEmptyLabel = true;
        }
    }

    /**
     * Same as the four-argument String form, then replaces the default transparent background with
     * the given colour resource.
     */
    public SpinnerAdapter(UserFormActivity context, LayoutInflater inflater, ArrayList<SpinnerItem> items, String emptyLabel, int backgroundColor) {
        this(context, inflater, items, emptyLabel);
        this.backgroundColor = backgroundColor;
    }

    public SpinnerAdapter(Activity context, LayoutInflater inflater, ArrayList<SpinnerItem> items, int emptyLabelResourceKey, int backgroundColor) {
        this(context, inflater, items, emptyLabelResourceKey);
        this.backgroundColor = backgroundColor;
    }

    public SpinnerAdapter(Activity context, LayoutInflater inflater, List<SpinnerItem> items, String emptyLabel, int backgroundColor) {
        this(context, inflater, items, emptyLabel);
        this.backgroundColor = backgroundColor;
    }

    public void setWrapContentHeight(boolean wrapContentHeight) {
        this.wrapContentHeight = wrapContentHeight;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SpinnerItem getItem(int position) {
        SpinnerItem item = items.get(position);
        // For example, the placeholder new SpinnerItem(null, label) makes getItem(0) return null.
        // The same is true of any other item whose id is null.
        return item.getId() == null ? null : item;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Position 0 gets the grey placeholder colour only when a placeholder was actually
        // inserted; otherwise it is a normal item.
        if (hasEmptyLabel && position == 0){ // empty item is preset
            return getCustomView(position, convertView, parent, R.color.DarkGray, this.backgroundColor, true);
        }
        return getCustomView(position, convertView, parent, R.color.black, this.backgroundColor, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (hasEmptyLabel && position == 0){ // Empty item is preset
            return getCustomView(position, convertView, parent, R.color.DarkGray, this.backgroundColor, false);
        }
        return getCustomView(position, convertView, parent, R.color.black, this.backgroundColor, false);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent, int spinnerItemColorId, int backgroundColorId, boolean dropDown) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.spinner_item, parent, false);
        }

        final TextView tvItem = convertView.findViewById(R.id.spinner_item_view);
        // This reads the list directly, not through getItem, so the placeholder's label still
        // shows even though getItem returns null for it.
        tvItem.setText(items.get(position).getLabel());
        tvItem.setTextColor(getColor(spinnerItemColorId));
        tvItem.setBackgroundColor(getColor(backgroundColorId));

        // The change is posted so it runs after the current layout pass. Turning off single-line
        // mode and using WRAP_CONTENT height lets a long label wrap over several lines, with the
        // row growing to fit.
        if (dropDown && wrapContentHeight)
            tvItem.post(new Runnable() {
                @Override
                public void run() {
                    tvItem.setSingleLine(false);
                    tvItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            });

        // The root view gets the same colour, so any area outside the TextView matches it.
        convertView.setBackgroundColor(getColor(backgroundColorId));

        return convertView;
    }

    private int getColor(int id) {
        return this.context.getResources().getColor(id);
    }
}

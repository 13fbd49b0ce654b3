/*
 * Shows a list of buying-option strings as rows with a radio button, and keeps a single selection
 * in selectedIndex. getView inflates a row only when no recycled view is given, and caches the
 * row's three child views in a holder on the view's tag. A click on any part of a row stores that
 * row's position and calls notifyDataSetChanged. Every visible row is then rebound, and only the
 * row whose position equals selectedIndex shows as checked.
 */
package com.ixleria.ldms.android.adapter.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixleria.ldms.android.R;

import java.util.List;

public class BuyingOptionsListAdapter extends BaseAdapter {

    private List<String> buyingOptions;
    private LayoutInflater layoutInflater;
    /**
     * -1 matches no position, so no radio button is checked until the first click.
     */
    private int selectedIndex = -1;

    public BuyingOptionsListAdapter(List<String> buyingOptions, LayoutInflater layoutInflater) {
        this.buyingOptions = buyingOptions;
        this.layoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        return buyingOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return buyingOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BuyingOptionHolder buyingOptionHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.unlimited_access_buying_option_list_item, parent, false);

            buyingOptionHolder = new BuyingOptionHolder();

            buyingOptionHolder.container = (LinearLayout) convertView.findViewById(R.id.buying_option_container);
            buyingOptionHolder.textView = (TextView) convertView.findViewById(R.id.buying_option_text);
            buyingOptionHolder.radioButton = (RadioButton) convertView.findViewById(R.id.buying_option_radio);

            // Keeping the holder on the tag lets a recycled row skip the findViewById lookups on
            // later binds.
            convertView.setTag(buyingOptionHolder);
        } else {
            buyingOptionHolder = (BuyingOptionHolder) convertView.getTag();
        }

        // set on every bind so a recycled row selects its current position
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                // Rebinding is what unchecks the previous choice. For example, clicking row 2 and
                // then row 0 sets selectedIndex to 0, and on the rebind row 2 gets
                // setChecked(false).
                notifyDataSetChanged();
            }
        };

        buyingOptionHolder.container.setOnClickListener(onClickListener);
        buyingOptionHolder.textView.setOnClickListener(onClickListener);
        buyingOptionHolder.radioButton.setOnClickListener(onClickListener);

        String buyingOption = buyingOptions.get(position);

        buyingOptionHolder.textView.setText(buyingOption);
        buyingOptionHolder.radioButton.setChecked(selectedIndex == position);

        return convertView;
    }

    private static class BuyingOptionHolder {
        LinearLayout container;
        TextView textView;
        RadioButton radioButton;
    }
}

/*
 * Shows a checkable list of themes and keeps each theme's checked flag in the list itself as the
 * model. The checkbox listener flips that flag and calls notifyDataSetChanged, so each row is
 * rebound from the flag. Clicks on the text or the row container are forwarded to the checkbox
 * through performClick, so all three toggle the same way. getCheckedThemes reads the flags back
 * and returns the keys of the checked themes.
 */
package com.ixleria.ldms.android.adapter.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.ThemesPickerActivity;

import java.util.ArrayList;
import java.util.List;

public class ThemesListAdapter extends ArrayAdapter<ThemesPickerActivity.Theme> {

    /**
     * The same list is passed to the ArrayAdapter constructor, and getCount and getItem read this
     * field directly.
     */
    private List<ThemesPickerActivity.Theme> themes;
    private LayoutInflater layoutInflater;

    public ThemesListAdapter(Context context, LayoutInflater layoutInflater, List<ThemesPickerActivity.Theme> themes) {
        super(context, R.layout.theme_list_item, themes);
        this.layoutInflater = layoutInflater;
        this.themes = themes;
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public ThemesPickerActivity.Theme getItem(int position) {
        return themes.get(position);
    }

    public List<ThemesPickerActivity.Theme> getThemes() {
        // Returns the list the adapter reads and changes, not a copy, so flags toggled in the rows
        // show through it.
        return themes;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ThemeHolder themeHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.theme_list_item, parent, false);

            themeHolder = new ThemeHolder();

            themeHolder.container = (RelativeLayout) convertView.findViewById(R.id.theme_container);
            themeHolder.checkBox = (CheckBox) convertView.findViewById(R.id.theme_picker);
            themeHolder.textView = (TextView) convertView.findViewById(R.id.theme_description);

            convertView.setTag(themeHolder);
        } else {
            themeHolder = (ThemeHolder) convertView.getTag();
        }

        final ThemesPickerActivity.Theme theme = getItem(position);

        themeHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag on the list entry at this row's position; the rebind then sets
                // the checkbox from that flag.
                themes.get(position).checked = !themes.get(position).checked;
                notifyDataSetChanged();
            }
        });
        // themeHolder is assigned in two branches, so it is not effectively final and the
        // anonymous listener cannot capture it; this copy can be captured.
        final ThemeHolder finalThemeHolder = themeHolder;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalThemeHolder.checkBox.performClick();
            }
        };
        themeHolder.textView.setOnClickListener(onClickListener);
        themeHolder.container.setOnClickListener(onClickListener);

        themeHolder.textView.setText(theme.value.getValue());
        themeHolder.checkBox.setChecked(theme.checked);

        return convertView;
    }

    /**
     * Keys come out in list order, and the result is empty when no theme is checked.
     */
    public List<String> getCheckedThemes() {
        List<String> checkedThemes = new ArrayList<>();

        for (ThemesPickerActivity.Theme theme : themes) {
            if (theme.checked) {
                checkedThemes.add(theme.value.getKey());
            }
        }

        return checkedThemes;
    }

    private static class ThemeHolder {
        RelativeLayout container;
        TextView textView;
        CheckBox checkBox;
    }


}

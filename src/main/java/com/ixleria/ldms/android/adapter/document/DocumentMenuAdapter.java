/*
 * Shows each document menu item as an icon glyph drawn in an icon font, with a background that
 * marks the selected item. Items are read straight from the list passed in, which is also handed
 * to ArrayAdapter.
 */
package com.ixleria.ldms.android.adapter.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.model.document.DocumentMenuItem;
import com.ixleria.ldms.android.utils.TypefaceUtils;

import java.util.List;

public class DocumentMenuAdapter extends ArrayAdapter<DocumentMenuItem> {
    private LayoutInflater inflater;
    private Context context;
    private List<DocumentMenuItem> store;

    public DocumentMenuAdapter(Context context, LayoutInflater inflater, List<DocumentMenuItem> store) {
        super(context, R.layout.document_menu_item, store);
        this.inflater = inflater;
        this.store = store;
        this.context = context;
    }

    /**
     * Reads from the list held here, which is the same list the superclass received.
     */
    @Override
    public DocumentMenuItem getItem(int position) {
        return this.store.get(position);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        DocumentMenuItemHolder itemHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.document_menu_item, null, false);
            itemHolder = new DocumentMenuItemHolder();
            itemHolder.menuItem = (TextView) view.findViewById(R.id.menu_item);
            view.setTag(itemHolder);
        } else {
            itemHolder = (DocumentMenuItemHolder) view.getTag();
        }

        DocumentMenuItem menuItem = this.store.get(position);

        // The item supplies a string resource id whose text is the glyph; the icon font typeface
        // makes it render as an icon.
        itemHolder.menuItem.setText(menuItem.getFontResourceId());
        itemHolder.menuItem.setTypeface(TypefaceUtils.get(context,
                "fontawesome-webfont.ttf"));
        
        // Both branches set the background because recycled rows must lose the colour of the item
        // they last showed.
        if (menuItem.isSelected()) {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.WhiteSmokeDarker));
        }

        return view;
    }

    /**
     * Caches the row's text view in the view tag so recycled rows skip findViewById.
     */
    private class DocumentMenuItemHolder {
        TextView menuItem;
    }
}

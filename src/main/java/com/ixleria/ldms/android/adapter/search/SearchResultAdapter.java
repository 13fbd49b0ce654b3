/*
 * Renders document search results as list rows. Each row has a title coloured by document state, a
 * footer with type, issuer, number and signing date, and an optional block of highlighted
 * snippets. Rows are recycled through a holder stored as the view's tag, so the child lookups
 * happen only when a row is first inflated. Title and highlights are parsed as HTML, so markup in
 * them is styled rather than shown as text.
 */
package com.ixleria.ldms.android.adapter.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResult;
import com.ixleria.ldms.android.utils.C;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<DocumentSearchResult> {

    private Context context;
    private LayoutInflater inflater;
    private List<DocumentSearchResult> store;

    public SearchResultAdapter(Context context, LayoutInflater inflater, List<DocumentSearchResult> store){
        super(context, R.layout.document_list_item, store);
        this.context = context;
        this.inflater = inflater;
        this.store = store;
    }

    @Override
    public DocumentSearchResult getItem(int position) {
        return store.get(position);
    }

    @Override
    public int getCount() {
        return store.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchResultItemHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.document_list_item, parent, false);

            holder = new SearchResultItemHolder();
            holder.itemContainer = convertView.findViewById(R.id.document_list_item_container);
            holder.title = convertView.findViewById(R.id.document_title);
            holder.footer = convertView.findViewById(R.id.document_footer_info);
            holder.highlights = convertView.findViewById(R.id.highlights);
            holder.highlights_container = convertView.findViewById(R.id.highlights_container);

            // The holder rides on the view, so when this row is recycled the else branch can read
            // it back instead of searching the layout again.
            convertView.setTag(holder);

        } else {
            holder = (SearchResultItemHolder) convertView.getTag();
        }

        DocumentSearchResult element = store.get(position);

        if (element.getHighlight().size() > 0) {
            holder.highlights_container.setVisibility(View.VISIBLE);
            StringBuilder highlights = new StringBuilder();
            // Every snippet, the last one included, is followed by "... ". For example, ["a", "b"]
            // becomes "a... b... ".
            for (String highlight : element.getHighlight()) {
                highlights.append(highlight).append("... ");
            }
            holder.highlights.setText(Html.fromHtml(highlights.toString()));
        } else {
            // A recycled row may still hold the previous document's snippets, so the text is
            // cleared as well as hidden.
            holder.highlights_container.setVisibility(View.GONE);
            holder.highlights.setText("");
        }

        holder.title.setText(Html.fromHtml(C.DOT_IN_CIRCLE + element.getTitle()));
        // Each field is preceded by C.BULLET and the number gets an "N" prefix. There are two
        // spaces after the type and one after each later field.
        holder.footer.setText(C.BULLET + element.getType() + "  " + C.BULLET + element.getIssuer() +" "
                + C.BULLET + "N" + element.getNumber() + " " + C.BULLET + element.getSigningDate());

        setTitleColor(holder, element.getState());

        return convertView;
    }

    /**
     * Maps the document state to the title text colour. Any other state, null included, is shown
     * in black.
     */
    private void setTitleColor(SearchResultItemHolder holder, String state) {
        int colorId;

        // String.valueOf maps null to the text "null", which falls to the default case; switching
        // on a null String directly would throw NullPointerException.
        switch (String.valueOf(state)) {
            case "active" : {
                colorId = R.color.document_state_active;
                break;
            }
            case "inactive" : {
                colorId = R.color.document_state_inactive;
                break;
            }
            case "expired" : {
                colorId = R.color.document_state_expired;
                break;
            }
            default : colorId = R.color.black;
        }

        holder.title.setTextColor(context.getResources().getColor(colorId));
    }

    /**
     * Child views of one row, looked up once when the row is inflated and reused while the row is
     * recycled.
     */
    private class SearchResultItemHolder {
        LinearLayout itemContainer;
        TextView title;
        TextView highlights;
        TextView footer;
        LinearLayout highlights_container;
    }
}

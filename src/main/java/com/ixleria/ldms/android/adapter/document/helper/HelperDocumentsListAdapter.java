/*
 * Shows a fixed list of Enclosure items in an Android list view, with each row giving the item's
 * name and, when there is one, its description. Count and items come by position from
 * HelperDocumentListStateManager. This adapter leaves observer registration to BaseAdapter, while
 * the explanation and related adapters hand it to their managers, because this manager sends no
 * change notifications. Rows are reused through a holder stored in the view tag.
 */
package com.ixleria.ldms.android.adapter.document.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.Enclosure;

public class HelperDocumentsListAdapter extends BaseAdapter {
    private HelperDocumentListStateManager helperDocumentListStateManager;
    private LayoutInflater layoutInflater;

    public HelperDocumentsListAdapter(Context context, HelperDocumentListStateManager helperDocumentListStateManager) {
        this.layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.helperDocumentListStateManager = helperDocumentListStateManager;
    }

    @Override
    public int getCount() {
        return helperDocumentListStateManager.getSize();
    }

    @Override
    public Object getItem(int i) {
        return helperDocumentListStateManager.getHelperDocument(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View oldView, ViewGroup viewGroup) {
        Enclosure helperDocument = (Enclosure) getItem(i);
        View listItemView = oldView;
        HelperDocumentItemHolder helperDocumentItemHolder = null;


        // A row is inflated only when there is no old view to reuse; the holder caches the two
        // TextViews, and the tag carries it to later reuses.
        if (listItemView == null) {
            listItemView = layoutInflater.inflate(R.layout.helper_documents_list_item, null);
            helperDocumentItemHolder = new HelperDocumentItemHolder();
            helperDocumentItemHolder.documentName = (TextView)
                    listItemView.findViewById(R.id.helper_document_name);
            helperDocumentItemHolder.documentDescription = (TextView) listItemView.findViewById(R.id.helper_document_desc);
            listItemView.setTag(helperDocumentItemHolder);
        } else {
            helperDocumentItemHolder = (HelperDocumentItemHolder) listItemView.getTag();
        }

        helperDocumentItemHolder.documentName.setText(helperDocument.getName());
        String description = helperDocument.getDescription();
        // Both branches set visibility because a reused row keeps the previous item's state: a row
        // that showed a description and is reused for an item with a null or "" description must
        // be hidden, and a row that was hidden must be shown again.
        if (description == null || description.isEmpty()) {
            helperDocumentItemHolder.documentDescription.setVisibility(View.GONE);
        } else {
            helperDocumentItemHolder.documentDescription.setVisibility(View.VISIBLE);
            helperDocumentItemHolder.documentDescription.setText(description);
        }

        return listItemView;
    }

    private static class HelperDocumentItemHolder {
        TextView documentName;
        TextView documentDescription;
    }
}

/*
 * Lists the RelatedDocument entries built by RelatedDocumentsListStateManager. Each row shows the
 * title parsed as HTML and the number of links, and a group name where that applies. Row count and
 * order come from the manager, which also receives this adapter's data-set observers, so its
 * fillStore refreshes the list. Only an entry flagged as first in its group shows the group name,
 * which gives a plain ListView section headers.
 */
package com.ixleria.ldms.android.adapter.document.related;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.model.document.relatedDocument.RelatedDocument;

public class RelatedDocumentsListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private RelatedDocumentsListStateManager documentsListStateManager;

    public RelatedDocumentsListAdapter(Context context, RelatedDocumentsListStateManager documentsListStateManager) {
        this.documentsListStateManager = documentsListStateManager;
        this.layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        documentsListStateManager.registerDataObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        documentsListStateManager.unRegisterDataObserver(observer);
    }

    @Override
    public int getCount() {
        return documentsListStateManager.getSize();
    }

    @Override
    public Object getItem(int i) {
        // For positions below getCount this returns an entry, because the manager's size equals
        // the total of all its group lists.
        return documentsListStateManager.getBackReference(i);
    }


    /**
     * With a null root, the inflater does not apply the layout_ attributes on the row layout's
     * root; the lint warning about this is suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View oldView, ViewGroup viewGroup) {
        RelatedDocument relatedDocument = (RelatedDocument) getItem(position);
        View listItemView = oldView;
        RelatedDocumentItemHolder relatedDocumentItemHolder = null;

        if (listItemView == null) {
            listItemView = layoutInflater.inflate(R.layout.related_document_list_item, null);
            relatedDocumentItemHolder = new RelatedDocumentItemHolder();
            relatedDocumentItemHolder.referenceCount = (TextView) listItemView.findViewById(R.id.reference_count);
            relatedDocumentItemHolder.documentName = (TextView) listItemView.findViewById(R.id.document_name);
            relatedDocumentItemHolder.groupName = (TextView) listItemView.findViewById(R.id.group_name);
            listItemView.setTag(relatedDocumentItemHolder);
        } else {
            relatedDocumentItemHolder = (RelatedDocumentItemHolder) listItemView.getTag();
        }

        // Html.fromHtml renders markup in the title, so "<b>A</b>" shows a bold A and not the
        // tags.
        relatedDocumentItemHolder.documentName.setText(Html.fromHtml(relatedDocument.getTitle()));

        // Both branches set visibility because a reused row may still show the header of the item
        // it held before.
        if (relatedDocument.isFirst()) {
            relatedDocumentItemHolder.groupName.setVisibility(View.VISIBLE);
            relatedDocumentItemHolder.groupName.setText(Html.fromHtml(relatedDocument.getGroup()));
        } else {
            relatedDocumentItemHolder.groupName.setVisibility(View.GONE);
        }
        // Appending "" makes the int a String so setText does not treat it as a resource id.
        relatedDocumentItemHolder.referenceCount.setText(relatedDocument.getNumberOfLinks() + "");
        return listItemView;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    private static class RelatedDocumentItemHolder {
        TextView documentName;
        TextView groupName;
        TextView referenceCount;
    }
}

/*
 * Shows a list of BackReference items in an Android list view, with each row giving the item's
 * title and the size of its links list. Row count and items are read by position from
 * ExplanationDocumentListStateManager. Data-set observers that the list view registers here are
 * passed on to that manager, so its fillStore refreshes the list. Rows are reused through a holder
 * kept in each view's tag.
 */
package com.ixleria.ldms.android.adapter.document.explanation;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.BackReference;

public class ExplanationDocumentListAdapter extends BaseAdapter {
    private ExplanationDocumentListStateManager documentListStateManager;
    private String PARAGRAPH_SPACE = "  ";
    private LayoutInflater layoutInflater;


    public ExplanationDocumentListAdapter(Context context, ExplanationDocumentListStateManager documentListStateManager) {
        this.documentListStateManager = documentListStateManager;
        this.layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return documentListStateManager.getSize();
    }

    @Override
    public Object getItem(int i) {
        return documentListStateManager.getExplanationDocument(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int i, View oldView, ViewGroup viewGroup) {
        // The cast holds because the manager stores only BackReference items.
        BackReference explanationDocument = (BackReference) getItem(i);
        View listItemView = oldView;
        ExplanationDocumentItemHolder documentItemHolder = null;

        // A new row is inflated only when the list has no old view to reuse; the holder caches
        // both TextViews so findViewById runs once per row view, and the tag carries it to later
        // reuses.
        if (listItemView == null) {
            listItemView = layoutInflater.inflate(R.layout.explanation_document_list_item, null);
            documentItemHolder = new ExplanationDocumentItemHolder();
            documentItemHolder.documentName = (TextView)
                    listItemView.findViewById(R.id.document_name);
            documentItemHolder.referenceCount = (TextView) listItemView.findViewById(R.id.reference_count);
            listItemView.setTag(documentItemHolder);
        } else {
            // Reused views come from this method, so the tag is the holder set in the branch
            // above.
            documentItemHolder = (ExplanationDocumentItemHolder) listItemView.getTag();
        }

        documentItemHolder.documentName.setText(explanationDocument.getTitle());
        // Appending "" turns the int into a String; setText(int) would treat the number as a
        // resource id.
        documentItemHolder.referenceCount.setText(explanationDocument.getLinks().size() + "");

        return listItemView;
    }


    /**
     * Observers go to the manager instead of BaseAdapter's own set, so notifyDataSetChanged on
     * this adapter reaches none of them; changes reach the list only through the manager.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        documentListStateManager.registerDataObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        documentListStateManager.unRegisterDataObserver(observer);
    }


    private static class ExplanationDocumentItemHolder {
        TextView documentName;
        TextView referenceCount;
    }
}

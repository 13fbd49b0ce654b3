/*
 * Sends each row click of the list to its tree adapter: setAdapter installs the adapter, then sets
 * a click listener that looks up the clicked position's item and passes it, with the row's view,
 * to the adapter's handleItemClick.
 */
package com.ixleria.ldms.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixleria.ldms.android.adapter.document.tree.AbstractTreeViewAdapter;

/**
 * List view for a document contents tree: row clicks go to the tree adapter's handleItemClick
 * with the node id.
 */
public class TreeViewList extends ListView {

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be an AbstractTreeViewAdapter; any other kind throws ClassCastException
        // here, after super.setAdapter has already taken it.
        final AbstractTreeViewAdapter treeAdapter = (AbstractTreeViewAdapter) adapter;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                treeAdapter.handleItemClick(view, treeAdapter.getItem(position));
            }
        });
    }
}

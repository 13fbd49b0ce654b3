/*
 * Builds row views for a tree list, each a LinearLayout whose text view shows the node's content
 * parsed as HTML. getNewChildView inflates a row and fills it through updateView, so new and
 * reused rows get the same text. Click handling and the rest of the list behaviour are left to
 * AbstractTreeViewAdapter.
 */
package com.ixleria.ldms.android.adapter.document.tree;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.model.document.tree.TreeNodeInfo;

public class StandardTreeViewAdapter extends AbstractTreeViewAdapter {

    public StandardTreeViewAdapter(Activity activity, TreeStateManager manager) {
        super(activity, manager);
    }

    private String getContent(TreeNodeInfo nodeInfo) {
        return nodeInfo.getContent();
    }

    @Override
    public View getNewChildView(TreeNodeInfo treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.tree_view_list_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(View view, TreeNodeInfo treeNodeInfo) {
        // The cast assumes the view was made by getNewChildView, whose layout root is a
        // LinearLayout.
        LinearLayout viewLayout = (LinearLayout) view;
        TextView contentView = (TextView) viewLayout
                .findViewById(R.id.tree_item_text_view);
        // Html.fromHtml renders markup in the content, so tags show as formatting and not as text.
        contentView.setText(Html.fromHtml(getContent(treeNodeInfo)));
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        super.handleItemClick(view, id);
    }


    @Override
    public long getItemId(int i) {
            return 0;
    }
}

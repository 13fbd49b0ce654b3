package com.ixleria.ldms.android.adapter.document.tree;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixleria.ldms.android.model.document.tree.TreeNodeInfo;

/**
 * List adapter over the visible nodes of a TreeStateManager. Each row is indented by its level
 * and carries an expand/collapse indicator; subclasses build the row content.
 */
public abstract class AbstractTreeViewAdapter extends BaseAdapter {

    private final Activity activity;
    private final TreeStateManager treeStateManager;
    private final int indentWidth;

    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggle((String) view.getTag());
        }
    };

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager treeStateManager) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.indentWidth = (int) (20 * activity.getResources().getDisplayMetrics().density);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Builds the content view of a row that has no view to recycle.
     */
    public abstract View getNewChildView(TreeNodeInfo treeNodeInfo);

    /**
     * Binds a recycled content view to another node.
     */
    public abstract View updateView(View view, TreeNodeInfo treeNodeInfo);

    /**
     * Called when a row is clicked; id is the node id. Expands or collapses a node with children.
     */
    public void handleItemClick(View view, Object id) {
        toggle((String) id);
    }

    private void toggle(String id) {
        TreeNodeInfo nodeInfo = treeStateManager.getNodeInfo(id);
        if (!nodeInfo.isWithChildren()) {
            return;
        }
        if (nodeInfo.isExpanded()) {
            treeStateManager.collapseChildren(id);
        } else {
            treeStateManager.expandDirectChildren(id);
        }
    }

    // The list view observes the manager itself, so every tree change refreshes the rows.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        treeStateManager.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        treeStateManager.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleList().size();
    }

    @Override
    public String getItem(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String id = getItem(position);
        TreeNodeInfo nodeInfo = treeStateManager.getNodeInfo(id);
        LinearLayout row;
        ImageView indicator;
        if (convertView == null) {
            row = new LinearLayout(activity);
            indicator = new ImageView(activity);
            indicator.setOnClickListener(indicatorClickListener);
            row.addView(indicator, new LinearLayout.LayoutParams(
                    indentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(getNewChildView(nodeInfo), new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row = (LinearLayout) convertView;
            indicator = (ImageView) row.getChildAt(0);
            updateView(row.getChildAt(1), nodeInfo);
        }
        row.setPadding(nodeInfo.getLevel() * indentWidth, 0, 0, 0);
        row.setTag(id);
        indicator.setTag(id);
        indicator.setVisibility(nodeInfo.isWithChildren() ? View.VISIBLE : View.INVISIBLE);
        indicator.setImageResource(nodeInfo.isExpanded()
                ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        return row;
    }
}

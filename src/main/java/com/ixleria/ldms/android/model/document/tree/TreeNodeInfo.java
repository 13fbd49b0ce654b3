/*
 * Snapshot of a node for display. Every value is fixed in the constructor, so a change to the tree
 * needs a new TreeNodeInfo rather than an update to this one.
 */
package com.ixleria.ldms.android.model.document.tree;

/**
 * Snapshot of one tree node's state, as handed by TreeStateManager to the tree adapter.
 */
public class TreeNodeInfo {

    private final String id;
    private final String content;
    private final int level;
    /**
     * withChildren and expanded are separate flags: a node can have children and still be
     * collapsed. The snapshot stores both as given and does not check them against each other.
     */
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(String id, String content, int level, boolean withChildren,
                        boolean visible, boolean expanded) {
        this.id = id;
        this.content = content;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }
}

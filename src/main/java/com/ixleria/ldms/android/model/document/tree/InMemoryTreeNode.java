/*
 * A node of the contents tree with a fixed id, HTML content, depth level and parent id, plus a
 * changeable visible flag and a mutable child list. The parent is kept by id rather than by
 * reference, so finding it needs a lookup by id. Being Serializable, a node is serialized together
 * with its whole subtree.
 */
package com.ixleria.ldms.android.model.document.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the document contents tree as kept by TreeStateManager: id, HTML content, depth,
 * parent id, visibility and child nodes.
 */
public class InMemoryTreeNode implements Serializable {

    private final String id;
    private final String content;
    private final int level;
    private final String parent;
    /**
     * getChildren returns this list itself, so callers add children through it, and it keeps them
     * in insertion order.
     */
    private final List<InMemoryTreeNode> children = new ArrayList<InMemoryTreeNode>();
    private boolean visible;

    public InMemoryTreeNode(String id, String content, int level, String parent, boolean visible) {
        this.id = id;
        this.content = content;
        this.level = level;
        this.parent = parent;
        this.visible = visible;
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

    public String getParent() {
        return parent;
    }

    public List<InMemoryTreeNode> getChildren() {
        return children;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

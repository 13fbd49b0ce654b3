/*
 * Rebuilds the tree held by a TreeStateManager from nested DocumentStructure lists. Each top
 * structure becomes a level 0 node with no parent id, and its descendants are attached depth first
 * as child nodes, each one level deeper and holding its parent's id. The manager is cleared first,
 * then given only the top nodes, then refreshed.
 */
package com.ixleria.ldms.android.adapter.document.tree;

import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.model.document.tree.InMemoryTreeNode;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder {

	private final TreeStateManager manager;

	public TreeBuilder(TreeStateManager manager) {
		this.manager = manager;
	}

    public synchronized void fillTreeStore(List<DocumentStructure> documentStructures) {
        manager.clear();
        List<InMemoryTreeNode> nodes = new ArrayList<>();
        for(DocumentStructure structure:documentStructures){
            InMemoryTreeNode mainNode = new InMemoryTreeNode(structure.getPartId(), structure.getTitle(), 0, null, true);
            nodes.add(mainNode);
            // Recursion starts only when there are children; the loop in addRecursively would do
            // nothing for an empty list anyway.
            if(structure.getChildren().size() > 0){
                addRecursively(mainNode, structure.getChildren(), 1);
            }
        }
        // Only the top nodes are passed in; deeper nodes are reached through each node's
        // getChildren list.
        manager.addAll(nodes);
        manager.refresh();
    }


    private void addRecursively(InMemoryTreeNode parentNode, List<DocumentStructure> children, int level) {
        for (DocumentStructure child: children) {
            // Example: a child of a top node gets level 1 and that node's id, and its own child
            // gets level 2 and the level 1 node's id.
            InMemoryTreeNode inMemoryTreeNode = new InMemoryTreeNode(child.getPartId(), child.getTitle(), level , parentNode.getId(), false);
            parentNode.getChildren().add(inMemoryTreeNode);

            if (child.getChildren().size() > 0) {
                addRecursively(inMemoryTreeNode, child.getChildren(), level + 1);
            }
        }
    }
}

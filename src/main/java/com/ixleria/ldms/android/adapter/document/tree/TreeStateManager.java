package com.ixleria.ldms.android.adapter.document.tree;

import android.database.DataSetObserver;

import com.ixleria.ldms.android.model.document.tree.InMemoryTreeNode;
import com.ixleria.ldms.android.model.document.tree.TreeNodeInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TreeStateManager root manager class is used for managing tree states.
 */
public class TreeStateManager implements Serializable {

	/**
	 * Holds only the top-level nodes; deeper nodes are reached through their parents' children
	 * during lookup.
	 */
	private final List<InMemoryTreeNode> allNodes = new ArrayList<InMemoryTreeNode>();
	/**
	 * Parent of all top-level nodes, so that a null parent id can be handled like any other node.
	 */
	private final InMemoryTreeNode topSentinel = new InMemoryTreeNode(null, null, -1, null, true);
	private transient List<String> visibleListCache = null;
	private transient List<String> unmodifiableVisibleList = null;
	private transient Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

	/**
	 * Observers are not serialized: a manager restored from saved state starts with none.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		observers = new HashSet<DataSetObserver>();
	}

	/**
	 * Observers are called while the lock is held. Dropping both cached lists makes the next
	 * getVisibleList build a new list, so lists already handed out stay unchanged.
	 */
	private synchronized void internalDataSetChanged() {
		// the list is dirty, we must discard our cache
		visibleListCache = null;
		// clear unmodifiable list
		unmodifiableVisibleList = null;
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}

	// must be called in synchronized mode
	// method used for INTERNAL USE ONLY inside this class
	private InMemoryTreeNode getNodeFromTree(String nodeId) {
		return findNode(nodeId);
	}

	/**
	 * Adds the given nodes as top-level nodes of the tree.
	 */
	public void addAll(List<InMemoryTreeNode> toAdd) {
		// The sentinel's children and allNodes must stay in step; clear() empties both.
		topSentinel.getChildren().addAll(toAdd);
		allNodes.addAll(toAdd);
	}

	/**
	 * Returns all information about node.
	 */
	public synchronized TreeNodeInfo getNodeInfo(String id) {
		InMemoryTreeNode node = getNodeFromTree(id);
		List<InMemoryTreeNode> children = node.getChildren();
		boolean isWithChildren = !children.isEmpty();
		// Expanding and collapsing always set all children of a node together, so the first
		// child's visibility stands for the whole group.
		boolean isExpanded = isWithChildren ? children.get(0).isVisible() : false;
		return new TreeNodeInfo(id, node.getContent(), node.getLevel(), isWithChildren,
				node.isVisible(), isExpanded);
	}

	/**
	 * Returns parent of given node.
	 */
	public synchronized String getParent(String id) {
		InMemoryTreeNode node = getNodeFromTree(id);
		return node.getParent();
	}

	/**
	 * Returns list of IDs of visible elements.<br>
	 * List is unmodifiable so if you want to perform structural changes, copy it
	 * first.
	 */
	public synchronized List<String> getVisibleList() {
		// The empty result is a new list and is not cached.
		if (allNodes.isEmpty()) {
			return new ArrayList<String>();
		}
		String currVisible = null;

		if (visibleListCache == null) {
			visibleListCache = new ArrayList<String>(allNodes.size());
			// Starting from null begins at the sentinel, so the walk yields every visible node in
			// depth-first order.
			while (true) {
				currVisible = getNextVisible(currVisible);
				if (currVisible != null) {
					visibleListCache.add(currVisible);
				} else {
					break;
				}
			}
		}

		if (unmodifiableVisibleList == null) {
			// wrap data from current cache to prevent further direct modifications from
			// outside
			unmodifiableVisibleList = Collections.unmodifiableList(visibleListCache);
		}

		return unmodifiableVisibleList;
	}

	/**
	 * Returns the next visible node after the given one.
	 */
	public synchronized String getNextVisible(String id) {
		// Pre-order step: first visible child, else next sibling, else the next sibling of the
		// nearest ancestor that has one.
		InMemoryTreeNode node = getNodeFromTreeAllowRoot(id);
		if (!node.isVisible()) {
			return null;
		}

		List<InMemoryTreeNode> children = node.getChildren();
		if (!children.isEmpty()) {
			InMemoryTreeNode firstChild = children.get(0);
			if (firstChild.isVisible()) {
				return firstChild.getId();
			}
		}

		String nextSibling = getNextSibling(id);
		if (nextSibling != null) {
			return nextSibling;
		}

		/*
		 * cannot find any possible sibling, will have to return next possible node for
		 * the parent
		 */
		String parent = node.getParent();
		// Climbs one level per pass until a top-level node, whose parent is null, is passed.
		while (parent != null) {
			String nextPossibleNode = getNextSibling(parent);
			if (nextPossibleNode != null) {
				return nextPossibleNode;
			}
			parent = getNodeFromTree(parent).getParent();
		}

		/*
		 * we have come to the end of tree, if we are here the currVisible was the
		 * bottom-right element
		 */
		return null;
	}

	/**
	 * Returns next sibling of given node.
	 */
	public synchronized String getNextSibling(String id) {
		// A top-level node has a null parent, which resolves to the sentinel. The scan returns
		// null for the last child.
		String myParent = getParent(id);
		InMemoryTreeNode myParentNode = getNodeFromTreeAllowRoot(myParent);
		boolean foundGiven = false;

		for (InMemoryTreeNode child : myParentNode.getChildren()) {
			if (foundGiven) {
				return child.getId();
			}
			boolean isGivenID = child.getId().equals(id);
			if (isGivenID) {
				foundGiven = true;
			}
		}
		return null;
	}

	// method used for INTERNAL USE ONLY inside this class
	// must be called in synchronized mode
	private InMemoryTreeNode getNodeFromTreeAllowRoot(String id) {
		if (id == null) {
			return topSentinel;
		}
		return getNodeFromTree(id);
	}

	// method used for INTERNAL USE ONLY inside this class
	private void setChildrenVisibility(InMemoryTreeNode node, boolean visible, boolean recursively) {
		List<InMemoryTreeNode> children = node.getChildren();
		for (InMemoryTreeNode child : children) {
			child.setVisible(visible);
			if (recursively) {
				// Only collapse recurses, so re-expanding a node shows just its direct children
				// and leaves deeper levels hidden.
				setChildrenVisibility(child, visible, true);
			}
		}
	}

	/**
	 * Expands direct children of node.
	 */
	public synchronized void expandDirectChildren(String id) {
		InMemoryTreeNode node = getNodeFromTree(id);
		setChildrenVisibility(node, true, false);
		internalDataSetChanged();
	}

	/**
	 * Collapse children of given node (i.e. make direct children invisible and
	 * collapse them recursively)
	 */
	public synchronized void collapseChildren(String id) {
		InMemoryTreeNode node = getNodeFromTree(id);
		setChildrenVisibility(node, false, true);
		internalDataSetChanged();
	}

	/**
	 * Checks if element is part of tree.
	 */
	public synchronized boolean isInTree(String id) {
		return findNode(id) != null;
	}

	/**
	 * Registers observer for changes.
	 */
	public synchronized void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	/**
	 * Unregisters observer so it will no longer receive events.
	 */
	public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Removes all elements from TreeStateManager (notifies observers at the end).
	 */
	public synchronized void clear() {
		allNodes.clear();
		topSentinel.getChildren().clear();
		internalDataSetChanged();
	}

	/**
	 * Refresh should be called in all mutable operations that affect observers
	 * (i.e. when observers should receive some updates).
	 */
	public void refresh() {
		internalDataSetChanged();
	}

	// internal method to find node by id
	private InMemoryTreeNode findNode(String id) {
		return findNodeRecursively(id, allNodes);
	}

	// depth-first search through the nodes and their children
	private InMemoryTreeNode findNodeRecursively(String id, List<InMemoryTreeNode> listToSearch) {
		// Full depth-first scan on every lookup. With duplicate ids, the first match in pre-order
		// wins.
		for (InMemoryTreeNode node : listToSearch) {
			if (node.getId().equals(id)) {
				return node;
			}
			int size = node.getChildren().size();
			if (size > 0) {
				InMemoryTreeNode found = findNodeRecursively(id, node.getChildren());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}

/*
 * Wraps a list of resolved issues so it can be serialized, exposing only its size and positional
 * reads.
 */
package com.ixleria.ldms.android.adapter.document.corrected;

import com.ixleria.ldms.android.api.model.document.ResolvedIssue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResolvedIssuesListStateManager implements Serializable {
	
	/**
	 * The constructor replaces this empty list with the caller's list, which is kept by reference.
	 */
	private List<ResolvedIssue> resolvedIssueList = new ArrayList<ResolvedIssue>();

    public ResolvedIssuesListStateManager(final List<ResolvedIssue> resolvedIssueList) {
        this.resolvedIssueList = resolvedIssueList;
    }
    
    public int getSize() {
    	return resolvedIssueList.size();
    }
    
    public ResolvedIssue getCorrectedDocumentInfo(final int position) {
    	return resolvedIssueList.get(position);
    }
}

/*
 * Shows resolved issues as rows of description and date, reading size and items from a
 * ResolvedIssuesListStateManager. Rows are recycled through a holder kept in each view's tag.
 */
package com.ixleria.ldms.android.adapter.document.corrected;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.ResolvedIssue;

public class ResolvedIssuesListAdapter extends BaseAdapter {
	
	private ResolvedIssuesListStateManager resolvedIssuesList;

	private LayoutInflater layoutInflater;
	
	/**
	 * The context is used only to obtain the layout inflater and is not kept.
	 */
	public ResolvedIssuesListAdapter(final ResolvedIssuesListStateManager resolvedIssuesList, final Context context) {
		this.resolvedIssuesList = resolvedIssuesList;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return resolvedIssuesList.getSize();
	}

	@Override
	public Object getItem(final int position) {
		return resolvedIssuesList.getCorrectedDocumentInfo(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	@Override
	public View getView(final int position, final View view,
			final ViewGroup parent) {
		final ResolvedIssue resolvedIssue = (ResolvedIssue) getItem(position);

		final ResolvedIssueItemHolder resolvedIssueHolder;
		// The view parameter is final, so the row to return is kept in a separate variable that is
		// either freshly inflated or the recycled view.
		final View output;
		if (view == null) {
			output = layoutInflater.inflate(R.layout.corrected_document_list_item, null);
			resolvedIssueHolder = new ResolvedIssueItemHolder();
			resolvedIssueHolder.info = (TextView)output.findViewById(R.id.resolved_issue_info);
			resolvedIssueHolder.date = (TextView)output.findViewById(R.id.resolved_issue_date);
			output.setTag(resolvedIssueHolder);
		} else {
			output = view;
			resolvedIssueHolder = (ResolvedIssueItemHolder) view.getTag();
		}
		
		// Both fields are set at every bind, so recycled rows always show the issue at their
		// current position.
		resolvedIssueHolder.info.setText(resolvedIssue.getDescription());
		resolvedIssueHolder.date.setText(resolvedIssue.getDate());
		
		return output;
	}
	
    private static class ResolvedIssueItemHolder {
    	TextView info;
    	TextView date;
    }

}

/*
 * Lists the resolved issues of a document's loaded publication in a read-only list with no click
 * handling. On first creation the rows come from the cached document via
 * DocumentUtils.getLoadedPublication. After recreation they come from the
 * ResolvedIssuesListStateManager saved in onSaveInstanceState. The adapter reads its rows from
 * that manager.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.document.corrected.ResolvedIssuesListAdapter;
import com.ixleria.ldms.android.adapter.document.corrected.ResolvedIssuesListStateManager;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.utils.DocumentUtils;

public class DocumentResolvedIssuesFragment extends Fragment {
    private ResolvedIssuesListAdapter resolvedIssuesListAdapter;
    private ResolvedIssuesListStateManager resolvedIssuesListStateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first creation touches DocumentCache. A recreated fragment relies entirely on the
        // saved manager.
        if (savedInstanceState == null) {
            Document document = DocumentCache.get(getArguments().getString("doc_uid"));
            DocumentPublication documentPublication = DocumentUtils.getLoadedPublication(document);
            resolvedIssuesListStateManager = new ResolvedIssuesListStateManager(documentPublication.getResolvedIssues());
        } else {
            resolvedIssuesListStateManager = (ResolvedIssuesListStateManager) savedInstanceState.getSerializable("resolvedIssuesListStateManager");
        }
        // Created in onCreate so the list view built in onCreateView can take it at once.
        resolvedIssuesListAdapter = new ResolvedIssuesListAdapter(resolvedIssuesListStateManager, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.correction_document_list, container, false);
        ((ListView) view.findViewById(R.id.correction_documents_list)).setAdapter(resolvedIssuesListAdapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads back when savedInstanceState is present.
        outState.putSerializable("resolvedIssuesListStateManager", resolvedIssuesListStateManager);
    }
}

/*
 * Lists the enclosures of a document's loaded publication and hands the tapped one to
 * HelperDocumentDownloader. The rows live in a serializable HelperDocumentListStateManager. On
 * first creation it is built from DocumentUtils.getLoadedPublication for the cached document;
 * after recreation it is read back from saved state. The adapter reads its rows from that manager.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.document.helper.HelperDocumentListStateManager;
import com.ixleria.ldms.android.adapter.document.helper.HelperDocumentsListAdapter;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.Enclosure;
import com.ixleria.ldms.android.utils.DocumentUtils;
import com.ixleria.ldms.android.utils.HelperDocumentDownloader;

public class DocumentHelperFragment extends Fragment {

    private HelperDocumentsListAdapter helperDocumentsListAdapter;
    private HelperDocumentListStateManager helperDocumentListStateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached document is read only on first creation. After recreation the saved manager
        // already holds the enclosures, so the DocumentCache entry is not consulted.
        if (savedInstanceState == null) {
            Document document = DocumentCache.get(getArguments().getString("doc_uid"));
            DocumentPublication documentPublication = DocumentUtils.getLoadedPublication(document);
            helperDocumentListStateManager = new HelperDocumentListStateManager(documentPublication.getEnclosures());
        } else {
            helperDocumentListStateManager = (HelperDocumentListStateManager) savedInstanceState.getSerializable("helperDocumentListStateManager");
        }
        // Built in onCreate so onCreateView can attach it straight away.
        helperDocumentsListAdapter = new HelperDocumentsListAdapter(getActivity(), helperDocumentListStateManager);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.helper_documents, container, false);
        ListView listView = (ListView) view.findViewById(R.id.helper_documents_list);

        listView.setAdapter(helperDocumentsListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is an Enclosure, and the activity is passed as the context for the
                // download.
                Enclosure enclosure = (Enclosure) helperDocumentsListAdapter.getItem(position);
                HelperDocumentDownloader.downloadFile(enclosure, getActivity());
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back, so both must stay in step.
        outState.putSerializable("helperDocumentListStateManager", helperDocumentListStateManager);
    }
}

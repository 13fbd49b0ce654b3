/*
 * Shows the documents that refer back to the current document, either for the whole document or
 * for one part of it, in a list backed by a RelatedDocumentsListStateManager that is kept across
 * recreation through the saved state. onCreate reads the part id and the cached document from the
 * arguments. It then fills the store either straight from a list passed in the arguments or by a
 * service request. onActivityCreated handles a restored but empty store and copies the
 * whole-document list into the activity intent. The header switches between a fixed title and a
 * clickable part title that leads back to the whole-document view, and tapping a row loads that
 * document and opens it in DocumentActivity.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.adapter.document.related.RelatedDocumentsListAdapter;
import com.ixleria.ldms.android.adapter.document.related.RelatedDocumentsListStateManager;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.model.document.relatedDocument.RelatedDocument;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class DocumentBackReferencesFragment extends Fragment {
    private RelatedDocumentsListAdapter adapter;
    private String partId;
    private Document document;
    /**
     * Holds the listed items; the adapter reads from it, and it is written to and restored from
     * the saved state under the key relatedDocuments.
     */
    private RelatedDocumentsListStateManager documentsListStateManager;
    private RelativeLayout headerContainer;
    private TextView groupTitle;
    private TextView defaultTitle;
    /**
     * The list last loaded for this fragment, or null while a request is pending or after a
     * restore; onActivityCreated copies it into the activity intent.
     */
    private List<BackReference> backReferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        partId = this.getArguments().getString("part_id");
        // The document is not in the arguments themselves; only its key is, and the object comes
        // from the shared DocumentCache.
        document = DocumentCache.get(this.getArguments().getString("doc_uid"));

        // A fresh start builds an empty store and fills it. A restore reuses the saved store, so
        // no request is made here and backReferences stays null.
        if (savedInstanceState == null) {
            documentsListStateManager = new RelatedDocumentsListStateManager();

            initBackReferences();
        } else {
            documentsListStateManager = (RelatedDocumentsListStateManager) savedInstanceState.getSerializable("relatedDocuments");
        }

        // The adapter is built over the same store object that fillStore fills later, including
        // from a response that arrives after this point.
        adapter = new RelatedDocumentsListAdapter(getActivity(), documentsListStateManager);
    }

    /**
     * A list passed under reference is used only for the whole-document view. Any part view, or a
     * whole-document view without that list, asks the service, with loading reported through the
     * activity as a LoadingListener.
     */
    private void initBackReferences() {
        backReferences = (List<BackReference>) this.getArguments().getSerializable("reference");

        if (isGeneralPartId() && backReferences != null) {
            documentsListStateManager.fillStore(backReferences);
        } else {
            // Drops the argument list, which a part view does not use, so the field only ever
            // holds what the response brings.
            backReferences = null;
            ClientAPI.getDocumentsService().getDocumentBackReferences(getActivity(), document, partId,
                    ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(),
                    new ServiceCallback<List<BackReference>>() {
                        @Override
                        public void onResponse(List<BackReference> data, Meta meta) {
                            if (isGeneralPartId()) {
                                // The response can arrive after the fragment has left its
                                // activity, so the intent is only touched while one is attached.
                                if (getActivity() != null) {
                                    // Stores the whole-document list on the activity intent under
                                    // the same reference key the arguments use.
                                    getActivity().getIntent().putExtra("reference", (Serializable) data);
                                }
                            }

                            backReferences = data;
                            documentsListStateManager.fillStore(data);
                        }
                    });
        }
    }

    /**
     * True for no part id or for the literal DOCUMENT; both mean the whole document rather than
     * one part.
     */
    private boolean isGeneralPartId() {
        return this.partId == null || this.partId.equals("DOCUMENT");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A store saved while its request was pending comes back empty and is filled once the
        // activity, which shows the request's loading, is created.
        if (savedInstanceState != null && documentsListStateManager.getSize() == 0) {
            initBackReferences();
        }
        Intent activityIntent = getActivity().getIntent();

        // Copies only when the intent holds no list yet, so one already stored there is not
        // overwritten. After a restore backReferences stays null, so nothing is copied unless
        // initBackReferences has just set it from the arguments.
        if(isGeneralPartId() && activityIntent.getSerializableExtra("reference") == null && backReferences != null) {
            activityIntent.putExtra("reference", (Serializable) backReferences);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.related_documents, container, false);
        initViews(rootView);
        setUpListView(rootView);
        return rootView;
    }

    private void initViews(View root) {
        defaultTitle = (TextView) root.findViewById(R.id.default_title);
        headerContainer = (RelativeLayout) root.findViewById(R.id.header_container);
        groupTitle = (TextView) root.findViewById(R.id.part_title);

        updateHeader(isGeneralPartId());
    }

    /**
     * The general view shows only the fixed back_references title. A part view hides it and shows
     * the part title, parsed as HTML or empty when absent, in a header whose click returns to the
     * whole document.
     */
    private void updateHeader(boolean isGeneral) {
        if (isGeneral) {
            defaultTitle.setVisibility(View.VISIBLE);
            defaultTitle.setText(R.string.back_references);
            headerContainer.setVisibility(View.GONE);
        } else {
            defaultTitle.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            String title = this.getArguments().getString("part_title");
            groupTitle.setText(title != null ? Html.fromHtml(title) : "");
        }
    }

    /**
     * Replaces this fragment in detailed_menu_container with a whole-document one. This fragment's
     * reference argument is passed on, so when it holds a list the new fragment fills its store
     * from it without a request; otherwise it asks the service.
     */
    private void goBack() {
        DocumentBackReferencesFragment documentBackReferencesFragment = new DocumentBackReferencesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("doc_uid", this.getArguments().getString("doc_uid"));
        arguments.putSerializable("reference", this.getArguments().getSerializable("reference"));
        // DOCUMENT makes isGeneralPartId true in the new fragment.
        arguments.putSerializable("part_id", "DOCUMENT");
        documentBackReferencesFragment.setArguments(arguments);

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.detailed_menu_container, documentBackReferencesFragment);
        transaction.commit();
    }

    private void setUpListView(View rootView) {
        ListView listView = (ListView) rootView.findViewById(R.id.related_documents_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row holds a RelatedDocument, and its getSelf value is what the documents
                // service loads.
                RelatedDocument relatedDocument = (RelatedDocument) adapter.getItem(position);
                ClientAPI.getDocumentsService().getDocument(getActivity(), relatedDocument.getSelf(),
                        new ServiceCallback<Document>(getActivity()) {
                            @Override
                            public void onResponse(Document document, Meta meta) {
                                Intent intent = new Intent(getActivity(), DocumentActivity.class);
                                // The loaded document goes into DocumentCache under a random
                                // numeric key. Only the uid that put returns travels in the
                                // intent, under doc_uid, the same key this fragment reads its own
                                // document by.
                                String uid = DocumentCache.put(String.valueOf(new Random().nextInt()), document);
                                intent.putExtra("doc_uid", uid);
                                // The new activity also receives the favourite publication ids
                                // that the favorites service gives for that document.
                                intent.putExtra("FAVOURITE_PUBLICATION_IDS",
                                        (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(document));

                                startActivity(intent);
                            }
                        });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the store so onCreate can restore it instead of asking the service again.
        outState.putSerializable("relatedDocuments", documentsListStateManager);
        super.onSaveInstanceState(outState);
    }
}

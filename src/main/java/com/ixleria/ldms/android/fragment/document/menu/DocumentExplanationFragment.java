/*
 * Lists the explanation documents (BackReference items) linked to a document, either for the whole
 * document or for one part. The "part_id" argument picks the mode. A null id or "DOCUMENT" is the
 * general view, which reuses a list passed as the "explanation" argument and shares fetched
 * results through the activity intent. Any other id always fetches from the documents service and
 * shows a tappable header that leads back to the general view. Rows live in a serializable
 * ExplanationDocumentListStateManager kept across state saves. Tapping a row loads the full
 * document and opens it in a new DocumentActivity.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.ixleria.ldms.android.adapter.document.explanation.ExplanationDocumentListAdapter;
import com.ixleria.ldms.android.adapter.document.explanation.ExplanationDocumentListStateManager;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class DocumentExplanationFragment extends Fragment {
    private RelativeLayout headerContainer;
    private TextView groupTitle;
    private TextView defaultTitle;
    private Document document;
    private String partId;
    private ExplanationDocumentListAdapter adapter;
    private ExplanationDocumentListStateManager stateManager;
    /**
     * Set only on first creation, from the arguments or the fetch. After recreation from saved
     * state it stays null, so onActivityCreated does not copy it into the intent.
     */
    private List<BackReference> explanations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        partId = getArguments().getString("part_id");
        document = DocumentCache.get(getArguments().getString("doc_uid"));
        // On first creation a fresh state manager is built and filled. After recreation the saved
        // manager already holds the rows, so no request is made.
        if (savedInstanceState == null) {
            stateManager = new ExplanationDocumentListStateManager();
            initExplanations();
        } else {
            stateManager = (ExplanationDocumentListStateManager) savedInstanceState.getSerializable("explanationDocumentList");
        }
        // Created in onCreate so setUpListView, called later from onCreateView, finds it ready.
        adapter = new ExplanationDocumentListAdapter(getActivity(), stateManager);
    }

    private void initExplanations() {
        explanations = (List<BackReference>) getArguments().getSerializable("explanation");
        // Fetches unless the mode is general and a list was supplied. Example: part_id "DOCUMENT"
        // with an "explanation" list fills the store with no request. part_id "p1" always fetches,
        // even when an "explanation" argument is present.
        if (!isGeneralPartId() || explanations == null) {
            ClientAPI.getDocumentsService().getDocumentExplanations(getActivity(), document, partId, ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(), new ServiceCallback<List<BackReference>>() {
                @Override
                public void onResponse(List<BackReference> response, Meta meta) {
                    // In general mode the result is cached in the activity intent under
                    // "explanation". The getActivity check covers a response that arrives after
                    // the fragment was detached.
                    if (isGeneralPartId() && getActivity() != null) {
                        getActivity().getIntent().putExtra("explanation", (Serializable) response);
                    }
                    explanations = response;
                    stateManager.fillStore(response);
                }
            });
        } else {
            stateManager.fillStore(explanations);
        }
    }

    private boolean isGeneralPartId() {
        // A missing part id counts as the whole-document view, the same as the literal "DOCUMENT".
        return partId == null || partId.equals("DOCUMENT");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent intent = getActivity().getIntent();
        // Copies a list that arrived as an argument into the intent when the intent has none yet.
        // It is skipped while a fetch is still pending, because explanations is then null.
        if (isGeneralPartId() && intent.getSerializableExtra("explanation") == null && explanations != null) {
            intent.putExtra("explanation", (Serializable) explanations);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.related_documents, container, false);
        initViews(view);
        setUpListView(view);
        return view;
    }

    private void initViews(View view) {
        defaultTitle = (TextView) view.findViewById(R.id.default_title);
        headerContainer = (RelativeLayout) view.findViewById(R.id.header_container);
        groupTitle = (TextView) view.findViewById(R.id.part_title);
        updateHeader(isGeneralPartId());
    }

    private void updateHeader(boolean isGeneralPartId) {
        if (isGeneralPartId) {
            defaultTitle.setVisibility(View.VISIBLE);
            defaultTitle.setText(R.string.explanation_documents);
            headerContainer.setVisibility(View.GONE);
        } else {
            defaultTitle.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
            // Only in part mode is the header shown and tappable; a tap swaps in the
            // whole-document list.
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            String partTitle = getArguments().getString("part_title");
            // A part title may hold HTML; a missing title becomes empty text.
            groupTitle.setText(partTitle != null ? Html.fromHtml(partTitle) : "");
        }
    }
    private void goBack() {
        DocumentExplanationFragment fragment = new DocumentExplanationFragment();
        Bundle arguments = new Bundle();
        arguments.putString("doc_uid", getArguments().getString("doc_uid"));
        // Passes the existing list forward so the general view can fill from it without a request.
        // Setting part_id to "DOCUMENT" forces general mode.
        arguments.putSerializable("explanation", getArguments().getSerializable("explanation"));
        arguments.putSerializable("part_id", "DOCUMENT");
        fragment.setArguments(arguments);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaced without a back stack entry, the same way the comments list opens its detail
        // fragment.
        transaction.replace(R.id.detailed_menu_container,  fragment);
        transaction.commit();
    }

    private void setUpListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.related_documents_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are BackReference items. Their getSelf link is handed to getDocument to
                // load the full Document before it is opened.
                BackReference explanation = (BackReference) adapter.getItem(position);
                ClientAPI.getDocumentsService().getDocument(getActivity(), explanation.getSelf(), new ServiceCallback<Document>(getActivity()) {
                    @Override
                    public void onResponse(Document response, Meta meta) {
                        Intent intent = new Intent(getActivity(), DocumentActivity.class);
                        // A random int serves as the DocumentCache key, and the value
                        // DocumentCache.put returns is what the new activity receives as
                        // "doc_uid".
                        String key = String.valueOf(new Random().nextInt());
                        intent.putExtra("doc_uid", DocumentCache.put(key, response));
                        // The favourite publication ids are worked out from the loaded document
                        // and passed to DocumentActivity with it.
                        intent.putExtra("FAVOURITE_PUBLICATION_IDS",
                                (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(response));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key that onCreate reads, so a recreated fragment restores its rows
        // without fetching.
        outState.putSerializable("explanationDocumentList", stateManager);
        super.onSaveInstanceState(outState);
    }
}

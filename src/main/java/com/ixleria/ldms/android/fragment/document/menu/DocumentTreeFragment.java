/*
 * Shows a document's table of contents as a tree whose nodes report clicks to the hosting
 * activity. onCreate looks up the document by its "doc_uid" argument and creates or restores a
 * TreeStateManager shared with the list adapter. onActivityCreated then fills that manager from a
 * DocumentStructure: the "structure" argument if present, otherwise one fetched from the favorites
 * or documents service. The manager is put into the saved-instance bundle so the tree's state
 * survives recreation.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.document.tree.StandardTreeViewAdapter;
import com.ixleria.ldms.android.adapter.document.tree.TreeBuilder;
import com.ixleria.ldms.android.adapter.document.tree.TreeStateManager;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.DocumentUtils;
import com.ixleria.ldms.android.view.TreeViewList;

public class DocumentTreeFragment extends Fragment {

    private Document document;
    private TreeStateManager treeStateManager;
    private StandardTreeViewAdapter treeViewAdapter;
    private DocumentStructure structure;
    private OnTreeNodeClickListener treeNodeClickListener;

    public interface OnTreeNodeClickListener {
        public void onTreeNodeClick(String nodeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, since getArguments() is dereferenced directly here and in
        // initStructure.
        String documentUid = getArguments().getString("doc_uid");
        this.document = DocumentCache.get(documentUid);
        if (savedInstanceState == null) {
            this.treeStateManager = new TreeStateManager();
        } else {
            // The restored manager is assigned before the adapter is built, so the adapter works
            // with the same instance that initTreeBuilder later fills.
            this.treeStateManager = (TreeStateManager) savedInstanceState.getSerializable("treeManager");
        }
        this.treeViewAdapter = new StandardTreeViewAdapter(getActivity(), treeStateManager) {
            @Override
            public void handleItemClick(View view, Object id) {
                // treeNodeClickListener is only assigned in onActivityCreated; the node id reaches
                // the activity as a string.
                treeNodeClickListener.onTreeNodeClick(id.toString());
            }
        };
    }

    private void initStructure() {
        // A structure passed in the arguments is used directly and no service call is made.
        structure = (DocumentStructure) getArguments().getSerializable("structure");
        if (structure != null) {
            initTreeBuilder();
        } else {
            final DocumentPublication loadedPublication = DocumentUtils.getLoadedPublication(document);
            // This flag picks the favorites service over the documents service; if the document
            // has no loaded publication, neither branch loads anything and the tree stays empty.
            if (getArguments().getBoolean("load_structure_from_favorites")) {
                if (loadedPublication != null) {
                    ClientAPI.getFavoritesService().getFavoritePublicationTreeStructure(getActivity(),
                            document.getId(),
                            document.getLoadedPublicationID(),
                            new ServiceCallback<DocumentStructure>() {
                                @Override
                                public void onResponse(DocumentStructure structure, Meta meta) {
                                    // The response can arrive after the fragment is detached, so
                                    // the structure is put into the activity's intent only while
                                    // an activity is attached.
                                    if (getActivity() != null) {
                                        getActivity().getIntent().putExtra("structure", structure);
                                    }
                                    // The outer class name is needed because the callback
                                    // parameter shadows the field.
                                    DocumentTreeFragment.this.structure = structure;
                                    initTreeBuilder();
                                }
                            });
                }
            } else {
                // The documents service fetches by the structure's href, so both the publication
                // and its structure link are required.
                if (loadedPublication != null && loadedPublication.getStructure() != null) {
                    ClientAPI.getDocumentsService().getDocumentStructure(
                            getActivity(),
                            loadedPublication.getStructure().getHref(),
                            ScreenLocker.LoadingType.MANUAL,
                            (LoadingListener) getActivity(),
                            new ServiceCallback<DocumentStructure>() {
                                @Override
                                public void onResponse(DocumentStructure structure, Meta meta) {
                                    if (getActivity() != null) {
                                        getActivity().getIntent().putExtra("structure", structure);
                                    }
                                    DocumentTreeFragment.this.structure = structure;
                                    initTreeBuilder();
                                }
                            });
                }
            }
        }
    }

    private void initTreeBuilder() {
        // TreeBuilder writes the nodes into the shared treeStateManager, which the adapter reads.
        // Only the structure's children are passed, so the root itself is not a node.
        final TreeBuilder treeBuilder = new TreeBuilder(treeStateManager);
        treeBuilder.fillTreeStore(structure.getChildren());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tree_list_view, container, false);
        final TreeViewList treeView = (TreeViewList) view.findViewById(R.id.treeView);
        treeView.setAdapter(treeViewAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Both this cast and the one inside initStructure run within the try, so a host
            // missing either interface fails with one message.
            treeNodeClickListener = (OnTreeNodeClickListener) getActivity();
            initStructure();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DocumentActivity must implement OnTreeNodeClickListener and LoadingListener!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same manager instance is read back from "treeManager" in onCreate.
        outState.putSerializable("treeManager", treeStateManager);
        super.onSaveInstanceState(outState);
    }
}

/*
 * Lists every publication of the current document, newest first, and opens a chosen one in
 * DocumentActivity unless it is the one already loaded. A row whose publication id is in the
 * favourite ids list gets a favourite icon. When such a favourite is chosen while WiFi is not
 * available, it is fetched through the favorites service instead of the documents service. The
 * favourite ids come from the arguments, grow through onUpdateFavourite, which also redraws the
 * rows, and are passed on to the new activity.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.FavoriteDocument;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DocumentChooseVersionFragment extends Fragment {
    private Document document;

    private DocumentVersionListAdapter adapter;
    /**
     * Favourite publication ids, or null when the argument was not given; the checks below treat
     * null as no favourites.
     */
    private List<String> favouriteDocuments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        document = DocumentCache.get(this.getArguments().getString("doc_uid"));

        favouriteDocuments = (List<String>) this.getArguments().getSerializable("FAVOURITE_PUBLICATION_IDS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.document_choose_versions, container, false);
        setUpListView(rootView, inflater);
        return rootView;
    }

    private void setUpListView(View rootView, LayoutInflater inflater) {
        ListView listView = (ListView) rootView.findViewById(R.id.versions_list);
        // Filled in reverse, so with publications A, B and C in the relations the list shows C, B,
        // A and position 0 is C.
        List<DocumentPublication> backList = new ArrayList<>();

        // newest publication first
        for (int i = document.getRelations().getPublications().size() - 1; i >= 0; i--) {
            backList.add(document.getRelations().getPublications().get(i));
        }

        adapter = new DocumentVersionListAdapter(getActivity(), inflater, R.layout.document_version_item, backList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping the publication that is already loaded does nothing. The ids are
                // compared with equals, so getLoadedPublicationID must not be null here.
                if(!document.getLoadedPublicationID().equals(adapter.getItem(position).getId())) {
                    // The favorites route is taken only for a favourite while WiFi is unavailable.
                    // With WiFi, or for a publication that is not a favourite, the documents
                    // service loads it.
                    if (favouriteDocuments != null && favouriteDocuments.contains(adapter.store.get(position).getId())
                            && !NetworkUtils.isWiFiAvailable(getActivity())) {

                        ClientAPI.getFavoritesService().getFavoritePublication(getActivity(), document.getId(),
                                adapter.store.get(position).getId(), new ServiceCallback<FavoriteDocument>() {
                                    @Override
                                    public void onResponse(FavoriteDocument favoriteDocument, Meta meta) {
                                        // Besides the cached document uid, the new activity gets
                                        // the favourite's file name and a flag telling it to load
                                        // the structure from favorites.
                                        Document document = favoriteDocument.getDocument();

                                        final Intent intent = new Intent(getActivity(), DocumentActivity.class);
                                        // The document goes into DocumentCache under a random
                                        // numeric key, and only the returned uid is put in the
                                        // intent.
                                        String uid = DocumentCache.put(String.valueOf(new Random().nextInt()), document);
                                        intent.putExtra("doc_uid", uid);
                                        intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) favouriteDocuments);
                                        intent.putExtra("file_path", favoriteDocument.getFilename());
                                        intent.putExtra("load_structure_from_favorites", true);

                                        startActivity(intent);
                                    }
                                });
                    } else {
                        // The publication's getSelf value is what the documents service loads.
                        ClientAPI.getDocumentsService().getDocument(getActivity(), adapter.getItem(position).getSelf(),
                                new ServiceCallback<Document>(getActivity()) {
                                    @Override
                                    public void onResponse(Document data, Meta meta) {
                                        Intent intent = new Intent(getActivity(), DocumentActivity.class);
                                        String uid = DocumentCache.put(String.valueOf(new Random().nextInt()), data);
                                        intent.putExtra("doc_uid", uid);
                                        intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) favouriteDocuments);

                                        startActivity(intent);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Takes a newly favourited publication id, creates the list on first use, then redraws the
     * rows so that existsLocally shows the icon. An id already present is added again, which
     * changes nothing on screen since lookups use contains.
     */
    public void onUpdateFavourite(String id) {
        if(favouriteDocuments == null) {
            favouriteDocuments = new ArrayList<>();
        }

        favouriteDocuments.add(id);
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the row's date view on its tag so recycled rows skip findViewById.
     */
    private class VersionHolder {
        TextView version_date;
    }

    /**
     * Reads rows from its own store reference, the reversed list; getCount and getItem use that
     * same list.
     */
    private class DocumentVersionListAdapter extends ArrayAdapter<DocumentPublication> {
        private List<DocumentPublication> store;
        private LayoutInflater inflater;

        public DocumentVersionListAdapter(Context context, LayoutInflater inflater,
                                          int textViewResourceId, List<DocumentPublication> store) {
            super(context, textViewResourceId, store);
            this.store = store;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return store.size();
        }

        @Override
        public DocumentPublication getItem(int position) {
            return store.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VersionHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.document_version_item, parent, false);

                holder = new VersionHolder();
                holder.version_date = (TextView) convertView.findViewById(R.id.version_date);

                convertView.setTag(holder);
            } else {
                holder = (VersionHolder) convertView.getTag();
            }

            DocumentPublication item = store.get(position);

            holder.version_date.setText(item.getDate());

            // The loaded publication gets the highlighted background and every other row gets the
            // plain one. Both branches set a background, so a recycled row never keeps its old
            // one.
            if(document.getLoadedPublicationID().equals(item.getId())) {
                // setBackground exists only from Jelly Bean, API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.version_date.setBackgroundDrawable(getResources().getDrawable(R.drawable.loaded_version_item_background));
                } else {
                    holder.version_date.setBackground(getResources().getDrawable(R.drawable.loaded_version_item_background));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.version_date.setBackgroundDrawable(getResources().getDrawable(R.drawable.version_item_background));
                } else {
                    holder.version_date.setBackground(getResources().getDrawable(R.drawable.version_item_background));
                }
            }

            // A favourite shows the favorite_publication icon to the right of the date. Otherwise
            // all compound drawables are cleared, so a recycled row drops an icon left from its
            // earlier item.
            if(existsLocally(item)) {
                holder.version_date.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.favorite_publication), null);
            } else {
                holder.version_date.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return convertView;
        }

        /**
         * True only when favourite ids exist and contain this publication's id.
         */
        private boolean existsLocally(DocumentPublication item) {
            return favouriteDocuments != null && favouriteDocuments.contains(item.getId());
        }
    }
}

/*
 * Lists the documents that changed the current document, as held in its relations, and opens the
 * chosen one in DocumentActivity. onCreate takes the document from DocumentCache by the doc_uid
 * argument. onCreateView builds the list and shows the empty view when there are no changers. A
 * tap asks the documents service for that changer's full document before starting the activity.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.ixleria.ldms.android.api.model.document.DocumentChanger;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class DocumentChangesFragment extends Fragment {
    private ChangerDocumentListAdapter adapter;
    private Document document;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        document = DocumentCache.get(this.getArguments().getString("doc_uid"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.document_changers, container, false);
        setUpListView(rootView, inflater);

        // The empty view is only ever switched to visible here; when changers exist its visibility
        // is left as the layout sets it.
        if (document.getRelations().getChangers().isEmpty()) {
            rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    private void setUpListView(View rootView, LayoutInflater inflater) {
        ListView listView = (ListView) rootView.findViewById(R.id.changer_document_list);

        // The adapter keeps the document's own changer list as its store, in the order the
        // relations give.
        adapter = new ChangerDocumentListAdapter(getActivity(), inflater,
                R.layout.changer_document_item, document.getRelations().getChangers());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The changer item itself is passed to the service, which answers with the full
                // Document.
                ClientAPI.getDocumentsService().getChangerDocument(getActivity(),
                        adapter.getItem(position), new ServiceCallback<Document>() {
                            @Override
                            public void onResponse(Document document, Meta meta) {
                                Intent intent = new Intent(getActivity(), DocumentActivity.class);
                                // The document goes into DocumentCache under a random numeric key,
                                // and the uid that put returns is passed on under doc_uid.
                                String uid = DocumentCache.put(String.valueOf(new Random().nextInt()), document);
                                intent.putExtra("doc_uid", uid);
                                intent.putExtra("FAVOURITE_PUBLICATION_IDS",
                                        (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(document));
                                startActivity(intent);
                            }
                        });

            }
        });
    }

    /**
     * Caches a row's four text views on the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ChangerItemHolder {
        TextView signing_date;
        TextView publish_date;
        TextView document_number;
        TextView changer_title;
    }

    /**
     * Reads rows from its own store reference; getItem and getCount are overridden so they use
     * that same list.
     */
    private class ChangerDocumentListAdapter extends ArrayAdapter<DocumentChanger> {
        private List<DocumentChanger> store;
        private LayoutInflater inflater;

        public ChangerDocumentListAdapter(Context context, LayoutInflater inflater,
                                          int textViewResourceId, List<DocumentChanger> store) {
            super(context, textViewResourceId, store);
            this.store = store;
            this.inflater = inflater;
        }

        @Override
        public DocumentChanger getItem(int position) {
            return store.get(position);
        }

        @Override
        public int getCount() {
            return store.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChangerItemHolder holder;

            // A null convertView means there is no row to reuse, so one is inflated and given a
            // holder; otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.changer_document_item, parent, false);

                holder = new ChangerItemHolder();

                holder.signing_date = (TextView) convertView.findViewById(R.id.signing_date);
                holder.publish_date = (TextView) convertView.findViewById(R.id.publish_date);
                holder.document_number = (TextView) convertView.findViewById(R.id.document_number);
                holder.changer_title = (TextView) convertView.findViewById(R.id.changer_title);

                convertView.setTag(holder);
            } else {
                holder = (ChangerItemHolder) convertView.getTag();
            }

            DocumentChanger item = store.get(position);

            // Numbers rows counting down from the list size: with three changers, positions 0, 1
            // and 2 show 3., 2. and 1. The number and the title are parsed as HTML together.
            holder.changer_title.setText(Html.fromHtml((store.size() - position) + ". " + item.getTitle()));
            // Every field is set on each call, so a recycled row never shows values from its
            // earlier item.
            holder.signing_date.setText(" " + item.getSigningDate());
            holder.publish_date.setText(" " + item.getPublishDate());
            holder.document_number.setText(" " + item.getDocumentNumber());

            return convertView;
        }
    }
}

/*
 * Shows the logged-in user's favourite documents as a list with one row per document: the newest
 * saved publication of each, newest first. favoritesMap maps each document id to its saved
 * publications. It comes from the favourites service, survives recreation through the saved-state
 * bundle, and reloadStore reduces it into the adapter's rows. The fragment registers itself in
 * App's user-state and favourite listener maps, so login changes and newly added favourites update
 * the map and the rows. Tapping a row opens the document online when Wi-Fi is available and
 * otherwise from the locally saved favourite. A long press offers removal after a confirmation
 * dialog.
 */
package com.ixleria.ldms.android.fragment.favorite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.FavoriteDocument;
import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.FavoriteListener;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.listener.UserStateListener;
import com.ixleria.ldms.android.utils.C;
import com.ixleria.ldms.android.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves as its own favourite listener for additions, its own user-state listener for login
 * changes, and the loading listener passed to the online document fetch, which drives the progress
 * overlay.
 */
public class FavoriteFragment extends Fragment implements FavoriteListener, UserStateListener, LoadingListener {

    /**
     * Created in setUpListView; its store list is mutated directly by reloadStore and
     * onAddFavorite.
     */
    private FavoriteDocumentListAdapter adapter;
    private RelativeLayout progressBarContainer;
    private String listenerId;

    /**
     * Key is a document id; value is every publication of that document saved as a favourite. Null
     * means not loaded yet or logged out, and reload() fetches again only in that case.
     */
    private Map<String, List<SimpleFavoriteDocument>> favoritesMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored map lets reload() rebuild the rows without calling the service again.
        if(savedInstanceState != null) {
            favoritesMap = (Map<String, List<SimpleFavoriteDocument>>) savedInstanceState.getSerializable("FAVOURITES");
        }

        View view = inflater.inflate(R.layout.favourite_fragment, container, false);
        ImageView emptyListImage = (ImageView) view.findViewById(R.id.empty_image);
        emptyListImage.setImageResource(R.drawable.empty_favorites_icon);

        // The adapter must exist before reload(), because every path through reload() that does
        // not fetch calls reloadStore, which writes into adapter.store.
        initProgressbarContainer(view);
        setUpListView(inflater, view, view.findViewById(R.id.empty));

        // Key under which this instance is registered with the global listener maps, so onDestroy
        // removes only this instance. A recreated view registers again under the same key.
        if (listenerId == null) listenerId = String.valueOf(new Random().nextInt());
        App.USER_STATE_LISTENERS.put(listenerId, this);
        App.FAVOURITE_LISTENERS.put(listenerId, this);

        reload(view);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The string resource ids double as menu item ids, so onContextItemSelected can compare
        // getItemId() with R.string.remove_from_favorites.
        menu.add(Menu.NONE, R.string.remove_from_favorites, Menu.NONE, R.string.remove_from_favorites);
        menu.add(Menu.NONE, R.string.cancel, Menu.NONE, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Captured as final so the dialog's positive button can look up the row when it is
        // pressed.
        final int position = info.position;
        if (item.getItemId() == R.string.remove_from_favorites) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.warning) + "!");
            builder.setMessage(getResources().getString(R.string.remove_from_favourites_confirmation))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onRemoveFavourite(adapter.getItem(position));
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // Returns true for every item, including cancel, which only closes the menu.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null map is saved as null, so the restored fragment takes the fetch path in reload().
        outState.putSerializable("FAVOURITES", (Serializable) favoritesMap);
    }

    @Override
    public void onDestroy() {
        // Uses the same key as the registration in onCreateView, so only this instance's listeners
        // are removed.
        App.USER_STATE_LISTENERS.remove(listenerId);
        App.FAVOURITE_LISTENERS.remove(listenerId);
        super.onDestroy();
    }

    private void initProgressbarContainer(View view) {
        progressBarContainer = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
        // Returning true consumes every touch, so while the overlay is visible the list underneath
        // cannot be tapped.
        progressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void fetchData() {
        // The map is replaced wholesale by the response, then the rows are rebuilt. No loading
        // listener is passed here, so the overlay stays hidden during this fetch.
        ClientAPI.getFavoritesService().getSimpleFavoriteDocuments(getActivity(), new ServiceCallback<Map<String, List<SimpleFavoriteDocument>>>() {
            @Override
            public void onResponse(Map<String, List<SimpleFavoriteDocument>> data, Meta meta) {
                favoritesMap = data;
                reloadStore();
            }
        });
    }

    /**
     * When logged out, shows the logged-out empty text, drops the map and empties the rows. When
     * logged in, shows the normal empty text, then fetches if there is no map or rebuilds the rows
     * from the map already held.
     */
    private void reload(View view) {
        if(!App.isLoggedIn()) {
            TextView emptyListText = (TextView) view.findViewById(R.id.empty_list_text_view);
            emptyListText.setText(getResources().getString(R.string.logged_out_no_favourites_info));
            favoritesMap = null;
            reloadStore();
            return;
        } else {
            TextView emptyListText = (TextView) view.findViewById(R.id.empty_list_text_view);
            emptyListText.setText(getResources().getString(R.string.no_favourites_info));
            if(favoritesMap == null) {
                fetchData();
                return;
            }
        }

        reloadStore();
    }

    /**
     * Makes one row per document from its newest publication, then orders rows by save date,
     * newest first. Example: document A saved at times 10 and 30 and document B at 20 give rows
     * A(30), then B(20). With a null map the list is emptied and the empty view shows.
     */
    private void reloadStore() {
        List<SimpleFavoriteDocument> newStore = new ArrayList<>();
        if(favoritesMap != null) {
            for (Map.Entry<String, List<SimpleFavoriteDocument>> entry : favoritesMap.entrySet()) {
                SimpleFavoriteDocument simpleFavoriteDocument = getNewestDocument(entry.getValue());
                newStore.add(simpleFavoriteDocument);
            }

            Collections.sort(newStore, new Comparator<SimpleFavoriteDocument>() {
                @Override
                public int compare(SimpleFavoriteDocument lhs, SimpleFavoriteDocument rhs) {
                    // Putting rhs before lhs makes the order descending.
                    return Long.compare(rhs.getSaveDate().getTime(), lhs.getSaveDate().getTime());
                }
            });
        }

        adapter.store.clear();
        adapter.store.addAll(newStore);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan for the latest save date. The strict comparison keeps the earlier entry on a
     * tie, and an empty list yields null.
     */
    private SimpleFavoriteDocument getNewestDocument(List<SimpleFavoriteDocument> publications) {
        SimpleFavoriteDocument simpleFavoriteDocument = null;
        for (SimpleFavoriteDocument doc : publications) {
            if(simpleFavoriteDocument == null || simpleFavoriteDocument.getSaveDate().getTime() < doc.getSaveDate().getTime()) {
                simpleFavoriteDocument = doc;
            }
        }
        return simpleFavoriteDocument;
    }

    private void setUpListView(LayoutInflater inflater, View view, View emptyView) {
        ListView listView = (ListView) view.findViewById(R.id.favourites_list);
        listView.setEmptyView(emptyView);
        // The empty list passed here is kept as the adapter's store, so changes to store are what
        // the list displays.
        adapter = new FavoriteDocumentListAdapter(getActivity(), inflater, R.layout.document_list_item, new ArrayList<SimpleFavoriteDocument>());
        listView.setAdapter(adapter);

        setUpListItemClickListener(listView);
    }

    private void setUpListItemClickListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //open document in network
                final SimpleFavoriteDocument item = adapter.getItem(position);
                // Any connection other than Wi-Fi, mobile data included, goes straight to the
                // locally saved copy.
                if (!NetworkUtils.isWiFiAvailable(getActivity())) {
                    openFavoriteLocally(item);
                } else {
                    // Passing this fragment as the loading listener makes startLoading and
                    // stopLoading show and hide the overlay around the request.
                    ClientAPI.getDocumentsService().getDocument(getActivity(), item.getDocumentId(), ScreenLocker.LoadingType.MANUAL, FavoriteFragment.this, new ServiceCallback<Document>(getActivity()) {
                        @Override
                        public void onResponse(Document entity, Meta meta) {
                            Intent intent = new Intent(getActivity(), DocumentActivity.class);
                            List<String> favouritePublicationIds = new ArrayList<>();
                            // Gathers the ids of every favourite publication of this document, not
                            // just the tapped one, for DocumentActivity.
                            for (SimpleFavoriteDocument simpleFavoriteDocument : favoritesMap.get(item.getDocumentId())) {
                                favouritePublicationIds.add(simpleFavoriteDocument.getPublicationId());
                            }
                            // The document is stored in DocumentCache under a random key, and only
                            // the value put returns goes into the intent.
                            intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()), entity));
                            intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) favouritePublicationIds);
                            getActivity().startActivity(intent);
                        }

                        @Override
                        public void onError(ServiceException e) {
                            super.onError(e);
                            // After the callback's default error handling, the saved favourite is
                            // opened instead, so a failed request still opens the document.
                            openFavoriteLocally(item);
                        }
                    });
                }
            }
        });
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * Loads the saved favourite publication through the favourites service. The extra flag and
     * file path tell DocumentActivity to take the structure from the saved favourite file.
     */
    private void openFavoriteLocally(final SimpleFavoriteDocument simpleDoc) {
        //load from local file
        ClientAPI.getFavoritesService().getFavoritePublication(getActivity(), simpleDoc.getDocumentId(), simpleDoc.getPublicationId(), new ServiceCallback<FavoriteDocument>() {
            @Override
            public void onResponse(FavoriteDocument entity, Meta meta) {
                Intent intent = new Intent(getActivity(), DocumentActivity.class);
                List<String> favouritePublicationIds = new ArrayList<>();
                for (SimpleFavoriteDocument simpleFavoriteDocument : favoritesMap.get(simpleDoc.getDocumentId())) {
                    favouritePublicationIds.add(simpleFavoriteDocument.getPublicationId());
                }
                intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()), entity.getDocument()));
                intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) favouritePublicationIds);
                intent.putExtra("load_structure_from_favorites", true);
                intent.putExtra("file_path", simpleDoc.getFilename());
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onUserStateChange() {
        // Without a view the map is dropped, so the next view fetches it for the new state.
        if (getView() == null) {
            favoritesMap = null;
            return;
        }
        reload(getView());
    }

    @Override
    public void startLoading() {
        // Also blocks taps on the list, through the touch listener set in
        // initProgressbarContainer.
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        progressBarContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAddFavorite(final SimpleFavoriteDocument favoriteDocument) {
        // A null favourite means the set changed in an unknown way, and a null map is not loaded
        // yet: the map is dropped and reload() refetches on the UI thread.
        if(favoriteDocument == null || favoritesMap == null) {
            favoritesMap = null;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload(getView());
                }
            });
            return;
        }

        // Iterates over a copy because adapter.store is modified inside the loop.
        List<SimpleFavoriteDocument> store = new ArrayList<>(adapter.store);
        for (SimpleFavoriteDocument sfd : store) {
            if(sfd.getDocumentId().equals(favoriteDocument.getDocumentId())) {
                // The document already has a row: the publication joins its list, and the new
                // favourite replaces the row at the top, since it is now the newest.
                favoritesMap.get(favoriteDocument.getDocumentId()).add(favoriteDocument);
                adapter.store.remove(sfd);
                adapter.store.add(0, favoriteDocument);
                adapter.notifyDataSetChanged();
                return;
            }
        }

        // Wrapped in an ArrayList because the singleton list cannot be changed, and later
        // additions and removals modify this list in place.
        favoritesMap.put(favoriteDocument.getDocumentId(), new ArrayList<>(Collections.singletonList(favoriteDocument)));
        adapter.store.add(0, favoriteDocument);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the deletion to the favourites service. Only on success does it remove the first
     * publication whose id matches from the document's list, then drop the document's key once its
     * list is empty.
     */
    private void onRemoveFavourite(final SimpleFavoriteDocument document) {
        ClientAPI.getFavoritesService().deleteFromFavorite(getActivity(), document, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void entity, Meta meta) {
                List<SimpleFavoriteDocument> publications = favoritesMap.get(document.getDocumentId());
                // Matching is by publication id, and the loop stops after the first match.
                for (int i = 0; i < publications.size(); i++) {
                    if(publications.get(i).getPublicationId().equals(document.getPublicationId())) {
                        publications.remove(i);
                        break;
                    }
                }

                if(publications.isEmpty())
                    favoritesMap.remove(document.getDocumentId());

                // The rows are rebuilt from the map only after the service confirms the deletion,
                // so a document with publications left keeps its row.
                reloadStore();
            }
        });
    }

    /**
     * Keeps one row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class FavoriteDocumentItemHolder {
        public LinearLayout itemContainer;
        public TextView title;
        public TextView footer;
    }

    /**
     * getItem and getCount read store directly, which is the same list handed to the superclass.
     */
    private class FavoriteDocumentListAdapter extends ArrayAdapter<SimpleFavoriteDocument> {
        private List<SimpleFavoriteDocument> store;
        private LayoutInflater inflater;

        public FavoriteDocumentListAdapter(Context context, LayoutInflater inflater, int textViewResourceId, List<SimpleFavoriteDocument> objects) {
            super(context, textViewResourceId, objects);
            this.store = objects;
            this.inflater = inflater;
        }

        @Override
        public SimpleFavoriteDocument getItem(int i) {
            return store.get(i);
        }

        @Override
        public int getCount() {
            return store.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FavoriteDocumentItemHolder holder;

            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            if (view == null) {
                view = inflater.inflate(R.layout.document_list_item, viewGroup, false);
                holder = new FavoriteDocumentItemHolder();
                holder.itemContainer = (LinearLayout) view.findViewById(R.id.document_list_item_container);
                holder.title = (TextView) view.findViewById(R.id.document_title);
                holder.footer = (TextView) view.findViewById(R.id.document_footer_info);
                view.setTag(holder);
            } else {
                holder = (FavoriteDocumentItemHolder) view.getTag();
            }
            SimpleFavoriteDocument item = store.get(i);

            // The prefixed title is parsed as HTML before display.
            holder.title.setText(Html.fromHtml(C.DOT_IN_CIRCLE + item.getTitle()));

            // The footer joins type, issuer, number with an N prefix, and signing date, each
            // preceded by C.BULLET.
            String info = C.BULLET + item.getType() + "  " +
                    C.BULLET + item.getIssuer() + " " +
                    C.BULLET + "N" + item.getNumber() + " " +
                    C.BULLET + item.getSigningDate();
            holder.footer.setText(info);

            // Bold is set on every bind, so recycled rows always render the same way.
            holder.title.setTypeface(null, Typeface.BOLD);

            return view;
        }
    }
}

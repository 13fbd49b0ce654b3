/*
 * Shows a list of per-part comment summaries for one document and opens a detail fragment when a
 * row is tapped. The document comes from DocumentCache via the "doc_uid" argument. The list comes
 * from saved instance state when there is one, and otherwise from the comment service. It is kept
 * in commentsInfo so onSaveInstanceState can store it. The inner adapter draws rows from its own
 * store list through a view holder. A tap replaces this fragment in detailed_menu_container with
 * DocumentUserCommentsFragment, passing the row's link, part id and title.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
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
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.comments.CommentsInfo;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentCommentsInfoFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Stays null until a fetch answers or saved state is restored. A null value when onCreateView
     * runs is what triggers a network request. A saved empty list is non-null, so it skips the
     * request.
     */
    private List<CommentsInfo> commentsInfo;
    private CommentsInfoListAdapter adapter;
    private Document document;
    private ListView listView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_menu_comments_info, container, false);

        listView = (ListView) view.findViewById(R.id.document_menu_comments_list_view);
        // The fresh empty list becomes the adapter's store. Rows are added later by appending to
        // store and calling notifyDataSetChanged, never by replacing the list.
        adapter = new CommentsInfoListAdapter(getActivity(), inflater, R.layout.document_comments_info_item, new ArrayList<CommentsInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Must run before the null check below, because this is where commentsInfo is restored
        // from the bundle.
        setUpMembers(savedInstanceState);

        if (commentsInfo == null) {
            fetchData(inflater);
        } else {
            // The empty view is attached only once the data is known, so the "no comments" text is
            // not shown while a request is still pending.
            setUpEmptyView(inflater);
            adapter.store.addAll(this.commentsInfo);
            adapter.notifyDataSetChanged();
        }
        return view;
    }

    private void setUpMembers(Bundle savedInstanceState) {
        document = DocumentCache.get(getArguments().getString("doc_uid"));
        // Null on first creation. It is also null when state was saved before the fetch answered,
        // because commentsInfo was then stored as null; in that case onCreateView fetches again.
        Serializable fromSaved = savedInstanceState == null ? null : savedInstanceState.getSerializable("commentsInfo");
        if (fromSaved != null) {
            commentsInfo = (List<CommentsInfo>) fromSaved;
        }
    }

    private void fetchData(final LayoutInflater inflater) {
        // The host activity is cast to LoadingListener, so an activity that does not implement it
        // throws ClassCastException here.
        ClientAPI.getCommentService().getDocumentCommentsInfo(getActivity(), document.getId(), ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(), new ServiceCallback<List<CommentsInfo>>() {
            @Override public void onResponse(List<CommentsInfo> response, Meta meta) {
                // Kept in the field so onSaveInstanceState can persist it and a recreated fragment
                // skips the request.
                commentsInfo = response;
                setUpEmptyView(inflater);
                adapter.store.addAll(response);
                adapter.notifyDataSetChanged();
            }

            // On failure no rows are added, but the empty view is still installed so the list
            // shows the no-comments text instead of a blank area.
            @Override public void onError(ServiceException e) {
                super.onError(e);
                setUpEmptyView(inflater);
            }

        });
    }

    private void setUpEmptyView(LayoutInflater inflater) {
        // Inflated with no root and then added to the list's parent by hand. setEmptyView only
        // toggles visibility, so the view has to be in the hierarchy already. The list's parent
        // must be a ViewGroup.
        View view = inflater.inflate(R.layout.document_menu_fragment_empty_view, null, false);
        TextView textView = (TextView) view.findViewById(R.id.empty_text_view);
        textView.setText(R.string.no_comments);
        ((ViewGroup)listView.getParent()).addView(view);
        listView.setEmptyView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds null if the fetch has not answered yet, which makes setUpMembers fall through to a
        // new fetch after recreation.
        outState.putSerializable("commentsInfo", (Serializable) commentsInfo);
    }

    /**
     * Caches the four TextViews of a row, so findViewById runs once per inflated row instead of on
     * every bind.
     */
    private class CommentsInfoHolder {
        TextView part_title;
        TextView comments_number;
        TextView last_comment_date;
        TextView comments_rating;
    }

    /**
     * store is the same list object passed to the ArrayAdapter constructor. The inherited getItem
     * and this getCount therefore read the same items.
     */
    private class CommentsInfoListAdapter extends ArrayAdapter<CommentsInfo> {
        private LayoutInflater inflater;
        private List<CommentsInfo> store;

        public CommentsInfoListAdapter(Context context, LayoutInflater inflater, int resource, List<CommentsInfo> objects) {
            super(context, resource, objects);
            this.store = objects;
            this.inflater = inflater;
        }

        @Override
        public CommentsInfo getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            return store.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentsInfoHolder holder;
            // A null convertView means no recycled row is available, so one is inflated and its
            // holder is stored as the tag. Otherwise the holder comes back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.document_comments_info_item, parent, false);
                holder = new CommentsInfoHolder();
                holder.part_title = (TextView) convertView.findViewById(R.id.part_title);
                holder.comments_number = (TextView) convertView.findViewById(R.id.comments_number);
                holder.last_comment_date = (TextView) convertView.findViewById(R.id.last_comment_date);
                holder.comments_rating = (TextView) convertView.findViewById(R.id.comments_rating);
                convertView.setTag(holder);
            } else {
                holder = (CommentsInfoHolder) convertView.getTag();
            }
            CommentsInfo commentsInfo = store.get(position);
            // The part title may carry HTML markup, so it is parsed rather than shown raw.
            holder.part_title.setText(Html.fromHtml(commentsInfo.getPartTitle()));
            holder.comments_number.setText(commentsInfo.getCount());
            holder.last_comment_date.setText(commentsInfo.getLastUpdateDate());
            holder.comments_rating.setText(commentsInfo.getRating());
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps into the adapter's store, the same list filled from commentsInfo.
        CommentsInfo commentsInfo =  adapter.getItem(position);
        DocumentUserCommentsFragment fragment = new DocumentUserCommentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("comments_url", commentsInfo.getSelf().getHref());
        arguments.putString("part_id", commentsInfo.getPartId());
        arguments.putString("part_title", commentsInfo.getPartTitle());
        // The same cache key is passed on, so the next fragment reads the same document from
        // DocumentCache.
        arguments.putString("doc_uid", getArguments().getString("doc_uid"));
        fragment.setArguments(arguments);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // No addToBackStack call is made, so a back press does not bring this list back through
        // the fragment back stack.
        transaction.replace(R.id.detailed_menu_container,  fragment);
        transaction.commit();
    }
}

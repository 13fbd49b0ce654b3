/*
 * Lists the activity's document menu items and reports each click to the activity with the item's
 * type and position. The items come from DocumentActivity in onActivityCreated, so the adapter
 * exists before onStart wires clicks and highlighting. selectedIndex starts from the intent extra
 * and can be set by the activity, and the current item is marked through its selected flag.
 */
package com.ixleria.ldms.android.fragment.document;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.adapter.document.DocumentMenuAdapter;
import com.ixleria.ldms.android.model.document.DocumentMenuItem;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;

import java.util.List;

public class DocumentMenuFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private DocumentMenuAdapter adapter;
    private OnMenuItemClickListener menuItemClickListener;
    private List<DocumentMenuItem> documentMenuItems;
    private int selectedIndex = 0;

    public DocumentMenuFragment() {}

    public interface OnMenuItemClickListener {
        void onDetailMenuItemClick(DocumentMenuItemType documentMenuItemType, int index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the first item when the intent has no "selectedIndex" extra.
        selectedIndex = getActivity().getIntent().getIntExtra("selectedIndex", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            menuItemClickListener = (OnMenuItemClickListener) getActivity();
            // The activity must also be a DocumentActivity; a failure of either cast reports the
            // same listener message.
            documentMenuItems = ((DocumentActivity) getActivity()).getDocumentMenuItems();
            setUpAdapter();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DocumentActivity must implement OnMenuItemClickListener!");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setOnItemClickListener(this);
        getListView().setClickable(true);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The starting selection is highlighted only on layouts that show several panes.
        if (getResources().getBoolean(R.bool.has_document_view_multiple_panes)) {
            highlightSelectedMenu(selectedIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the item already selected does nothing, so the activity is not told twice.
        if (position == selectedIndex) {
            return ;
        }

        highlightSelectedMenu(position);
        menuItemClickListener.onDetailMenuItemClick(adapter.getItem(position).getType(), position);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Clears the old item's flag before marking the new one; both indexes must lie within the
     * adapter's items.
     */
    private void highlightSelectedMenu(int newSelectedIndex) {
        adapter.getItem(selectedIndex).setSelected(false);

        selectedIndex = newSelectedIndex;

        adapter.getItem(selectedIndex).setSelected(true);
        adapter.notifyDataSetChanged();
    }

    private void setUpAdapter() {
        adapter = new DocumentMenuAdapter(getActivity(),
                getActivity().getLayoutInflater(), documentMenuItems);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setEnabled(boolean isEnabled) {
        // Turns clicks on the whole menu list on or off.
        if (getListView() != null) {
            getListView().setEnabled(isEnabled);
        }
    }
}

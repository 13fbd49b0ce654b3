/*
 * Backs an auto-complete list of issuers and shows only those whose names contain the typed text,
 * ignoring case. The full list stays in issuers. The filter runs on Filter's worker thread, builds
 * a new list of matches, and publishResults swaps that list into filteredIssuers on the UI thread
 * before telling the view to redraw. Count, items and row views all read the filtered list, so
 * they show the last published result. Until the first filter runs, the filtered list is the same
 * object as the full list.
 */
package com.ixleria.ldms.android.adapter.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.home.Issuer;

import java.util.ArrayList;
import java.util.List;

public class IssuerAutoCompleteAdapter extends ArrayAdapter<Issuer> implements Filterable {

    private LayoutInflater layoutInflater;
    private List<Issuer> issuers;
    private List<Issuer> filteredIssuers;
    private IssuersFilter filter;

    public IssuerAutoCompleteAdapter(Context context, LayoutInflater layoutInflater, List<Issuer> issuers){
        // The base adapter shares the list, so its clear and add change the issuers the filter
        // scans; count, items and views all come from filteredIssuers through the overrides below.
        super(context, R.layout.auto_complete_spinner_item, issuers);
        this.layoutInflater = layoutInflater;
        this.issuers = issuers;
        this.filteredIssuers = issuers;
        this.filter = new IssuersFilter();
    }

    @Override
    public int getCount() {
        return filteredIssuers.size();
    }

    @Override
    public Issuer getItem(int position) {
      // Positions index the filtered list, so position 0 is the first match, not the first issuer
      // overall.
      return filteredIssuers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.auto_complete_spinner_item, parent, false);
        }

        TextView issuer = convertView.findViewById(R.id.text1);
        issuer.setText(filteredIssuers.get(position).getName());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    private class IssuersFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null constraint returns results whose values stay null, and publishResults turns
            // that into an empty list, so nothing is shown rather than everything.
            if (constraint == null) {
                return filterResults;
            }

            // For example, " Bank " becomes "bank" and matches "Central Bank". Text that is blank
            // after trimming matches every issuer, because any string contains the empty string.
            final String filterString = constraint.toString().trim().toLowerCase();

            List<Issuer> filteredList = new ArrayList<>();

            for (Issuer issuer : issuers) {
                if (issuer.getName().toLowerCase().contains(filterString)) {
                    filteredList.add(issuer);
                }
            }

            filterResults.count = filteredList.size();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast is unchecked; here values is either the ArrayList built above or null.
            filteredIssuers = results.values != null ? (List<Issuer>) results.values : new ArrayList<>();
            notifyDataSetChanged();
        }
    }
}

/*
 * Lists the bought services passed in the "services" intent extra. Row titles come from a map of
 * service-type keys to ServiceType objects. That map is built from the home service metadata on
 * first creation and restored from the saved Bundle after recreation. Rows without a document are
 * disabled. Tapping a row that has one fetches the document, stores it in DocumentCache under a
 * random key, and opens DocumentActivity with the value put returns as "doc_uid". An empty list
 * gets its own empty view laid over the content.
 */
package com.ixleria.ldms.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.home.ServiceType;
import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BoughtServicesActivity extends BaseActivity {

    /**
     * Holds the service-type key to ServiceType mapping that getView reads for every row, so it
     * must be filled before setUpListView attaches the adapter.
     */
    private Map<String, ServiceType> serviceTypesMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bought_services_layout);
        setTitle(getResources().getString(R.string.bought_services));
        if (savedInstanceState != null) {
            // Restoring the saved map avoids reading the home service metadata again after
            // recreation.
            serviceTypesMap = (Map<String, ServiceType>) savedInstanceState.getSerializable("service_types_map");
        } else {
            initServiceTypesMap();
        }
        // Runs after the map is set on both branches above, because the adapter's getView looks up
        // serviceTypesMap.
        setUpListView();
    }

    private void initServiceTypesMap() {
        // create service types key-type map
        serviceTypesMap = new HashMap<>();
        for (ServiceType serviceType : ClientAPI.getHomeService().getMetaData().getServiceTypes()) {
            // If two service types share a key, the later one replaces the earlier.
            serviceTypesMap.put(serviceType.getKey(), serviceType);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because the map is always a HashMap, whether built in initServiceTypesMap
        // or restored from this same key.
        outState.putSerializable("service_types_map", (Serializable) serviceTypesMap);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }

    private void setUpListView() {
        ListView listView = (ListView) findViewById(R.id.services_list);
        //noinspection unchecked
        final List<BoughtService> services = getIntent().getSerializableExtra("services") != null ?
                (List<BoughtService>) getIntent().getSerializableExtra("services") : new ArrayList();

        // A missing "services" extra becomes an empty list, so it also takes this path instead of
        // leaving the adapter without data.
        if (services.isEmpty()) {
            View emptyView = getLayoutInflater().inflate(R.layout.empty_list_view, null);
            setUpEmptyView(emptyView);
            addContentView(emptyView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Registering the view with the ListView makes it appear while the adapter's count is
            // zero.
            listView.setEmptyView(emptyView);
        }

        final ServiceListAdapter adapter = new ServiceListAdapter(this, getLayoutInflater(), R.layout.service_item, services);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BoughtService service = adapter.getItem(position);
                // isEnabled already keeps rows without a document from being clicked; this check
                // repeats that rule before getDocument() is dereferenced.
                if (service.getDocument() == null) {
                    return;
                }
                URL url = new URL();
                url.setHref(service.getDocument().getHref());

                ClientAPI.getDocumentsService().getDocument(BoughtServicesActivity.this,
                        url, new ServiceCallback<Document>(BoughtServicesActivity.this) {
                            @Override
                            public void onResponse(Document document, Meta meta) {
                                Intent intent = new Intent(BoughtServicesActivity.this, DocumentActivity.class);
                                // DocumentActivity reads the document back through the value
                                // DocumentCache.put returns, not through the random key itself.
                                intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()), document));
                                startActivity(intent);
                            }
                        });
            }
        });
    }

    private void setUpEmptyView(View view) {
        TextView emptyListText = (TextView) view.findViewById(R.id.empty_list_text_view);
        emptyListText.setText(R.string.no_bought_services);
        ImageView emptyImage = (ImageView) view.findViewById(R.id.empty_image);
        emptyImage.setImageResource(R.drawable.empty_boughts_icon);
    }

    private class ServiceListAdapter extends ArrayAdapter<BoughtService> {

        private List<BoughtService> store;
        private LayoutInflater inflater;

        public ServiceListAdapter(Context context, LayoutInflater inflater, int resource, List<BoughtService> store) {
            super(context, resource, store);
            this.store = store;
            this.inflater = inflater;
        }

        @Override
        public BoughtService getItem(int position) {
            // Reads straight from the list given to the constructor, so positions match the
            // intent's services list.
            return store.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // A row is clickable only when its service carries a document.
            return getItem(position).getDocument() != null;
        }

        @Override
        public int getCount() {
            return this.store.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServiceItemHolder holder;

            // View holder pattern: a row's child views are looked up once when it is inflated,
            // then reused from the tag whenever the row is recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.service_item, parent, false);
                holder = new ServiceItemHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title_view);
                holder.dateView = (TextView) convertView.findViewById(R.id.date_view);
                convertView.setTag(holder);
            } else {
                holder = (ServiceItemHolder) convertView.getTag();
            }

            final BoughtService currentService = getItem(position);

            ServiceType serviceType = serviceTypesMap.get(currentService.getType());
            // Unknown types fall back to the raw key. For example, type "X" with no map entry and
            // a document titled "Y" gives the title "X / Y".
            String serviceTitle = serviceType != null ? serviceType.getTitle() : currentService.getType();

            serviceTitle += currentService.getDocument() != null ?
                    " / " + currentService.getDocument().getDocumentTitle() : "";
            // A non-null status other than "0" renders green; a null status or "0" renders red.
            if (currentService.getStatus() != null && !currentService.getStatus().equals("0")) {
                holder.titleView.setText(
                        Html.fromHtml("<font size='15' color='#088A08'>" + serviceTitle + "</font>"));
            } else {
                holder.titleView.setText(
                        Html.fromHtml("<font size='15' color='#B40404'>" + serviceTitle + "</font>"));
            }

            String dateText = "";
            // Shows the pay date and the expiration date joined by " - ", wrapped in a font tag
            // built from the app_color resource value.
            dateText += "<font color='" + getResources().getColor(R.color.app_color) + "'>"
                    + currentService.getPayDate() + " - " + currentService.getExpirationDate() + "</font> ";
            holder.dateView.setText(Html.fromHtml(dateText));
            return convertView;
        }
    }

    /**
     * Cached per row through the view's tag so that getView avoids repeated findViewById calls.
     */
    private class ServiceItemHolder {
        TextView titleView;
        TextView dateView;
    }
}

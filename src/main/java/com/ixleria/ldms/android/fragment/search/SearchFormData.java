/*
 * Keeps the search form's option lists in static fields shared across the whole process. The fixed
 * spinner choices are built from string resources, while document types and issuers start empty
 * and are filled from server metadata by the search form. init rebuilds every list and resets
 * types and issuers to empty, so isSynced is false until they are loaded again. Before init runs,
 * the fixed lists are null, while TYPES and ISSUERS already exist as empty lists.
 */
package com.ixleria.ldms.android.fragment.search;

import android.content.Context;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.spinner.SpinnerItem;
import com.ixleria.ldms.android.api.model.home.Issuer;

import java.util.ArrayList;
import java.util.List;

public class SearchFormData {
    /**
     * Each item pairs a key, such as "title", with a label read from resources, so labels follow
     * the device language while keys stay fixed.
     */
    public static List<SpinnerItem> QUERY_TARGETS;

    public static List<SpinnerItem> FILTERS;

    public static List<SpinnerItem> STATUSES;

    public static List<SpinnerItem> ADDITIONAL_STATUSES;

    public static List<SpinnerItem> SORT_TYPES;

    /**
     * Created empty up front, so isSynced and the form's copies never meet null before init.
     */
    public static List<SpinnerItem> TYPES = new ArrayList<>();

    public static List<Issuer> ISSUERS = new ArrayList<>();

    /**
     * Both lists need at least one entry. If metadata brought types but no issuers, this stays
     * false and the form fetches again the next time it builds its adapters.
     */
    public static boolean isSynced() {
        return TYPES != null && !TYPES.isEmpty() && ISSUERS != null && !ISSUERS.isEmpty();
    }

    public static void init(Context context) {
        initSearchTargets(context);
        initFilters(context);
        initStatuses(context);
        initAdditionalStatuses(context);
        initSortTypes(context);
        initTypesAndIssuers();
    }

    /**
     * Emptying these makes isSynced false, so the next form built after init reloads them from
     * metadata.
     */
    private static void initTypesAndIssuers() {
        TYPES = new ArrayList<>();
        ISSUERS = new ArrayList<>();
    }

    private static void initSearchTargets(Context context) {
        QUERY_TARGETS = new ArrayList<>();
        QUERY_TARGETS.add(new SpinnerItem("title", context.getResources().getString(R.string.only_in_title)));
        QUERY_TARGETS.add(new SpinnerItem("text", context.getResources().getString(R.string.in_text)));
        QUERY_TARGETS.add(new SpinnerItem("all", context.getResources().getString(R.string.advanced)));
    }

    private static void initFilters(Context context) {
        FILTERS = new ArrayList<>();
        FILTERS.add(new SpinnerItem("main", context.getResources().getString(R.string.only_main)));
        FILTERS.add(new SpinnerItem("all", context.getResources().getString(R.string.all_documents)));
    }

    private static void initStatuses(Context context) {
        STATUSES = new ArrayList<>();
        STATUSES.add(new SpinnerItem("active", context.getResources().getString(R.string.active)));
        STATUSES.add(new SpinnerItem("expired", context.getResources().getString(R.string.expired)));
        STATUSES.add(new SpinnerItem("toBeActivated", context.getResources().getString(R.string.to_be_activated)));
    }

    private static void initAdditionalStatuses(Context context) {
        ADDITIONAL_STATUSES = new ArrayList<>();
        ADDITIONAL_STATUSES.add(new SpinnerItem("normative", context.getResources().getString(R.string.normative)));
        ADDITIONAL_STATUSES.add(new SpinnerItem("informative", context.getResources().getString(R.string.informative)));
    }

    /**
     * Each sort key joins a field name and a direction, such as signingDate with _asc or _desc.
     */
    private static void initSortTypes(Context context) {
        SORT_TYPES = new ArrayList<>();
        SORT_TYPES.add(new SpinnerItem("signingDate_asc", context.getResources().getString(R.string.signing_date_asc)));
        SORT_TYPES.add(new SpinnerItem("signingDate_desc", context.getResources().getString(R.string.signing_date_desc)));
        SORT_TYPES.add(new SpinnerItem("typeName_asc", context.getResources().getString(R.string.type_name_asc)));
        SORT_TYPES.add(new SpinnerItem("typeName_desc", context.getResources().getString(R.string.type_name_desc)));
        SORT_TYPES.add(new SpinnerItem("issuerName_asc", context.getResources().getString(R.string.issuer_name_asc)));
        SORT_TYPES.add(new SpinnerItem("issuerName_desc", context.getResources().getString(R.string.issuer_name_desc)));
    }
}

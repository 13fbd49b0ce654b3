/*
 * Builds the document search form, turns its fields into a DocumentFilter and hands search results
 * to the host activity. onCreateView inflates the layout, caches the views, fills the spinners and
 * the issuer autocomplete from SearchFormData, then wires the listeners. onActivityCreated
 * afterwards casts the activity to OnSearchCompleteListener. Picking a document type narrows the
 * issuer suggestions, and date fields open DatePickerFragment. The search button, editor actions
 * and onStatisticClick all end in performSearch, which sends the filter through the documents
 * service and passes response, filter and meta to the listener. Types and issuers come from the
 * home service's metadata only when SearchFormData holds none.
 */
package com.ixleria.ldms.android.fragment.search;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.SearchInstructionActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.adapter.search.IssuerAutoCompleteAdapter;
import com.ixleria.ldms.android.adapter.spinner.SpinnerAdapter;
import com.ixleria.ldms.android.adapter.spinner.SpinnerItem;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.model.home.Issuer;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SearchFormFragment extends Fragment {
    /**
     * Height gap in pixels between the window's root view and this form above which the soft
     * keyboard is treated as open.
     */
    private static final int KEYBOARD_MARGIN = 324;

    private EditText queryWordView;
    private EditText numberView;
    private EditText registrationCodeView;
    private EditText signingDateFromView;
    private EditText signingDateToView;
    private EditText publishDateFromView;
    private EditText publishDateToView;
    private ImageButton publishClearButton;
    private ImageButton signingClearButton;
    private Spinner sortSpinner;
    private Spinner statusSpinner;
    private Spinner additionalStatusSpinner;
    private Spinner typeSpinner;
    private Spinner queryWordTargetSpinner;
    private Spinner documentFilterSpinner;
    private AutoCompleteTextView issuerAutoCompleteView;
    private ImageView helpButton;
    private ImageView clearButton;
    private Button searchButton;
    /**
     * Set in onActivityCreated, so it is null until then.
     */
    private OnSearchCompleteListener searchCompleteListener;
    private IssuerAutoCompleteAdapter issuerAutoCompleteAdapter;
    private SpinnerAdapter typeSpinnerAdapter;

    public SearchFormFragment() {

    }

    /**
     * Receives each search response together with the filter that produced it.
     */
    public interface OnSearchCompleteListener {
        void onSearchComplete(DocumentSearchResultWrapper searchResultWrapper, DocumentFilter filter, Meta meta);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_form_fragment, container, false);
        // The layout listener fires on every layout pass for the life of the view, so the button
        // bar is re-checked whenever the keyboard opens or closes.
        bindKeyboardVisibilityListener(rootView);
        initViews(rootView);
        initAdapters();
        bindListeners();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The host activity itself must implement the listener. A failed cast becomes an
            // IllegalStateException that stops the fragment from attaching quietly.
            searchCompleteListener = (OnSearchCompleteListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("'MainActivity' must implement 'OnSearchCompleteListener'");
        }
    }

    private void bindKeyboardVisibilityListener(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hide the button bar while the soft keyboard takes up the screen
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // Example: a root of 1920 px and a form of 1200 px give a gap of 720, which is
                // over 324, so the bar is gone. A gap of 100 keeps it visible.
                boolean keyboard = heightDiff > KEYBOARD_MARGIN;
                View buttonBar = rootView.findViewById(R.id.search_form_button_bar);
                buttonBar.setVisibility(keyboard ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void initAdapters() {
        setStaticAdapters();
        initDynamicAdapters();
    }

    private void initDynamicAdapters() {
        // Metadata is read only when SearchFormData has no types or no issuers. If it is null,
        // both lists stay empty so the form still builds, and the next form creation tries again.
        if (!SearchFormData.isSynced()) {
            MetaData metaData = ClientAPI.getHomeService().getMetaData();
            // Null document types also yield an empty list, through getDocumentTypeSpinnerItems.
            SearchFormData.TYPES = metaData != null ? getDocumentTypeSpinnerItems(metaData.getDocumentTypes()) : new ArrayList<SpinnerItem>();
            SearchFormData.ISSUERS = metaData != null && metaData.getIssuers() != null ? metaData.getIssuers() : new ArrayList<Issuer>();
            setDynamicAdapters();
        } else {
            setDynamicAdapters();
        }
    }

    private List<SpinnerItem> getDocumentTypeSpinnerItems(List<ItemValue> types) {
        List<SpinnerItem> spinnerItems = new ArrayList<>();

        if (types != null) {
            for (ItemValue type : types) {
                spinnerItems.add(new SpinnerItem(type.getKey(), type.getValue()));
            }
        }

        return spinnerItems;
    }

    private void setDynamicAdapters() {
        // The adapters get copies of the shared lists, so the clear and add calls made on the
        // issuer adapter when a type is picked leave SearchFormData.ISSUERS whole for later
        // filtering.
        typeSpinnerAdapter = new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(), new ArrayList<>(SearchFormData.TYPES),
                R.string.document_type, R.color.white);
        typeSpinner.setAdapter(typeSpinnerAdapter);

        issuerAutoCompleteAdapter = new IssuerAutoCompleteAdapter(getActivity(), getActivity().getLayoutInflater(),
                new ArrayList<>(SearchFormData.ISSUERS));
        issuerAutoCompleteView.setAdapter(issuerAutoCompleteAdapter);
    }

    private void setStaticAdapters() {
        // The target and filter spinners get no hint string and receive the shared lists directly,
        // while the other spinners get copies and a hint label.
        queryWordTargetSpinner.setAdapter(new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(),
                SearchFormData.QUERY_TARGETS, null, R.color.white));
        documentFilterSpinner.setAdapter(new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(),
                SearchFormData.FILTERS, null, R.color.white));
        statusSpinner.setAdapter(new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(),
                new ArrayList<>(SearchFormData.STATUSES), R.string.status, R.color.white));
        additionalStatusSpinner.setAdapter(new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(),
                new ArrayList<>(SearchFormData.ADDITIONAL_STATUSES), R.string.additional_status, R.color.white));
        sortSpinner.setAdapter(new SpinnerAdapter(getActivity(), getActivity().getLayoutInflater(),
                new ArrayList<>(SearchFormData.SORT_TYPES), R.string.sort, R.color.white));
    }

    private void initViews(View rootView) {
        queryWordView = (EditText) rootView.findViewById(R.id.query_word_view);
        queryWordTargetSpinner = (Spinner) rootView.findViewById(R.id.query_word_target_spinner);
        documentFilterSpinner = (Spinner) rootView.findViewById(R.id.document_filter_spinner);
        typeSpinner = (Spinner) rootView.findViewById(R.id.document_type_spinner);
        issuerAutoCompleteView = (AutoCompleteTextView) rootView.findViewById(R.id.document_issuer_view);
        numberView = (EditText) rootView.findViewById(R.id.number_spinner);
        registrationCodeView = (EditText) rootView.findViewById(R.id.registration_code_spinner);
        signingDateFromView = (EditText) rootView.findViewById(R.id.signing_date_from_view);
        signingDateToView = (EditText) rootView.findViewById(R.id.signing_date_to_view);
        signingClearButton = (ImageButton) rootView.findViewById(R.id.signing_date_clear_button);
        publishDateFromView = (EditText) rootView.findViewById(R.id.publish_date_from_view);
        publishDateToView = (EditText) rootView.findViewById(R.id.publish_date_to_view);
        publishClearButton = (ImageButton) rootView.findViewById(R.id.publish_date_clear_button);
        statusSpinner = (Spinner) rootView.findViewById(R.id.status_spinner);
        additionalStatusSpinner = (Spinner) rootView.findViewById(R.id.additional_status_spinner);
        sortSpinner = (Spinner) rootView.findViewById(R.id.sort_spinner);
        helpButton = (ImageView) rootView.findViewById(R.id.document_search_help_button);
        clearButton = (ImageView) rootView.findViewById(R.id.document_search_clear_button);
        searchButton = (Button) rootView.findViewById(R.id.document_search_button);
    }

    private void bindListeners() {
        // Date fields react to touch rather than click, so a single tap opens the picker.
        signingDateFromView.setOnTouchListener(getDateViewListener(signingDateFromView.getId()));
        signingDateToView.setOnTouchListener(getDateViewListener(signingDateToView.getId()));
        signingClearButton.setOnClickListener(getClearDatesButtonListener(signingDateFromView, signingDateToView));

        typeSpinner.setOnItemSelectedListener(getOnTypeSelectListener());

        publishDateFromView.setOnTouchListener(getDateViewListener(publishDateFromView.getId()));
        publishDateToView.setOnTouchListener(getDateViewListener(publishDateToView.getId()));
        publishClearButton.setOnClickListener(getClearDatesButtonListener(publishDateFromView, publishDateToView));

        helpButton.setOnClickListener(getHelpButtonListener());
        clearButton.setOnClickListener(getClearButtonListener());
        searchButton.setOnClickListener(getSearchButtonListener());

        queryWordView.setOnEditorActionListener(getOnEditorActionListener());
        issuerAutoCompleteView.setOnEditorActionListener(getOnEditorActionListener());
        numberView.setOnEditorActionListener(getOnEditorActionListener());
        registrationCodeView.setOnEditorActionListener(getOnEditorActionListener());
    }

    private AdapterView.OnItemSelectedListener getOnTypeSelectListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null item gives a null type, which shows every issuer.
                SpinnerItem selectedItem = typeSpinnerAdapter.getItem(position);
                String selectedType = selectedItem != null ? selectedItem.getId() : null;

                // The adapter's contents are swapped in place rather than the adapter being
                // replaced, so the autocomplete view keeps the same adapter.
                issuerAutoCompleteAdapter.clear();

                for (Issuer issuer : getFilteredIssuers(selectedType)) {
                    issuerAutoCompleteAdapter.add(issuer);
                }

                issuerAutoCompleteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Example: issuer A with type keys x and y, and issuer B with key y only. Picking y returns
     * both issuers, and picking x returns only A. A null type returns a copy of the full list.
     */
    private List<Issuer> getFilteredIssuers(String selectedType) {
        if (selectedType == null) {
            return new ArrayList<>(SearchFormData.ISSUERS);
        }

        List<Issuer> filteredIssuers = new ArrayList<>();

        for (Issuer issuer : SearchFormData.ISSUERS) {
            if (issuer.getDocumentTypeKeys().contains(selectedType)) {
                filteredIssuers.add(issuer);
            }
        }

        return filteredIssuers;
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware enter comes as a key down and a key up; the search runs on the down.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // The soft keyboard's action button passes a null event, so it reaches the search
                // directly.
                performSearch();
                // The action is always consumed, including the ignored key up, so the editor never
                // falls back to its default handling.
                return true;
            }
        };
    }

    private View.OnClickListener getSearchButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        };
    }

    /**
     * Called from outside the form to run a ready-made search: every field is reset first, and
     * then the filter spinner is moved to position 1, a type is selected by key and the
     * publish-from date is set. The date goes in unchanged, so it needs the dd-MM-yyyy form the
     * picker writes.
     */
    public void onStatisticClick(String typeKey, String date) {
        clearAllViews();
        documentFilterSpinner.setSelection(1);
        typeSpinner.setSelection(getTypePosition(typeKey));
        publishDateFromView.setText(date);
        performSearch();
    }

    /**
     * Linear scan of the type adapter. An unknown or null key falls back to position 0, the first
     * entry.
     */
    private int getTypePosition(String typeKey) {
        for (int i = 0; i < typeSpinnerAdapter.getCount(); i++) {
            SpinnerItem spinnerItem = typeSpinnerAdapter.getItem(i);

            if (spinnerItem != null && spinnerItem.getId().equals(typeKey)) {
                return i;
            }
        }

        return 0;
    }

    public void performSearch() {
        // The filter is built before the call and captured as final, so the callback reports
        // exactly the filter that was sent, even if the fields change while the request runs.
        final DocumentFilter filter = getDocumentFilter();
        App.hideKeyboard(getActivity());

        ClientAPI.getDocumentsService().searchDocuments(getActivity(), filter, ScreenLocker.LoadingType.MANUAL, getLoadingListener(),
                new ServiceCallback<DocumentSearchResultWrapper>() {
                    @Override
                    public void onResponse(DocumentSearchResultWrapper response, Meta meta) {
                        searchCompleteListener.onSearchComplete(response, filter, meta);
                    }
                });
    }

    private LoadingListener getLoadingListener() {
        // The host must be MainActivity, and its SEARCH pager fragment must implement
        // LoadingListener. Otherwise the casts throw.
        return (LoadingListener) ((MainActivity) getActivity()).getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.SEARCH);
    }

    private DocumentFilter getDocumentFilter() {
        // Only the query and issuer text go through formatQueryString. The number, code and date
        // fields are sent as typed, and empty fields become empty strings.
        final DocumentFilter filter = new DocumentFilter();
        filter.setQuery(formatQueryString(queryWordView.getText().toString()));
        filter.setQueryTarget(getSelectedItem(queryWordTargetSpinner));
        filter.setGroup(getSelectedItem(typeSpinner));
        filter.setIssuer(formatQueryString(issuerAutoCompleteView.getText().toString()));
        filter.setType(getSelectedItem(documentFilterSpinner));
        filter.setNumber(numberView.getText().toString());
        filter.setRegistrationCode(registrationCodeView.getText().toString());
        filter.setSigningDateFrom(signingDateFromView.getText().toString());
        filter.setSigningDateTo(signingDateToView.getText().toString());
        filter.setPublishingDateFrom(publishDateFromView.getText().toString());
        filter.setPublishingDateTo(publishDateToView.getText().toString());
        filter.setStatus(getSelectedItem(statusSpinner));
        filter.setAdditionalStatus(getSelectedItem(additionalStatusSpinner));
        filter.setSort(getSelectedItem(sortSpinner));
        // Every search from the form starts at the first page.
        filter.setPage("1");
        return filter;
    }

    private String formatQueryString(String source) {
        // Trims the ends and turns each inner space into a plus: "  tax  law " becomes "tax++law".
        return source.trim().replace(" ", "+");
    }

    private String getSelectedItem(Spinner spinner) {
        // A spinner with nothing selected, such as an empty type list, contributes null.
        return spinner.getSelectedItem() != null ? ((SpinnerItem) spinner.getSelectedItem()).getId() : null;
    }

    private View.OnClickListener getHelpButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetaData metaData = ClientAPI.getHomeService().getMetaData();

                // Without loaded metadata the help button does nothing.
                if (metaData != null) {
                    Intent intent = new Intent(getActivity(), SearchInstructionActivity.class);
                    intent.putExtra("instructionsUrl", metaData.getInstructions().getHref());
                    startActivity(intent);
                }
            }
        };
    }

    private View.OnClickListener getClearButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllViews();
            }
        };
    }

    /**
     * Resets each spinner to its first entry and empties each text field. Setting the type spinner
     * back also refills the issuer suggestions through the type listener.
     */
    private void clearAllViews() {
        queryWordView.setText(null);
        queryWordTargetSpinner.setSelection(0);
        documentFilterSpinner.setSelection(0);
        typeSpinner.setSelection(0);
        issuerAutoCompleteView.setText(null);
        numberView.setText(null);
        registrationCodeView.setText(null);
        signingDateFromView.setText(null);
        signingDateToView.setText(null);
        publishDateFromView.setText(null);
        publishDateToView.setText(null);
        statusSpinner.setSelection(0);
        additionalStatusSpinner.setSelection(0);
        sortSpinner.setSelection(0);
    }

    /**
     * Empties only one from/to pair, leaving the other date range and the rest of the form as they
     * are.
     */
    private View.OnClickListener getClearDatesButtonListener(final EditText dateFromView, final EditText dateToView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFromView.setText(null);
                dateToView.setText(null);
            }
        };
    }

    private View.OnTouchListener getDateViewListener(final int dateViewId) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift opens the picker, so one tap shows one dialog, and
                // returning true there keeps the up event from the EditText. Other actions return
                // false and reach the view as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only the view id is passed, and the picker looks the view up in the
                    // activity, so each date field's id must be unique there.
                    DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(dateViewId);
                    datePickerFragment.show(getFragmentManager(), "DATE_PICKER");
                    return true;
                }
                return false;
            }
        };
    }
}

/*
 * Shows a document's metadata card: number, issuer, type, publishing source, registration number
 * and three dates. Values are copied from the cached document in onCreate and written into the
 * inflated layout in onCreateView.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.Document;

public class DocumentInfoFragment extends Fragment {
    private String number;
    private String issuer;

    /**
     * issueDate holds the document's signing date, shown in the issue_date field.
     */
    private String issueDate;
    private String actuateDate;
    private String expirationDate;

    private String type;
    private String sourceInfo;
    private String registration;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, including after recreation, so the "doc_uid" entry must still be
        // present in DocumentCache.
        Document document = DocumentCache.get(getArguments().getString("doc_uid"));

        number = document.getNumber();
        issuer = document.getIssuer();
        issueDate = document.getSigningDate();
        actuateDate = document.getActuateDate();
        expirationDate = document.getExpirationDate();
        type = document.getType();
        sourceInfo = document.getPublishingSourceInfo();
        registration = document.getGovRegistrationNumber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_info_card, container, false);

        ((TextView) view.findViewById(R.id.document_number)).setText(number);
        ((TextView) view.findViewById(R.id.document_issuer)).setText(issuer);
        ((TextView) view.findViewById(R.id.by_type)).setText(type);
        ((TextView) view.findViewById(R.id.publishing_source_info)).setText(sourceInfo);
        ((TextView) view.findViewById(R.id.registration_code)).setText(registration);

        // The dates are handled apart from the other fields because two of them are optional and
        // can hide their whole row.
        initDateFields(view);

        return view;
    }

    private void initDateFields(View view) {
        ((TextView) view.findViewById(R.id.issue_date)).setText(issueDate);
        // A null or empty date hides the entire layout row, label included, instead of showing an
        // empty value. The expiration date below follows the same rule.
        if (actuateDate == null || actuateDate.isEmpty()) {
            view.findViewById(R.id.actuate_date_layout).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.actuate_date)).setText(actuateDate);
        }
        if (expirationDate == null || expirationDate.isEmpty()) {
            view.findViewById(R.id.expiration_date_layout).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.expiration_date)).setText(expirationDate);
        }
    }

}

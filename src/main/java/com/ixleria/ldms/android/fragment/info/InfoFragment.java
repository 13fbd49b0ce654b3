/*
 * Shows a contact screen with mail and phone buttons plus two buttons that open the conditions and
 * search-instruction pages. onCreate fills the mail and phoneNumber fields once. It takes them
 * from the saved bundle when the fragment is recreated, and otherwise from the home service's
 * metadata. onSaveInstanceState writes them back under the same keys. onCreateView runs after
 * onCreate and copies those fields into the button labels, and the click handlers build dial and
 * send intents from them. The conditions and instructions buttons read the metadata again at click
 * time and do nothing if it is null.
 */
package com.ixleria.ldms.android.fragment.info;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.ConditionsActivity;
import com.ixleria.ldms.android.activity.SearchInstructionActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.home.Contact;
import com.ixleria.ldms.android.api.model.home.MetaData;

public class InfoFragment extends Fragment {

    /**
     * Set in onCreate, and an empty string when the metadata or its contact is missing.
     */
    private String phoneNumber;
    private String mail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated, so the values saved by
        // onSaveInstanceState are reused instead of asking the home service again.
        if (savedInstanceState != null) {
            mail = savedInstanceState.getString("mail");
            phoneNumber = savedInstanceState.getString("phone");
        } else {
            MetaData metaData = ClientAPI.getHomeService().getMetaData();
            Contact contact = null;
            if (metaData != null) {
                contact = metaData.getContact();
            }
            // A null metadata and a metadata without a contact both end in the else branch with
            // empty strings, so the buttons show no text and the later trim call gets a non-null
            // value.
            if (contact != null) {
                mail = contact.getMail();
                phoneNumber = contact.getNumber();
            } else {
                mail = "";
                phoneNumber = "";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putSerializable("mail", mail);
        outState.putSerializable("phone", phoneNumber);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.info_fragment, container, false);

        setUpMailView(view);
        setUpPhoneNumberView(view);
        setUpSearchInstruction(view);
        setUpConditions(view);

        return view;
    }

    private void setUpConditions(View view) {
        Button conditionsButton = (Button) view.findViewById(R.id.conditions);
        conditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetaData metaData = ClientAPI.getHomeService().getMetaData();
                if (metaData != null) {
                    Intent intent = new Intent(getActivity(), ConditionsActivity.class);
                    // The link is read when the button is pressed, not when the view is built, so
                    // it comes from the metadata held at that moment.
                    intent.putExtra("conditionsUrl", metaData.getConditions().getHref());
                    startActivity(intent);
                }
            }
        });
    }

    private void setUpSearchInstruction(View view) {
        Button instructionButton = (Button) view.findViewById(R.id.search_instruction);
        instructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetaData metaData = ClientAPI.getHomeService().getMetaData();
                if (metaData != null) {
                    Intent intent = new Intent(getActivity(), SearchInstructionActivity.class);
                    intent.putExtra("instructionsUrl", metaData.getInstructions().getHref());
                    startActivity(intent);
                }
            }
        });
    }

    private void setUpPhoneNumberView(View view) {
        Button phoneNumberButton = (Button) view.findViewById(R.id.phone_number);
        phoneNumberButton.setText(phoneNumber);
        phoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneNumberClick();
            }
        });
    }

    private void onPhoneNumberClick() {
        // Surrounding blanks are trimmed and the rest is URI-encoded, so " 555 123 " becomes
        // tel:555%20123.
        String uri = "tel:" + Uri.encode(phoneNumber.trim());
        // ACTION_DIAL opens a dialer with the number filled in and does not place the call itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chooser lets the user pick which app handles the dial intent.
        getActivity().startActivity(Intent.createChooser(intent, getResources().getString(R.string.call_matsne)));
    }


    private void setUpMailView(View view) {
        Button mailView = (Button) view.findViewById(R.id.mail);
        mailView.setText(mail);
        mailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMailClick();
            }
        });
    }

    private void onMailClick() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in a
        // one-element array.
        String[] to = {mail};
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.default_mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.default_mail_text));
        getActivity().startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }
}

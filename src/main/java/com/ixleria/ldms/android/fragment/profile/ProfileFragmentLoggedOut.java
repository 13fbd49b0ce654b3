package com.ixleria.ldms.android.fragment.profile;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.view.LoginDialog;

/**
 * Profile page without a signed-in user: offers logging in (LoginDialog) and registering
 * (UserFormActivity).
 */
public class ProfileFragmentLoggedOut extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment_logged_out, container, false);

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ProfileFragment swaps the page when it is told of the login.
                LoginDialog.show(getActivity(), null);
            }
        });

        // Without a user, UserFormActivity opens in registration mode.
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserFormActivity.class));
            }
        });

        return view;
    }
}

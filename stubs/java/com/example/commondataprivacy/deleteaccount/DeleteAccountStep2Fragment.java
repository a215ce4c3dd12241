/*
 * Stands in for DeleteAccountStep2Fragment of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): step 2 of the account-deletion screen, where the user
 * enters the account's e-mail and password (no password for a third-party login, argument
 * "third_login").
 */
package com.example.commondataprivacy.deleteaccount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrero.movetime.wifiwatch.R;

public class DeleteAccountStep2Fragment extends Fragment {
    private EditText accountEdit;
    private EditText secretEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_account_step2, container, false);
        accountEdit = (EditText) view.findViewById(R.id.delete_account_email_et);
        secretEdit = (EditText) view.findViewById(R.id.delete_account_password_et);
        boolean thirdLogin = getArguments() != null && getArguments().getBoolean("third_login", false);
        secretEdit.setVisibility(thirdLogin ? View.GONE : View.VISIBLE);
        return view;
    }

    public String getAccount() {
        return accountEdit.getText().toString().trim();
    }

    public String getSecret() {
        return secretEdit.getVisibility() == View.VISIBLE ? secretEdit.getText().toString() : "";
    }
}

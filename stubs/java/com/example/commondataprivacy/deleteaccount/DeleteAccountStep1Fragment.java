/*
 * Stands in for DeleteAccountStep1Fragment of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): step 1 of the account-deletion screen, a text that
 * tells the user what deleting the account does.
 */
package com.example.commondataprivacy.deleteaccount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

public class DeleteAccountStep1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_account_step_text, container, false);
        ((TextView) view.findViewById(R.id.delete_account_step_tv)).setText(R.string.delete_account_step1_text);
        return view;
    }
}

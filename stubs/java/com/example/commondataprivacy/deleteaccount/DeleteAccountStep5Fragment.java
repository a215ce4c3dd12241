/*
 * Stands in for DeleteAccountStep5Fragment of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): step 5 of the account-deletion screen, a text that
 * tells the user that Done deletes the account.
 */
package com.example.commondataprivacy.deleteaccount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

public class DeleteAccountStep5Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_account_step_text, container, false);
        ((TextView) view.findViewById(R.id.delete_account_step_tv)).setText(R.string.delete_account_step5_text);
        return view;
    }
}

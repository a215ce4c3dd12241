/*
 * Stands in for DeleteAccountStep3Fragment of the privacy and account-deletion module
 * (com.example.commondataprivacy, not served): step 3 of the account-deletion screen, where the user
 * enters the code the cloud mailed. While a countdown runs (from the start when the argument
 * "is_recount" says a code was just sent, and on startCountDown) the resend button waits; then it
 * asks the hosting activity, a VerificationListener, for a new code.
 */
package com.example.commondataprivacy.deleteaccount;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

public class DeleteAccountStep3Fragment extends Fragment {
    private static final long RESEND_WAIT_MS = 60000;

    public interface VerificationListener {
        void onResendRequested();
    }

    private VerificationListener listener;
    private EditText codeEdit;
    private TextView resendText;
    private CountDownTimer countDown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VerificationListener) {
            listener = (VerificationListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_account_step3, container, false);
        codeEdit = (EditText) view.findViewById(R.id.delete_account_code_et);
        resendText = (TextView) view.findViewById(R.id.delete_account_resend_tv);
        resendText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onResendRequested();
            }
        });
        if (getArguments() != null && getArguments().getBoolean("is_recount", false)) {
            startCountDown();
        } else {
            resendText.setText(R.string.delete_account_resend);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        super.onDestroyView();
    }

    public String getCode() {
        return codeEdit.getText().toString().trim();
    }

    public void startCountDown() {
        if (countDown != null) {
            countDown.cancel();
        }
        resendText.setEnabled(false);
        countDown = new CountDownTimer(RESEND_WAIT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendText.setText(getString(R.string.delete_account_resend_in, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                resendText.setEnabled(true);
                resendText.setText(R.string.delete_account_resend);
            }
        }.start();
    }
}

/*
 * Login screen as a data-bound fragment: onCreateView inflates fragment_login, wraps it in a
 * LoginViewModel exposed to the layout as its login model, and refreshes that model before
 * returning the root view. The lifecycle hooks delegate to the view model. Progress is cancelled
 * when the view is torn down, the login is cancelled when the fragment itself is destroyed, and
 * activity results are forwarded to the view model.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.LoginBinding;
import com.cyrero.movetime.common.models.account.viewmodel.LoginViewModel;
import com.cyrero.movetime.common.view.app.BaseBindingFragment;

public class LoginFragment extends BaseBindingFragment<LoginViewModel, LoginBinding> {
    public static final String TAG = "LoginFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBinding(DataBindingUtil.inflate(inflater, R.layout.fragment_login, container, false));
        setViewModel(new LoginViewModel(this, getBinding()));
        getBinding().setLoginModel(getViewModel());
        getViewModel().refresh();
        return getBinding().getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUp();
    }

    private void setUp() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Progress is tied to the view's lifetime, so it is cancelled here even when the fragment
        // outlives its view.
        getViewModel().cancelProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The login is cancelled only when the fragment is destroyed, so a login still runs across
        // a view being recreated.
        getViewModel().cancelLogin();
    }

    @Override
    public Context getContext() {
        // Hands callers the application context rather than the activity, so that context outlives
        // the screen. It requires the fragment to be attached, because getActivity() is
        // dereferenced.
        return getActivity().getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getViewModel().handleActivityResult(requestCode, resultCode, data);
    }


}

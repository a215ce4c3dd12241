/*
 * Activity for linking an account. onCreate binds fragment_link_account, sets a
 * SelectValidateLinkListeners instance as the layout's link account model, and then stores the
 * strPassword and strName extras from the starting Intent in public fields.
 */
package com.cyrero.movetime.common.models.account.fragment;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.databinding.LinkAccountBinding;
import com.cyrero.movetime.common.models.account.viewmodel.SelectValidateLinkListeners;
import com.cyrero.movetime.common.view.app.BaseActivity;

public class SelectValidateLinkFragment extends BaseActivity<SelectValidateLinkListeners, LinkAccountBinding> {
    public String password = "";
    public String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBinding(DataBindingUtil.setContentView(this, R.layout.fragment_link_account));
        setViewModel(new SelectValidateLinkListeners(this, getBinding()));
        getBinding().setLinkAccountModel(getViewModel());

        // The extras are read after the view model is constructed, so that constructor sees only
        // the empty-string defaults. A missing extra leaves the field null.
        Intent intent = getIntent();
        password = intent.getStringExtra("strPassword");
        name = intent.getStringExtra("strName");
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

}

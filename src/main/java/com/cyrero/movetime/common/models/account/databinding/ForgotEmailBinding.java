/*
 * Data-binding class for the e-mail password-reset layout. It holds references to the layout's
 * views and sets four click listeners from a FindPasswordPresenter. setViewModel and invalidateAll
 * set bits in mDirtyFlags and request a rebind. executeBindings later reads and clears those bits
 * and applies the listeners. Changes to the presenter come back through onFieldChange only for
 * BR._all.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.view.View;

import com.cyrero.movetime.R;

public class ForgotEmailBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps resource ids of views that have no binding expression to slots 5–13. Slots 0–4 are the
     * root and the four clickable views found by their binding tags.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.tool_bar, 5);
        sViewsWithIds.put(R.id.toolbar_title, 6);
        sViewsWithIds.put(R.id.forgot_input_info_email_container, 7);
        sViewsWithIds.put(R.id.email_forget_password, 8);
        sViewsWithIds.put(R.id.auto_code_forget_password, 9);
        sViewsWithIds.put(R.id.new_password_forget_password, 10);
        sViewsWithIds.put(R.id.htit_tv_forget_password, 11);
        sViewsWithIds.put(R.id.again_new_password_forget_password, 12);
        sViewsWithIds.put(R.id.pwd_error_notice_forget_pwd, 13);
    }
    // views
    public final android.widget.EditText newPasswordAgainInput;
    public final android.widget.EditText autoCodeInput;
    public final android.widget.ImageView backButton;
    public final android.widget.EditText emailInput;
    public final android.widget.TextView nextButton;
    public final android.widget.RelativeLayout emailContainer;
    public final android.widget.TextView resetButton;
    public final android.widget.TextView htitText;
    public final android.widget.ImageButton sendButton;
    private final android.widget.RelativeLayout rootLayout;
    public final android.widget.EditText newPasswordInput;
    public final android.widget.TextView pwdErrorNotice;
    public final android.support.v7.widget.Toolbar toolBar;
    public final android.widget.TextView toolbarTitle;
    // variables
    private com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter mViewModel;
    /**
     * Starts with every bit set so nothing counts as clean before the constructor's invalidateAll.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ForgotEmailBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Fills a 14-slot array, one slot for each view referenced below.
        final Object[] bindings = mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds);
        this.newPasswordAgainInput = (android.widget.EditText) bindings[12];
        this.autoCodeInput = (android.widget.EditText) bindings[9];
        this.backButton = (android.widget.ImageView) bindings[1];
        // Clears the binding tag that mapBindings used to find this view.
        this.backButton.setTag(null);
        this.emailInput = (android.widget.EditText) bindings[8];
        this.nextButton = (android.widget.TextView) bindings[2];
        this.nextButton.setTag(null);
        this.emailContainer = (android.widget.RelativeLayout) bindings[7];
        this.resetButton = (android.widget.TextView) bindings[4];
        this.resetButton.setTag(null);
        this.htitText = (android.widget.TextView) bindings[11];
        this.sendButton = (android.widget.ImageButton) bindings[3];
        this.sendButton.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.newPasswordInput = (android.widget.EditText) bindings[10];
        this.pwdErrorNotice = (android.widget.TextView) bindings[13];
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[5];
        this.toolbarTitle = (android.widget.TextView) bindings[6];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 1 and clears any other bit. Either bit passes the 0x3 mask in
                // executeBindings.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setViewModel(com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter ViewModel) {
        // Registers the presenter as observable 0, so its change notifications reach onFieldChange
        // with localFieldId 0, and swaps out any previous registration.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // The property id 2 is passed on unchanged to this binding's own observers.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter) observable, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter ViewModel, int fieldId) {
        switch (fieldId) {
            case com.cyrero.movetime.BR._all: {
                synchronized(this) {
                    // Only a whole-object change (BR._all) marks the presenter dirty. Changes to
                    // single properties return false and cause no rebind.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared under the lock, so a change arriving during binding
            // sets fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.cyrero.movetime.common.models.account.viewmodel.FindPasswordPresenter viewModel = mViewModel;
        android.view.View.OnClickListener viewModelGetResetClickListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelGetBackClickListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelGetTogglePasswordListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelGetSendCodeClickListenerAndroidViewViewViewOnClickListener = null;

        // Example: after the constructor the flags are 0x2 and setViewModel makes them 0x3. 0x3 &
        // 0x3 is non-zero, so the listeners are read and applied.
        if ((dirtyFlags & 0x3L) != 0) {
            // With no presenter all four listeners stay null, and applying them removes any
            // listeners already set.
            if (viewModel != null) {
                // read viewModel::getResetClickListener
                viewModelGetResetClickListenerAndroidViewViewViewOnClickListener = viewModel.getResetClickListener();
                // read viewModel::getBackClickListener
                viewModelGetBackClickListenerAndroidViewViewViewOnClickListener = viewModel.getBackClickListener();
                // read viewModel::getTogglePasswordListener
                viewModelGetTogglePasswordListenerAndroidViewViewViewOnClickListener = viewModel.getTogglePasswordListener();
                // read viewModel::getSendCodeClickListener
                viewModelGetSendCodeClickListenerAndroidViewViewViewOnClickListener = viewModel.getSendCodeClickListener();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            this.backButton.setOnClickListener(viewModelGetBackClickListenerAndroidViewViewViewOnClickListener);
            // nextButton gets the send-code listener and sendButton gets the toggle-password
            // listener.
            this.nextButton.setOnClickListener(viewModelGetSendCodeClickListenerAndroidViewViewViewOnClickListener);
            this.resetButton.setOnClickListener(viewModelGetResetClickListenerAndroidViewViewViewOnClickListener);
            this.sendButton.setOnClickListener(viewModelGetTogglePasswordListenerAndroidViewViewViewOnClickListener);
        }
    }

    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}

/*
 * Data-binding class for the new-password layout. It holds the layout's views and sets the back
 * and submit click listeners from a ResetPasswordPresenter. setViewModel and invalidateAll set
 * bits in mDirtyFlags and request a rebind. executeBindings reads and clears the bits, then
 * applies the listeners. Changes to the presenter come back through onFieldChange only for
 * BR._all.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.view.View;

import com.cyrero.movetime.R;

public class ForgotNewPasswordBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Resource ids for views without binding expressions, in slots 3–9. Slots 0–2 are the root,
     * backButton and nextButton.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.register_toolbar, 3);
        sViewsWithIds.put(R.id.tool_bar, 4);
        sViewsWithIds.put(R.id.toolbar_title, 5);
        sViewsWithIds.put(R.id.forgot_input_info_email_container, 6);
        sViewsWithIds.put(R.id.forgot_input_new_password, 7);
        sViewsWithIds.put(R.id.divider, 8);
        sViewsWithIds.put(R.id.forgot_input_new_confirm, 9);
    }
    // views
    public final android.widget.ImageView backButton;
    public final android.widget.ImageView divider;
    public final android.widget.RelativeLayout emailContainer;
    public final android.widget.EditText newConfirmInput;
    public final android.widget.TextView nextButton;
    public final android.widget.EditText newPasswordInput;
    private final android.widget.RelativeLayout rootLayout;
    public final android.support.design.widget.AppBarLayout registerAppBar;
    public final android.support.v7.widget.Toolbar toolBar;
    public final android.widget.TextView toolbarTitle;
    // variables
    private com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter mViewModel;
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ForgotNewPasswordBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // The 10-slot array covers every view assigned below.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.backButton = (android.widget.ImageView) bindings[1];
        this.backButton.setTag(null);
        this.divider = (android.widget.ImageView) bindings[8];
        this.emailContainer = (android.widget.RelativeLayout) bindings[6];
        this.newConfirmInput = (android.widget.EditText) bindings[9];
        this.nextButton = (android.widget.TextView) bindings[2];
        this.nextButton.setTag(null);
        this.newPasswordInput = (android.widget.EditText) bindings[7];
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.registerAppBar = (android.support.design.widget.AppBarLayout) bindings[3];
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[4];
        this.toolbarTitle = (android.widget.TextView) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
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

    public void setViewModel(com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter ViewModel) {
        // Observes the presenter as local field 0 in place of any earlier one, so whole-object
        // changes reach onFieldChange.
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
                return onChangeViewModel((com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter) observable, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter ViewModel, int fieldId) {
        switch (fieldId) {
            case com.cyrero.movetime.BR._all: {
                synchronized(this) {
                    // Only BR._all marks the presenter dirty; other property ids return false.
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
            // The flags are taken and reset atomically, so updates made while binding runs are
            // kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.cyrero.movetime.common.models.account.viewmodel.ResetPasswordPresenter viewModel = mViewModel;
        android.view.View.OnClickListener viewModelBackClickListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelSubmitClickListenerAndroidViewViewViewOnClickListener = null;

        // Either bit is enough. Bit 0 comes from setViewModel or a presenter change, and bit 1
        // from invalidateAll.
        if ((dirtyFlags & 0x3L) != 0) {
            // A null presenter leaves both listeners null, which clears the click handlers on the
            // buttons.
            if (viewModel != null) {
                // read viewModel::submitClickListener
                viewModelSubmitClickListenerAndroidViewViewViewOnClickListener = viewModel.submitClickListener();
                // read viewModel::backClickListener
                viewModelBackClickListenerAndroidViewViewViewOnClickListener = viewModel.backClickListener();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            this.backButton.setOnClickListener(viewModelBackClickListenerAndroidViewViewViewOnClickListener);
            // nextButton runs the presenter's submit listener.
            this.nextButton.setOnClickListener(viewModelSubmitClickListenerAndroidViewViewViewOnClickListener);
        }
    }

    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}

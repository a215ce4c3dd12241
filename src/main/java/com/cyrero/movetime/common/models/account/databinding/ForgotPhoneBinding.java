/*
 * Data-binding class for the phone password-reset layout. It holds the layout's views and sets
 * three click listeners from a FindPasswordByPhonePresenter. setViewModel and invalidateAll mark
 * bits in mDirtyFlags and request a rebind. executeBindings reads and clears the bits, then
 * applies the listeners. Changes to the presenter come back through onFieldChange only for
 * BR._all.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.view.View;

import com.cyrero.movetime.R;

public class ForgotPhoneBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Resource ids for views without binding expressions, in slots 4–11. Slots 0–3 are the root,
     * backButton, nextButton and sendCodeButton.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.tool_bar, 4);
        sViewsWithIds.put(R.id.toolbar_title, 5);
        sViewsWithIds.put(R.id.forgot_input_info_phone_container, 6);
        sViewsWithIds.put(R.id.forgot_input_info_phone_account, 7);
        sViewsWithIds.put(R.id.divider1, 8);
        sViewsWithIds.put(R.id.forgot_input_info_phone_phone, 9);
        sViewsWithIds.put(R.id.divider2, 10);
        sViewsWithIds.put(R.id.forgot_input_info_phone_code, 11);
    }
    // views
    public final android.widget.ImageView backButton;
    public final android.widget.ImageView divider1;
    public final android.widget.ImageView divider2;
    public final android.widget.EditText accountInput;
    public final android.widget.EditText codeInput;
    public final android.widget.RelativeLayout phoneContainer;
    public final android.widget.TextView sendCodeButton;
    public final android.widget.EditText phoneInput;
    public final android.widget.TextView nextButton;
    private final android.widget.RelativeLayout rootLayout;
    public final android.support.v7.widget.Toolbar toolBar;
    public final android.widget.TextView toolbarTitle;
    // variables
    private com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter mViewModel;
    /**
     * All bits are set until the constructor's invalidateAll leaves only 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ForgotPhoneBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // The 12-slot array covers every view assigned below.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.backButton = (android.widget.ImageView) bindings[1];
        // Removes the binding tag once mapBindings has used it to find the view.
        this.backButton.setTag(null);
        this.divider1 = (android.widget.ImageView) bindings[8];
        this.divider2 = (android.widget.ImageView) bindings[10];
        this.accountInput = (android.widget.EditText) bindings[7];
        this.codeInput = (android.widget.EditText) bindings[11];
        this.phoneContainer = (android.widget.RelativeLayout) bindings[6];
        this.sendCodeButton = (android.widget.TextView) bindings[3];
        this.sendCodeButton.setTag(null);
        this.phoneInput = (android.widget.EditText) bindings[9];
        this.nextButton = (android.widget.TextView) bindings[2];
        this.nextButton.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[4];
        this.toolbarTitle = (android.widget.TextView) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags with bit 1 alone, which passes the 0x3 mask on the next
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

    public void setViewModel(com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter ViewModel) {
        // Observes the presenter as local field 0 in place of any earlier one.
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
                return onChangeViewModel((com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter) observable, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter ViewModel, int fieldId) {
        switch (fieldId) {
            case com.cyrero.movetime.BR._all: {
                synchronized(this) {
                    // Only a BR._all notification marks the presenter dirty; a single-property
                    // change returns false.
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
            dirtyFlags = mDirtyFlags;
            // The flags are read and zeroed under the lock, so changes made while binding runs are
            // not lost.
            mDirtyFlags = 0;
        }
        com.cyrero.movetime.common.models.account.viewmodel.FindPasswordByPhonePresenter viewModel = mViewModel;
        android.view.View.OnClickListener viewModelBackClickListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelNextClickListenerAndroidViewViewViewOnClickListener = null;
        android.view.View.OnClickListener viewModelSendCodeClickListenerAndroidViewViewViewOnClickListener = null;

        // Example: invalidateAll gives 0x2 and setViewModel adds 0x1, making 0x3. Either bit makes
        // this test true.
        if ((dirtyFlags & 0x3L) != 0) {
            // A null presenter leaves all three listeners null, which removes any existing click
            // handlers.
            if (viewModel != null) {
                // read viewModel::sendCodeClickListener
                viewModelSendCodeClickListenerAndroidViewViewViewOnClickListener = viewModel.sendCodeClickListener();
                // read viewModel::backClickListener
                viewModelBackClickListenerAndroidViewViewViewOnClickListener = viewModel.backClickListener();
                // read viewModel::nextClickListener
                viewModelNextClickListenerAndroidViewViewViewOnClickListener = viewModel.nextClickListener();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            this.backButton.setOnClickListener(viewModelBackClickListenerAndroidViewViewViewOnClickListener);
            // sendCodeButton gets the presenter's next listener and nextButton gets its send-code
            // listener.
            this.sendCodeButton.setOnClickListener(viewModelNextClickListenerAndroidViewViewViewOnClickListener);
            this.nextButton.setOnClickListener(viewModelSendCodeClickListenerAndroidViewViewViewOnClickListener);
        }
    }

    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}

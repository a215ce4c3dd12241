/*
 * Data-binding class for the login container layout. It holds the coordinator root and the content
 * frame, and it applies no binding expressions. setViewModel only stores the model: nothing
 * registers it, marks it dirty or asks for a rebind.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.view.View;

import com.cyrero.movetime.R;

public class LoginContentBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the content frame is looked up by id, in slot 1. Slot 0 is the coordinator root, found
     * by its tag.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.login_content_layout, 1);
    }
    // views
    public final android.widget.FrameLayout loginContentLayout;
    private final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    // variables
    private com.cyrero.movetime.common.models.account.viewmodel.AccountBaseViewModel mViewModel;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LoginContentBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // A 2-slot array: the root in slot 0 and the content frame in slot 1.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.loginContentLayout = (android.widget.FrameLayout) bindings[1];
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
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

    public void setViewModel(com.cyrero.movetime.common.models.account.viewmodel.AccountBaseViewModel ViewModel) {
        // updateRegistration is not called, so onFieldChange is not reached through this model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.cyrero.movetime.common.models.account.viewmodel.AccountBaseViewModel) observable, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.cyrero.movetime.common.models.account.viewmodel.AccountBaseViewModel ViewModel, int fieldId) {
        switch (fieldId) {
            case com.cyrero.movetime.BR._all: {
                synchronized(this) {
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
            // With no views bound to expressions, executeBindings only clears the pending flags.
            // hasPendingBindings then returns false.
            mDirtyFlags = 0;
        }
    }

    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}

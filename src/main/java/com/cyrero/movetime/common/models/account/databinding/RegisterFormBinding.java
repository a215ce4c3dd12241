/*
 * Holds the views of the validation layout and keeps their click listeners in step with a
 * ValidateAccountPresenter. The constructor finds the views and schedules a full bind.
 * setViewModel and whole-object change notices from the presenter set dirty bits. executeBindings
 * reads and clears those bits under the lock, then sets or clears the four listeners. The bits are
 * guarded by synchronizing on this binding, because changes can be flagged while a bind is
 * running.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.viewmodel.ValidateAccountPresenter;

/**
 * Binds the account validation layout (fragment_link_account_input) to a ValidateAccountPresenter:
 * the two send-code texts, the verify text and the back button get the presenter's listeners. It
 * observes the presenter in slot 0.
 */
public class RegisterFormBinding extends ViewDataBinding {

    /**
     * No included layouts, so mapBindings looks only at this layout's own views.
     */
    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to slots in the array that mapBindings returns. Views found by id keep their
     * place in the layout without tags.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slot 0 is the root, 1 to 4 the tagged views, 5 to 10 these.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.input_email_container, 5);
        sViewsWithIds.put(R.id.input_phone_container, 6);
        sViewsWithIds.put(R.id.link_account_email_et, 7);
        sViewsWithIds.put(R.id.link_account_email_valid_code_et, 8);
        sViewsWithIds.put(R.id.link_account_phone_et, 9);
        sViewsWithIds.put(R.id.link_account_phone_valid_code_et, 10);
    }

    public final View inputEmailContainer;
    public final View inputPhoneContainer;
    public final EditText linkAccountEmailEt;
    public final EditText linkAccountEmailValidCodeEt;
    public final EditText linkAccountPhoneEt;
    public final EditText linkAccountPhoneValidCodeEt;
    public final TextView sendPhoneCodeText;
    public final TextView sendEmailCodeText;
    public final TextView verifyText;
    public final ImageView backButton;
    // variables
    private ValidateAccountPresenter mViewModel;

    // bit 0: view model, bit 1: full rebind
    private long mDirtyFlags = -1;

    /**
     * The 1 passed to super reserves one observed slot, which setViewModel uses for the presenter.
     * The 11 is the size of the view array: the root, four tagged views and six views with ids.
     */
    public RegisterFormBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        ((View) bindings[0]).setTag(null);
        // Clearing each tagged view's tag after it is found leaves the tags free for other use.
        this.sendPhoneCodeText = (TextView) bindings[1];
        this.sendPhoneCodeText.setTag(null);
        this.sendEmailCodeText = (TextView) bindings[2];
        this.sendEmailCodeText.setTag(null);
        this.verifyText = (TextView) bindings[3];
        this.verifyText.setTag(null);
        this.backButton = (ImageView) bindings[4];
        this.backButton.setTag(null);
        this.inputEmailContainer = (View) bindings[5];
        this.inputPhoneContainer = (View) bindings[6];
        this.linkAccountEmailEt = (EditText) bindings[7];
        this.linkAccountEmailValidCodeEt = (EditText) bindings[8];
        this.linkAccountPhoneEt = (EditText) bindings[9];
        this.linkAccountPhoneValidCodeEt = (EditText) bindings[10];
        // Tags the root so that this binding can be found again from its view.
        setRootTag(root);
        // Schedules the first bind. It runs before any presenter is set, so at first all four
        // click listeners are null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This replaces the bits rather than adding to them. A pending 0x1 is covered anyway,
            // because executeBindings acts on either bit.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * updateRegistration moves slot 0 to the new presenter, so change notices from a previous
     * presenter no longer mark this binding dirty.
     */
    public void setViewModel(ValidateAccountPresenter ViewModel) {
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // Schedules executeBindings. Calling it again before the bind runs still gives one bind.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only a notice that the whole presenter changed counts. Notices for single property ids
        // return false and cause no rebind.
        if (localFieldId == 0 && fieldId == com.cyrero.movetime.BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and zeroing the bits in one locked step means a change flagged during this bind
        // sets new bits, which the next pass picks up.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ValidateAccountPresenter viewModel = mViewModel;
        View.OnClickListener sendPhoneCode = null;
        View.OnClickListener sendEmailCode = null;
        View.OnClickListener verify = null;
        View.OnClickListener back = null;
        // Example: after construction the bits are 0x2, and after setViewModel they are 0x1. Both
        // pass this test. With 0, nothing is touched.
        if ((dirtyFlags & 0x3L) != 0) {
            // With no presenter all four listeners stay null, so the lines below remove any
            // earlier click handlers.
            if (viewModel != null) {
                sendPhoneCode = viewModel.getSendPhoneCodeListener();
                sendEmailCode = viewModel.getSendEmailCodeListener();
                verify = viewModel.getVerifyClickListener();
                back = viewModel.getBackClickListener();
            }
            this.sendPhoneCodeText.setOnClickListener(sendPhoneCode);
            this.sendEmailCodeText.setOnClickListener(sendEmailCode);
            this.verifyText.setOnClickListener(verify);
            this.backButton.setOnClickListener(back);
        }
    }
}

/*
 * Binds a login screen's layout to a LoginViewModel, filling the username and password fields from
 * the model's observable account and wiring click listeners onto the buttons. It watches two
 * observables: the model in slot 0 and its accountLiveData field in slot 1, each setting its own
 * bit in mDirtyFlags when it changes. executeBindings reads and clears that mask and tests
 * sub-masks to decide what to redo, so an account change rewrites only the text while a model
 * change also refetches listeners. The slot-1 registration is refreshed inside executeBindings, so
 * the observed account follows whichever model is current.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.viewmodel.LoginViewModel;
import com.cyrero.smartings.data.uiEntity.Account;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class LoginBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps layout view ids to slots 12 to 17; slot 0 is the root and slots 1 to 11 are the views
     * the layout marks for binding.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.alcatel_image, 12);
        sViewsWithIds.put(R.id.login_layout1, 13);
        sViewsWithIds.put(R.id.login_scrollTextView, 14);
        sViewsWithIds.put(R.id.twitter_text, 15);
        sViewsWithIds.put(R.id.facebook_text, 16);
        sViewsWithIds.put(R.id.gcmRegistrationProgressBar, 17);
    }

    public final ImageView alcatelImage;
    public final TextView facebookText;
    public final RelativeLayout gcmRegistrationProgressBar;
    public final EditText usernameEdit;
    public final EditText passwordEdit;
    public final ImageButton facebookButton;
    public final ImageButton googleButton;
    public final Button loginButton;
    public final ImageButton registerButton;
    public final LinearLayout loginLayout1;
    public final Button forgotPasswordButton;
    public final Button signUpButton;
    public final Button skipButton;
    public final HorizontalScrollView loginScrollView;
    public final ImageButton twitterIconButton;
    public final TwitterLoginButton twitterLoginButton;
    public final TextView twitterText;
    // variables
    private LoginViewModel mModel;

    // bit 0: model, bit 1: model's account field, bit 2: full rebind
    private long mDirtyFlags = -1;

    private final RelativeLayout mRoot;

    public LoginBinding(DataBindingComponent bindingComponent, View root) {
        // Two local observable slots: 0 for the model and 1 for the account field read from it.
        super(bindingComponent, root, 2);
        // 18 slots: the root at 0, eleven bound views at 1 to 11, and six id-only views at 12 to
        // 17.
        final Object[] bindings = mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds);
        this.alcatelImage = (ImageView) bindings[12];
        this.facebookText = (TextView) bindings[16];
        this.gcmRegistrationProgressBar = (RelativeLayout) bindings[17];
        this.usernameEdit = (EditText) bindings[1];
        // Clearing the tag removes the layout's binding marker; only the root and the views
        // executeBindings writes to get this.
        this.usernameEdit.setTag(null);
        this.passwordEdit = (EditText) bindings[4];
        this.passwordEdit.setTag(null);
        this.facebookButton = (ImageButton) bindings[2];
        this.facebookButton.setTag(null);
        this.googleButton = (ImageButton) bindings[3];
        this.googleButton.setTag(null);
        this.loginButton = (Button) bindings[11];
        this.loginButton.setTag(null);
        this.registerButton = (ImageButton) bindings[6];
        this.registerButton.setTag(null);
        this.loginLayout1 = (LinearLayout) bindings[13];
        this.forgotPasswordButton = (Button) bindings[7];
        this.forgotPasswordButton.setTag(null);
        this.signUpButton = (Button) bindings[9];
        this.signUpButton.setTag(null);
        this.skipButton = (Button) bindings[8];
        this.skipButton.setTag(null);
        this.loginScrollView = (HorizontalScrollView) bindings[14];
        this.twitterIconButton = (ImageButton) bindings[5];
        this.twitterIconButton.setTag(null);
        this.mRoot = (RelativeLayout) bindings[0];
        this.mRoot.setTag(null);
        this.twitterLoginButton = (TwitterLoginButton) bindings[10];
        this.twitterLoginButton.setTag(null);
        this.twitterText = (TextView) bindings[15];
        setRootTag(root);
        // Replaces the initial -1 with bit 2 alone, the full-rebind bit, so the first pass runs
        // every block.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 alone is enough because both masks in executeBindings, 0x7 and 0x5, include
            // it.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True whenever any bit is set, including the account bit set by onChangeAccount
            // before its pass runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setLoginModel(LoginViewModel LoginModel) {
        // Swaps the slot-0 observer to the new model first; slot 1 is not touched here but is
        // re-registered in the next pass from the new model's accountLiveData.
        updateRegistration(0, LoginModel);
        this.mModel = LoginModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Reports the variable change to observers of this binding before the pass is scheduled.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The cast in case 1 holds because executeBindings registers only the
        // ObservableField<Account> in slot 1.
        switch (localFieldId) {
            case 0:
                return onChangeLoginModel((LoginViewModel) object, fieldId);
            case 1:
                return onChangeAccount((ObservableField<Account>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLoginModel(LoginViewModel LoginModel, int fieldId) {
    // Only field id 0 on the model sets bit 0, which makes the next pass refetch listeners and
    // re-read the account.
    switch (fieldId) {
    case 0:
            {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeAccount(ObservableField<Account> Account, int fieldId) {
    // Field id 0 on the account sets bit 1 only, so the next pass rewrites the text fields without
    // touching listeners.
    switch (fieldId) {

            case 0:
                 {
                    synchronized(this) {
                            mDirtyFlags |= 0x2L;
                    }
                    return true;
                }

        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copy-and-clear under the lock keeps a change that arrives mid-pass for a later pass
            // instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String accountUsername = null;
        String accountPassword = null;
        ObservableField<Account> Account = null;
        com.cyrero.smartings.data.uiEntity.Account accountPresenter = null;
        android.view.View.OnClickListener presenterFacebookClickAndroi = null;
        android.view.View.OnClickListener presenterGoogleClickAndroi = null;
        android.view.View.OnClickListener presenterSignupAndroi = null;
        android.view.View.OnClickListener presenterLoginWithTwitter = null;
        android.view.View.OnClickListener presenterTwitterLoginCompl = null;
        android.view.View.OnClickListener presenterForgotPasswor = null;
        android.view.View.OnClickListener presenterSkip = null;
        android.view.View.OnClickListener presenterLogin = null;
        android.view.View.OnClickListener presenterRegister = null;
        LoginViewModel LoginModel = mModel;
        // Any of the three bits re-reads the account; the inner test narrows listener fetching to
        // bit 0 or bit 2.
        if ((dirtyFlags & 0x7L) != 0) {
        // Example: an account-only change leaves the mask at 0x2, and 0x2 & 0x5 is zero, so none
        // of these getters run and the old listeners stay.
        if ((dirtyFlags & 0x5L) != 0 && LoginModel != null) {
            presenterFacebookClickAndroi = LoginModel.getFacebookLoginListener();
            presenterGoogleClickAndroi = LoginModel.getGoogleClickListener();
            presenterSignupAndroi = LoginModel.getPrivacyListener();
            presenterLogin = LoginModel.getLoginClickListener();
            presenterForgotPasswor = LoginModel.getForgotPasswordListener();
            presenterTwitterLoginCompl = LoginModel.getTwitterLoginListener();
            presenterRegister = LoginModel.getHidePasswordListener();
            presenterLoginWithTwitter = LoginModel.getShowPasswordListener();
        }
// read loginModel.account
            Account = LoginModel != null ? LoginModel.accountLiveData : null;
            // Runs on every pass that reaches here, so the observer follows the model's current
            // field; a null Account drops the slot-1 registration.
            updateRegistration(1, Account);
            // A null model, null field or null account leaves both strings null.
            accountPresenter = Account != null ? Account.get() : null;
if (accountPresenter != null) {
    accountPassword = accountPresenter.getPassword();
    accountUsername = accountPresenter.getUsername();
}
            }
        // TextViewBindingAdapter.setText skips the write when the new text matches what is shown,
        // or when it is null over empty text, so an unchanged value leaves the field as is.
        if ((dirtyFlags & 0x7L) != 0) {
            TextViewBindingAdapter.setText(this.usernameEdit, accountUsername);
            TextViewBindingAdapter.setText(this.passwordEdit, accountPassword);
        }
        // Only bits 0 and 2 reach here; each view takes the listener fetched above under its
        // variable, and a null model clears them all.
        if ((dirtyFlags & 0x5L) != 0) {
            this.facebookButton.setOnClickListener(presenterFacebookClickAndroi);
            this.googleButton.setOnClickListener(presenterGoogleClickAndroi);
            this.loginButton.setOnClickListener(presenterLogin);
            this.registerButton.setOnClickListener(presenterRegister);
            this.forgotPasswordButton.setOnClickListener(presenterForgotPasswor);
            this.signUpButton.setOnClickListener(presenterSignupAndroi);
            this.skipButton.setOnClickListener(presenterSkip);
            this.twitterIconButton.setOnClickListener(presenterLoginWithTwitter);
            this.twitterLoginButton.setOnClickListener(presenterTwitterLoginCompl);

        }
    }
}

/*
 * Binds a registration screen's layout to a RegisterPresenter, handing the presenter's click and
 * focus listeners to the action text, the clear and toggle buttons and the name and password
 * fields, and colouring two step dots. setRegisterModel, onChangeRegisterModel and invalidateAll
 * set bits in mDirtyFlags under the object's lock and ask for a rebind, and executeBindings reads
 * and clears them. Listeners are refreshed when the model changes or a full rebind is due, while
 * the dots are coloured only on a full rebind. Most views are only looked up once and exposed as
 * public fields.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.viewmodel.RegisterPresenter;
import com.cyrero.movetime.common.view.widget.DotImageView;

public class RegisterBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps layout view ids to slots 11 to 33; slot 0 is the root and slots 1 to 10 are the views
     * the layout marks for binding.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.register_toolbar, 11);
        sViewsWithIds.put(R.id.toolbar_title, 12);
        sViewsWithIds.put(R.id.register_step_container, 13);
        sViewsWithIds.put(R.id.register_scroll_view, 14);
        sViewsWithIds.put(R.id.register_content_container, 15);
        sViewsWithIds.put(R.id.register_fragment_container, 16);
        sViewsWithIds.put(R.id.account_content, 17);
        sViewsWithIds.put(R.id.account_name_container, 18);
        sViewsWithIds.put(R.id.account_name_title, 19);
        sViewsWithIds.put(R.id.register_account_ok_bt, 20);
        sViewsWithIds.put(R.id.register_account_fail_bt, 21);
        sViewsWithIds.put(R.id.register_account_hint_tv, 22);
        sViewsWithIds.put(R.id.account_password_container, 23);
        sViewsWithIds.put(R.id.account_password_title, 24);
        sViewsWithIds.put(R.id.register_password_hint_tv, 25);
        sViewsWithIds.put(R.id.account_confirm_container, 26);
        sViewsWithIds.put(R.id.register_confirm_title, 27);
        sViewsWithIds.put(R.id.register_confirm_et, 28);
        sViewsWithIds.put(R.id.register_confirm_hint_tv, 29);
        sViewsWithIds.put(R.id.register_account_agree_layout, 30);
        sViewsWithIds.put(R.id.register_account_agree_check, 31);
        sViewsWithIds.put(R.id.register_account_agree_text, 32);
        sViewsWithIds.put(R.id.register_button_container, 33);
    }

    public final LinearLayout accountConfirmContainer;
    public final LinearLayout accountContent;
    public final LinearLayout accountNameContainer;
    public final TextView accountNameTitle;
    public final LinearLayout accountPasswordContainer;
    public final TextView accountPasswordTitle;
    public final CheckBox registerAccountAgreeCheck;
    public final LinearLayout registerAccountAgreeLayout;
    public final TextView registerAccountAgreeText;
    public final EditText accountNameEdit;
    public final ImageButton registerAccountFailBt;
    public final TextView registerAccountHintTv;
    public final ImageButton registerAccountOkBt;
    public final TextView registerActionTv;
    public final RelativeLayout registerButtonContainer;
    public final EditText registerConfirmEt;
    public final ImageButton registerPasswordClearBt;
    public final TextView registerConfirmHintTv;
    public final ImageButton registerConfirmClearBt;
    public final TextView registerConfirmTitle;
    public final RelativeLayout registerContentContainer;
    public final FrameLayout registerFragmentContainer;
    public final TextView registerLinkTv;
    public final EditText registerPasswordEdit;
    public final ImageButton registerNameClearBt;
    public final TextView registerPasswordHintTv;
    public final ImageButton registerPasswordToggleBt;
    public final ScrollView registerScrollView;
    public final LinearLayout registerStepContainer;
    public final DotImageView registerStepOneDot;
    public final DotImageView registerStepTwoDot;
    public final Toolbar registerToolbar;
    public final TextView toolbarTitle;
    // variables
    private RegisterPresenter mModel;

    // bit 0: model, bit 1: full rebind
    private long mDirtyFlags = -1;

    private final RelativeLayout mRoot;

    public RegisterBinding(DataBindingComponent bindingComponent, View root) {
        // One local observable slot, used for the presenter.
        super(bindingComponent, root, 1);
        // 34 slots: the root at 0, ten bound views at 1 to 10, and 23 id-only views at 11 to 33.
        final Object[] bindings = mapBindings(bindingComponent, root, 34, sIncludes, sViewsWithIds);
        this.accountConfirmContainer = (LinearLayout) bindings[26];
        this.accountContent = (LinearLayout) bindings[17];
        this.accountNameContainer = (LinearLayout) bindings[18];
        this.accountNameTitle = (TextView) bindings[19];
        this.accountPasswordContainer = (LinearLayout) bindings[23];
        this.accountPasswordTitle = (TextView) bindings[24];
        this.mRoot = (RelativeLayout) bindings[0];
        // Clearing the tag removes the layout's binding marker; done for the root and the ten
        // views executeBindings writes to, not for the id-only views.
        this.mRoot.setTag(null);
        this.registerAccountAgreeCheck = (CheckBox) bindings[31];
        this.registerAccountAgreeLayout = (LinearLayout) bindings[30];
        this.registerAccountAgreeText = (TextView) bindings[32];
        this.accountNameEdit = (EditText) bindings[3];
        this.accountNameEdit.setTag(null);
        this.registerAccountFailBt = (ImageButton) bindings[21];
        this.registerAccountHintTv = (TextView) bindings[22];
        this.registerAccountOkBt = (ImageButton) bindings[20];
        this.registerActionTv = (TextView) bindings[9];
        this.registerActionTv.setTag(null);
        this.registerButtonContainer = (RelativeLayout) bindings[33];
        // Found by id only, so unlike the password field it receives no focus listener from this
        // binding.
        this.registerConfirmEt = (EditText) bindings[28];
        this.registerPasswordClearBt = (ImageButton) bindings[8];
        this.registerPasswordClearBt.setTag(null);
        this.registerConfirmHintTv = (TextView) bindings[29];
        this.registerConfirmClearBt = (ImageButton) bindings[7];
        this.registerConfirmClearBt.setTag(null);
        this.registerConfirmTitle = (TextView) bindings[27];
        this.registerContentContainer = (RelativeLayout) bindings[15];
        this.registerFragmentContainer = (FrameLayout) bindings[16];
        this.registerLinkTv = (TextView) bindings[10];
        this.registerLinkTv.setTag(null);
        this.registerPasswordEdit = (EditText) bindings[4];
        this.registerPasswordEdit.setTag(null);
        this.registerNameClearBt = (ImageButton) bindings[6];
        this.registerNameClearBt.setTag(null);
        this.registerPasswordHintTv = (TextView) bindings[25];
        this.registerPasswordToggleBt = (ImageButton) bindings[5];
        this.registerPasswordToggleBt.setTag(null);
        this.registerScrollView = (ScrollView) bindings[14];
        this.registerStepContainer = (LinearLayout) bindings[13];
        this.registerStepOneDot = (DotImageView) bindings[1];
        this.registerStepOneDot.setTag(null);
        this.registerStepTwoDot = (DotImageView) bindings[2];
        this.registerStepTwoDot.setTag(null);
        this.registerToolbar = (Toolbar) bindings[11];
        this.toolbarTitle = (TextView) bindings[12];
        setRootTag(root);
        // Replaces the initial -1 with bit 1 alone, so the first pass both wires listeners and
        // colours the dots.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwriting rather than OR-ing is enough because both masks in executeBindings, 0x3
            // and 0x2, include bit 1.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts, so a presenter given through setRegisterModel reports pending
            // until its pass runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setRegisterModel(RegisterPresenter RegisterModel) {
        // Moves the slot-0 observer to the new presenter before it is stored; a null presenter
        // leaves nothing observed and clears every listener on the next pass.
        updateRegistration(0, RegisterModel);
        this.mModel = RegisterModel;

        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }

        // Reports the variable change to observers of this binding, then schedules the pass.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered slot; any other id returns false and schedules nothing.
        switch (localFieldId) {
            case 0:
                return onChangeRegisterModel((RegisterPresenter) object, fieldId);
        }
        return false;
    }

    private boolean onChangeRegisterModel(RegisterPresenter RegisterModel, int fieldId) {
    // Only field id 0 sets bit 0; returning true makes the base class request a rebind, so the
    // listeners are refetched.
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

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The mask is taken and zeroed under the lock; a change landing during the pass sets a
            // fresh bit and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once so the whole pass uses one presenter even if mModel is replaced meanwhile.
        RegisterPresenter registerModel = mModel;
        android.view.View.OnClickListener regst_per_clear = null;
        android.view.View.OnClickListener pswd_conf_clear = null;
        android.view.View.OnClickListener regst_name_clear = null;
        android.view.View.OnFocusChangeListener account_name_focu = null;
        android.view.View.OnFocusChangeListener regst_per_each = null;
        android.view.View.OnClickListener pswd_show_pwd = null;
        android.view.View.OnClickListener regst_action = null;

        android.view.View.OnClickListener ref_link = null;

        // Either bit refetches the presenter's seven listeners; it has none for the link, which
        // stays null. A null presenter leaves them all null, so the views below lose their
        // listeners.
        if ((dirtyFlags & 0x3L) != 0) {

                if (registerModel != null) {
                    // By the setters below: hide-confirm goes to the confirm clear button,
                    // hide-password to the toggle button, show-password to the name clear button,
                    // show-confirm to the password clear button and the register listener to the
                    // action text.
                    pswd_conf_clear = registerModel.getHideConfirmListener();
                    pswd_show_pwd = registerModel.getHidePasswordListener();
                    regst_name_clear = registerModel.getShowPasswordListener();
                    regst_per_clear = registerModel.getShowConfirmListener();
                    regst_action = registerModel.getRegisterClickListener();
                    // These two are focus listeners, set on the name and password edit fields
                    // rather than on click targets.
                    account_name_focu = registerModel.getAccountFocusListener();
                    regst_per_each = registerModel.getPasswordFocusListener();
                }

        }
        // Same mask as the fetch above, so every listener set here was read in this pass, null
        // included.
        if ((dirtyFlags & 0x3L) != 0) {

            this.registerActionTv.setOnClickListener(regst_action);
            this.registerPasswordClearBt.setOnClickListener(regst_per_clear);
            this.registerConfirmClearBt.setOnClickListener(pswd_conf_clear);
            this.registerLinkTv.setOnClickListener(ref_link);
            this.registerNameClearBt.setOnClickListener(regst_name_clear);
            this.registerPasswordToggleBt.setOnClickListener(pswd_show_pwd);
            this.registerPasswordEdit.setOnFocusChangeListener(regst_per_each);
            this.accountNameEdit.setOnFocusChangeListener(account_name_focu);
        }
        // Example: right after construction the mask is 0x2, so this block and the one above both
        // run; after setRegisterModel alone it is 0x1, 0x1 & 0x2 is zero, and the dots keep their
        // colours.
        if ((dirtyFlags & 0x2L) != 0) {

            // Step one takes grey_700 and step two grey, each resolved by getColorFromResource
            // through the dot view itself.
            DotImageView.setDotColor(this.registerStepOneDot, getColorFromResource(registerStepOneDot, R.color.grey_700));
            DotImageView.setDotColor(this.registerStepTwoDot, getColorFromResource(registerStepTwoDot, R.color.grey));
        }
    }
}

/*
 * Binds a password-retrieval screen's layout to a RetrievePasswordListeners model, giving the
 * email icon, phone icon and back icon their click listeners from that model.
 * setRetrievePasswordModel, onChangeRetrievePasswordModel and invalidateAll set bits in
 * mDirtyFlags under the object's lock and request a rebind. executeBindings then takes and clears
 * the mask and re-sets all three listeners when either bit is set. The remaining views are only
 * looked up once and exposed as public fields.
 */
package com.cyrero.movetime.common.models.account.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.viewmodel.RetrievePasswordListeners;

public class RetrievePasswordBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps layout view ids to slots 4 to 11; slot 0 is the root and slots 1 to 3 are the three
     * icons the layout marks for binding.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.retrieve_password_toolbar, 4);
        sViewsWithIds.put(R.id.toolbar_title, 5);
        sViewsWithIds.put(R.id.forgot_fragment_container, 6);
        sViewsWithIds.put(R.id.forgot_select_email_container, 7);
        sViewsWithIds.put(R.id.forgot_select_email, 8);
        sViewsWithIds.put(R.id.forgot_select_phone_container, 9);
        sViewsWithIds.put(R.id.forgot_select_phone, 10);
        sViewsWithIds.put(R.id.progress, 11);
    }

    public final ImageView selectEmailIcon;
    public final FrameLayout forgotFragmentContainer;
    public final TextView forgotSelectEmail;
    public final LinearLayout forgotSelectEmailContainer;
    public final ImageView selectPhoneIcon;
    public final TextView forgotSelectPhone;
    public final LinearLayout forgotSelectPhoneContainer;
    public final ImageView backIcon;
    public final RelativeLayout progress;
    public final Toolbar retrievePasswordToolbar;
    public final TextView toolbarTitle;
    // variables
    private RetrievePasswordListeners mModel;

    // bit 0: model, bit 1: full rebind
    private long mDirtyFlags = -1;

    private final RelativeLayout mRoot;

    public RetrievePasswordBinding(DataBindingComponent bindingComponent, View root) {
        // One local observable slot, used for the model.
        super(bindingComponent, root, 1);
        // 12 slots: the root, three bound icons and eight id-only views.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.selectEmailIcon = (ImageView) bindings[1];
        this.selectEmailIcon.setTag(null);
        this.forgotFragmentContainer = (FrameLayout) bindings[6];
        this.forgotSelectEmail = (TextView) bindings[8];
        this.forgotSelectEmailContainer = (LinearLayout) bindings[7];
        this.selectPhoneIcon = (ImageView) bindings[2];
        this.selectPhoneIcon.setTag(null);
        this.forgotSelectPhone = (TextView) bindings[10];
        this.forgotSelectPhoneContainer = (LinearLayout) bindings[9];
        this.backIcon = (ImageView) bindings[3];
        // Tags are cleared only on the root and the three icons, the views this binding writes to.
        this.backIcon.setTag(null);
        this.mRoot = (RelativeLayout) bindings[0];
        this.mRoot.setTag(null);
        this.progress = (RelativeLayout) bindings[11];
        this.retrievePasswordToolbar = (Toolbar) bindings[4];
        this.toolbarTitle = (TextView) bindings[5];
        setRootTag(root);
        // Sets bit 1 so the first pass installs listeners even before a model is set; with no
        // model they are set to null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 alone suffices since the only mask in executeBindings, 0x3, includes it.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including bit 0 from setRetrievePasswordModel, counts as pending until
            // the pass runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setRetrievePasswordModel(RetrievePasswordListeners RetrievePasswordModel) {
        // Swaps the slot-0 observer to the new model before it is stored; bit 0 then marks the
        // listeners stale.
        updateRegistration(0, RetrievePasswordModel);
        this.mModel = RetrievePasswordModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeRetrievePasswordModel((RetrievePasswordListeners) object, fieldId);
        }
        return false;
    }

    private boolean onChangeRetrievePasswordModel(RetrievePasswordListeners RetrievePasswordModel, int fieldId) {
    // Only field id 0 sets bit 0 and, by returning true, triggers a rebind through the base class;
    // other ids are ignored.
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
        // Copy-and-clear under the lock leaves changes made during the pass for a later pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RetrievePasswordListeners retrievePasswordModelPRESENTER = mModel;
        android.view.View.OnClickListener presenterClickPhoneA = null;
        android.view.View.OnClickListener selectBackClick = null;
        android.view.View.OnClickListener presenterClickMailA = null;

        // Example: after setRetrievePasswordModel the mask is 0x1, and 0x1 & 0x3 is non-zero, so
        // the three getters run; a null model leaves all three null.
        if ((dirtyFlags & 0x3L) != 0) {

            if (retrievePasswordModelPRESENTER != null) {
                selectBackClick = retrievePasswordModelPRESENTER.getBackListener();
                presenterClickMailA = retrievePasswordModelPRESENTER.getFindByEmailListener();
                presenterClickPhoneA = retrievePasswordModelPRESENTER.getFindByPhoneListener();
            }
        }
        // Same mask as the fetch, so the icons receive the values read in this pass, null
        // included.
        if ((dirtyFlags & 0x3L) != 0) {

            this.selectEmailIcon.setOnClickListener(presenterClickMailA);
            this.selectPhoneIcon.setOnClickListener(presenterClickPhoneA);
            this.backIcon.setOnClickListener(selectBackClick);
        }
    }
}

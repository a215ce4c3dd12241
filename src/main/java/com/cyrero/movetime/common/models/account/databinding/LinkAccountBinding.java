/*
 * Binds a link-account screen's layout to a SelectValidateLinkListeners model. The constructor
 * looks up every view once into public final fields, and executeBindings later puts the model's
 * click listeners on four views and colours three step dots. setLinkAccountModel,
 * onChangeLinkAccountModel and invalidateAll each set bits in the mDirtyFlags mask under the
 * object's lock, and executeBindings reads and clears them. Every path that sets a bit then asks
 * the base class to schedule a rebind, so views change on the next pass rather than at once.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.models.account.viewmodel.SelectValidateLinkListeners;
import com.cyrero.movetime.common.view.widget.DotImageView;

public class LinkAccountBinding extends ViewDataBinding {

    /**
     * No included sub-layouts, so mapBindings gets null for them.
     */
    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps layout view ids to bindings-array slots 8 to 19; slot 0 is the root and slots 1 to 7
     * are the views the layout marks for binding.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.register_toolbar, 8);
        sViewsWithIds.put(R.id.toolbar_title, 9);
        sViewsWithIds.put(R.id.register_step_container, 10);
        sViewsWithIds.put(R.id.register_scroll_view, 11);
        sViewsWithIds.put(R.id.register_fragment_container, 12);
        sViewsWithIds.put(R.id.link_layout, 13);
        sViewsWithIds.put(R.id.link_account_hint, 14);
        sViewsWithIds.put(R.id.link_account_email_container, 15);
        sViewsWithIds.put(R.id.link_account_email, 16);
        sViewsWithIds.put(R.id.link_account_phone_container, 17);
        sViewsWithIds.put(R.id.link_account_phone, 18);
        sViewsWithIds.put(R.id.register_button_container, 19);
    }

    public final TextView linkAccountEmail;
    public final LinearLayout linkAccountEmailContainer;
    public final ImageView linkBackBt;
    public final TextView linkAccountHint;
    public final TextView linkAccountPhone;
    public final LinearLayout linkAccountPhoneContainer;
    public final ImageView linkCloseBt;
    public final LinearLayout linkLayout;
    public final TextView linkSubmitTv;
    public final RelativeLayout registerButtonContainer;
    public final FrameLayout registerFragmentContainer;
    public final TextView linkBackTv;
    public final ScrollView registerScrollView;
    public final LinearLayout registerStepContainer;
    public final DotImageView registerStepOneDot;
    public final DotImageView registerStepTwoDot;
    public final DotImageView registerStepThreeDot;
    public final Toolbar registerToolbar;
    public final TextView toolbarTitle;
    // variables
    private SelectValidateLinkListeners mModel;

    // bit 0: model, bit 1: full rebind
    private long mDirtyFlags = -1;

    /**
     * Held privately so its binding marker can be cleared; the view passed in is tied to this
     * binding by setRootTag.
     */
    private final RelativeLayout mRoot;

    public LinkAccountBinding(DataBindingComponent bindingComponent, View root) {
        // One local observable slot, used for the model.
        super(bindingComponent, root, 1);
        // 20 slots: the root at 0, seven bound views at 1 to 7, and twelve id-only views at 8 to
        // 19.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.linkAccountEmail = (TextView) bindings[16];
        this.linkAccountEmailContainer = (LinearLayout) bindings[15];
        this.linkBackBt = (ImageView) bindings[4];
        // Clearing the tag removes the layout's binding marker; only the root and the views
        // executeBindings writes to get this.
        this.linkBackBt.setTag(null);
        this.linkAccountHint = (TextView) bindings[14];
        this.linkAccountPhone = (TextView) bindings[18];
        this.linkAccountPhoneContainer = (LinearLayout) bindings[17];
        this.linkCloseBt = (ImageView) bindings[5];
        this.linkCloseBt.setTag(null);
        this.linkLayout = (LinearLayout) bindings[13];
        this.mRoot = (RelativeLayout) bindings[0];
        this.mRoot.setTag(null);
        this.linkSubmitTv = (TextView) bindings[6];
        this.linkSubmitTv.setTag(null);
        this.registerButtonContainer = (RelativeLayout) bindings[19];
        this.registerFragmentContainer = (FrameLayout) bindings[12];
        this.linkBackTv = (TextView) bindings[7];
        this.linkBackTv.setTag(null);
        this.registerScrollView = (ScrollView) bindings[11];
        this.registerStepContainer = (LinearLayout) bindings[10];
        this.registerStepOneDot = (DotImageView) bindings[1];
        this.registerStepOneDot.setTag(null);
        this.registerStepTwoDot = (DotImageView) bindings[3];
        this.registerStepTwoDot.setTag(null);
        // Step three sits at slot 2 and step two at slot 3, so field order does not follow slot
        // order.
        this.registerStepThreeDot = (DotImageView) bindings[2];
        this.registerStepThreeDot.setTag(null);
        this.registerToolbar = (Toolbar) bindings[8];
        this.toolbarTitle = (TextView) bindings[9];
        setRootTag(root);
        // Replaces the initial -1 with bit 1 alone, so the first pass both wires listeners and
        // colours the dots.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwriting is enough because both masks in executeBindings, 0x3 and 0x2, include
            // bit 1.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts as pending, including bit 0 set by setLinkAccountModel before its
            // pass runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setLinkAccountModel(SelectValidateLinkListeners LinkAccountModel) {
        // Moves the slot-0 observer from the old model to the new one before the field is stored;
        // a null model leaves nothing observed and clears all four listeners on the next pass.
        updateRegistration(0, LinkAccountModel);
        this.mModel = LinkAccountModel;

        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }

        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered slot; any other id returns false and schedules nothing.
        switch (localFieldId) {
            case 0:
                return onChangeLinkAccountModel((SelectValidateLinkListeners) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLinkAccountModel(SelectValidateLinkListeners LinkAccountModel, int fieldId) {
    // Only field id 0 sets bit 0; returning true leads the base class to request a rebind.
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
        // Copying and zeroing under the lock means a change arriving during this pass sets a fresh
        // bit and gets its own pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SelectValidateLinkListeners linkAccountModel = mModel;
        android.view.View.OnClickListener linkBackClick = null;
        android.view.View.OnClickListener linkClose = null;
        android.view.View.OnClickListener linkSubmit = null;

        // Either bit refetches the three listeners; with a null model they stay null and the views
        // below lose any earlier listener.
        if ((dirtyFlags & 0x3L) != 0) {


                if (linkAccountModel != null) {
                    linkBackClick = linkAccountModel.getBackListener();
                    linkClose = linkAccountModel.getEmailValidateListener();
                    linkSubmit = linkAccountModel.getPhoneValidateListener();
                }
            }
        if ((dirtyFlags & 0x3L) != 0) {

            // linkBackClick goes to both the back icon and the back text, so both run the same
            // handler.
            this.linkBackBt.setOnClickListener(linkBackClick);
            this.linkCloseBt.setOnClickListener(linkClose);
            this.linkSubmitTv.setOnClickListener(linkSubmit);
            this.linkBackTv.setOnClickListener(linkBackClick);
        }
        // Example: after construction the mask is 0x2 and 0x2 & 0x2 passes, so the dots are
        // coloured; after setLinkAccountModel alone it is 0x1, the test fails and the dots keep
        // their colours.
        if ((dirtyFlags & 0x2L) != 0) {

            DotImageView.setDotColor(this.registerStepOneDot, getColorFromResource(registerStepOneDot, R.color.grey));
            DotImageView.setDotColor(this.registerStepTwoDot, getColorFromResource(registerStepTwoDot, R.color.grey));
            DotImageView.setDotColor(this.registerStepThreeDot, getColorFromResource(registerStepThreeDot, R.color.grey_700));
        }
    }
}

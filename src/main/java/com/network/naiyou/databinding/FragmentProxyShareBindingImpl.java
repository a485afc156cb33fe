/*
 * Binds the proxy-share fragment layout to a ProxyShareViewModel and a ProxyClick handler. The
 * constructor maps the inflated views into a bindings array, passes the id-only views to the base
 * class and marks everything dirty. Setting either variable, or a change in the view model's
 * status or address field, ORs a bit into mDirtyFlags and requests a rebind. executeBindings takes
 * and clears those bits under the lock, re-reads only the parts whose bits are set, and writes the
 * two strings into two text views. Clicks on the address row and the button return through
 * _internalCallbackOnClick, which dispatches by source id to the current handler.
 */
package com.network.naiyou.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.network.naiyou.R;

/**
 * Implementing Listener lets each callback OnClickListener created below forward its click here,
 * tagged with the source id it was built with.
 */
public class FragmentProxyShareBindingImpl extends FragmentProxyShareBinding implements com.network.naiyou.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have an id but no binding expression take slots 6 to 11 of the bindings
        // array. Slots 0 to 4 hold the root and the bound views, slot 5 the included toolbar.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.share_switch, 6);
        sViewsWithIds.put(R.id.port_edit, 7);
        sViewsWithIds.put(R.id.auth_switch, 8);
        sViewsWithIds.put(R.id.auth_fields, 9);
        sViewsWithIds.put(R.id.user_edit, 10);
        sViewsWithIds.put(R.id.pass_edit, 11);
    }
    // views
    @Nullable
    private final com.network.naiyou.databinding.IncludeToolbarBinding mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView01;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.Button mboundView4;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback20;
    @Nullable
    private final android.view.View.OnClickListener mCallback19;

    public FragmentProxyShareBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and fills a 12-slot array, placing id-only views by
        // sViewsWithIds; the count must exceed the highest slot, 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentProxyShareBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is how many observable fields this binding can register, matching local field ids
        // 0 (status) and 1 (address) in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.appcompat.widget.SwitchCompat) bindings[8]
            , (android.widget.EditText) bindings[11]
            , (android.widget.EditText) bindings[7]
            , (androidx.appcompat.widget.SwitchCompat) bindings[6]
            , (android.widget.EditText) bindings[10]
            );
        this.addressRow.setTag(null);
        // The toolbar slot holds the included layout's root, which is wrapped in its own binding;
        // if that view is absent the field stays null.
        this.mboundView0 = bindings[5] != null ? com.network.naiyou.databinding.IncludeToolbarBinding.bind((android.view.View) bindings[5]) : null;
        this.mboundView01 = (android.widget.LinearLayout) bindings[0];
        this.mboundView01.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // listeners
        mCallback20 = new com.network.naiyou.generated.callback.OnClickListener(this, 2);
        mCallback19 = new com.network.naiyou.generated.callback.OnClickListener(this, 1);
        // Leaves the binding dirty so that the first executeBindings attaches the listeners and
        // fills both texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x10 alone is enough because every mask in executeBindings (0x1b,
                // 0x19, 0x1a, 0x10) contains it, so the next pass redoes all reads, texts and
                // listeners.
                mDirtyFlags = 0x10L;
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the click handler and id 2 the view model; any other id returns false so the
        // caller knows this layout has no such variable.
        if (1 == variableId) {
            setClick((com.network.naiyou.ui.fragment.home.ProxyShareFragment.ProxyClick) variable);
        }
        else if (2 == variableId) {
            setViewmodel((com.network.naiyou.viewmodel.state.ProxyShareViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClick(@Nullable com.network.naiyou.ui.fragment.home.ProxyShareFragment.ProxyClick Click) {
        this.mClick = Click;
        synchronized(this) {
            // No mask in executeBindings contains 0x4, so a new handler changes no view; the click
            // callbacks read mClick at click time instead.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setViewmodel(@Nullable com.network.naiyou.viewmodel.state.ProxyShareViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // 0x8 lies inside both 0x19 and 0x1a, so a new view model makes the next pass re-read
            // and re-register both status and address.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 for status, 1 for address;
        // unknown slots report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelStatus((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 1 :
                return onChangeViewmodelAddress((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelStatus(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelStatus, int fieldId) {
        // Only fieldId 0 counts as a change; it sets bit 0x1 and returns true so the base class
        // schedules a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAddress(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelAddress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshotting and clearing in one locked step means a change arriving during this pass
        // sets fresh bits for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewmodelStatusGet = null;
        com.network.naiyou.ui.fragment.home.ProxyShareFragment.ProxyClick click = mClick;
        com.network.naiyou.viewmodel.state.ProxyShareViewModel viewmodel = mViewmodel;
        java.lang.String viewmodelAddressGet = null;
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelStatus = null;
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelAddress = null;

        // 0x1b is 0x1, 0x2, 0x8 and 0x10 together, so any change except a click-handler-only
        // change (0x4) needs a field read.
        if ((dirtyFlags & 0x1bL) != 0) {

            // 0x19 covers a status change, a new view model or a full invalidate; for example
            // dirtyFlags 0x2 skips this block.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.status
                        viewmodelStatus = viewmodel.getStatus();
                    }
                    // Runs even when viewmodelStatus is null, so swapping in a null view model
                    // drops the listener on the old field; slot 0 routes later changes to
                    // onChangeViewmodelStatus.
                    updateRegistration(0, viewmodelStatus);


                    if (viewmodelStatus != null) {
                        // read viewmodel.status.get()
                        viewmodelStatusGet = viewmodelStatus.get();
                    }
            }
            // 0x1a covers an address change, a new view model or a full invalidate.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.address
                        viewmodelAddress = viewmodel.getAddress();
                    }
                    // Slot 1 routes changes of this field to onChangeViewmodelAddress; a null
                    // value releases the previous registration.
                    updateRegistration(1, viewmodelAddress);


                    if (viewmodelAddress != null) {
                        // read viewmodel.address.get()
                        viewmodelAddressGet = viewmodelAddress.get();
                    }
            }
        }
        // Only a full invalidate sets the listeners, so they are attached once by the
        // constructor's invalidateAll and again after any later invalidateAll.
        if ((dirtyFlags & 0x10L) != 0) {

            this.addressRow.setOnClickListener(mCallback19);
            this.mboundView4.setOnClickListener(mCallback20);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewmodelAddressGet);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewmodelStatusGet);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // click != null
        boolean clickJavaLangObjectNull = false;
        // click
        com.network.naiyou.ui.fragment.home.ProxyShareFragment.ProxyClick click = mClick;



        // A null handler turns the click into a no-op; source 2 saves, source 1 copies the
        // address.
        switch(sourceId) {
            case 2: {
                // click != null
                clickJavaLangObjectNull = (click) != (null);
                if (clickJavaLangObjectNull) {



                    click.save();
                }
                break;
            }
            case 1: {
                // click != null
                clickJavaLangObjectNull = (click) != (null);
                if (clickJavaLangObjectNull) {



                    click.copyAddress();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.status
        flag 1 (0x2L): viewmodel.address
        flag 2 (0x4L): click
        flag 3 (0x8L): viewmodel
        flag 4 (0x10L): null
    flag mapping end*/
}

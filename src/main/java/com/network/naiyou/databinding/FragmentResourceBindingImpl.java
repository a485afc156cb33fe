/*
 * Keeps four status texts and an update button in step with a ResourceViewModel and a click
 * handler, in one direction only. Changes to the viewmodel's four observable string fields, to
 * either variable, or a full invalidation set bits in a dirty mask and request a rebind.
 * executeBindings takes and clears the mask, then re-reads, re-registers and rewrites only the
 * affected texts. The button's click goes through a callback object to _internalCallbackOnClick,
 * which calls update on the current handler, and an included toolbar is bound beside the views but
 * gets no values here.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.viewmodel.state.ResourceViewModel;

public class FragmentResourceBindingImpl extends FragmentResourceBinding implements com.network.naiyou.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The toolbar include has an id but no bound expression, so it is placed by id into slot 6
        // of the 7 slots mapBindings fills.
        sViewsWithIds.put(com.network.naiyou.R.id.toolbar, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Null when slot 6 is empty, that is, when no view carries the toolbar id.
     */
    @Nullable
    private final com.network.naiyou.databinding.IncludeToolbarBinding mboundView01;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // dirty flags
    private long mDirtyFlags = -1L;

    /**
     * mapBindings fills 7 slots: the LinearLayout root at 0, the four text views at 1 to 4, the
     * button at 5 and the toolbar at 6.
     */
    public FragmentResourceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentResourceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of observed local fields, ids 0 to 3, that onFieldChange dispatches on.
        super(bindingComponent, root, 4
            , (android.widget.Button) bindings[5]
            );
        // Each captured view's tag is cleared as the view is stored.
        this.btnUpdate.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // the toolbar is bound from its plain view, when present
        this.mboundView01 = (bindings[6] != null) ? com.network.naiyou.databinding.IncludeToolbarBinding.bind((View) bindings[6]) : null;
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.network.naiyou.generated.callback.OnClickListener(this, 1);
        // The constructor ends by requesting a full rebind, which attaches the click listener and
        // fills all four texts.
        invalidateAll();
    }

    /**
     * Bits: 0x1 status, 0x2 geositeInfo, 0x4 lastUpdate, 0x8 geoipInfo, 0x10 click, 0x20
     * viewmodel, 0x40 everything. Every mask tested in executeBindings includes 0x40, so this
     * single bit re-reads all of them.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending; the lock guards against concurrent setters and observer
        // callbacks.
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
        // Ids 1 and 2 are the click and viewmodel variable ids; any other id returns false.
        if (1 == variableId) {
            setClick((com.network.naiyou.ui.fragment.me.ResourceManagerFragment.ProxyClick) variable);
        }
        else if (2 == variableId) {
            setViewmodel((com.network.naiyou.viewmodel.state.ResourceViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClick(@Nullable com.network.naiyou.ui.fragment.me.ResourceManagerFragment.ProxyClick Click) {
        // Bit 0x10 is outside every read mask because no text depends on the handler; the new
        // handler is used at the next click.
        this.mClick = Click;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewmodel(@Nullable com.network.naiyou.viewmodel.state.ResourceViewModel Viewmodel) {
        // Bit 0x20 is in all four field masks, so a new or null viewmodel refreshes every text;
        // with null each field is unregistered and its text view cleared.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids 0 status, 1 geositeInfo, 2 lastUpdate and 3 geoipInfo must match the
        // updateRegistration calls in executeBindings; an unknown id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelStatus((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 1 :
                return onChangeViewmodelGeositeInfo((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 2 :
                return onChangeViewmodelLastUpdate((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 3 :
                return onChangeViewmodelGeoipInfo((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelStatus(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelStatus, int fieldId) {
        // Only fieldId 0, the whole-value change, sets bit 0x1 and returns true so a rebind
        // follows; other property ids are ignored.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelGeositeInfo(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelGeositeInfo, int fieldId) {
        // Same rule for geositeInfo, bit 0x2.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelLastUpdate(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelLastUpdate, int fieldId) {
        // Same rule for lastUpdate, bit 0x4.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelGeoipInfo(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelGeoipInfo, int fieldId) {
        // Same rule for geoipInfo, bit 0x8.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the mask under the lock keeps changes that arrive mid-pass for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // click
        com.network.naiyou.ui.fragment.me.ResourceManagerFragment.ProxyClick Click = mClick;
        // viewmodel.geositeInfo
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelGeositeInfo = null;
        // viewmodel.status.get()
        java.lang.String viewmodelStatusGet = null;
        // viewmodel.status
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelStatus = null;
        // viewmodel.lastUpdate.get()
        java.lang.String viewmodelLastUpdateGet = null;
        // viewmodel
        ResourceViewModel viewmodel = mViewmodel;
        // viewmodel.geoipInfo
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelGeoipInfo = null;
        // viewmodel.geositeInfo.get()
        java.lang.String viewmodelGeositeInfoGet = null;
        // viewmodel.geoipInfo.get()
        java.lang.String viewmodelGeoipInfoGet = null;
        // viewmodel.lastUpdate
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelLastUpdate = null;

        // 0x6f is every bit except click's 0x10.
        if ((dirtyFlags & 0x6fL) != 0) {


            // Example: after only lastUpdate changes the snapshot is 0x4. 0x4 & 0x61, 0x62 and
            // 0x68 are zero while 0x4 & 0x64 is 0x4, so only lastUpdate is re-read and only
            // mboundView3 is rewritten.
            if ((dirtyFlags & 0x61L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.status
                        viewmodelStatus = viewmodel.getStatus();
                    }

                    // Registration runs even when the field is null, which drops any observer left
                    // on a previous field object.
                    updateRegistration(0, viewmodelStatus);


                    if (viewmodelStatus != null) {
                        // read viewmodel.status.get()
                        viewmodelStatusGet = viewmodelStatus.get();
                    }
            }
            if ((dirtyFlags & 0x62L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.geositeInfo
                        viewmodelGeositeInfo = viewmodel.getGeositeInfo();
                    }

                    updateRegistration(1, viewmodelGeositeInfo);


                    if (viewmodelGeositeInfo != null) {
                        // read viewmodel.geositeInfo.get()
                        viewmodelGeositeInfoGet = viewmodelGeositeInfo.get();
                    }
            }
            if ((dirtyFlags & 0x64L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.lastUpdate
                        viewmodelLastUpdate = viewmodel.getLastUpdate();
                    }

                    updateRegistration(2, viewmodelLastUpdate);


                    if (viewmodelLastUpdate != null) {
                        // read viewmodel.lastUpdate.get()
                        viewmodelLastUpdateGet = viewmodelLastUpdate.get();
                    }
            }
            if ((dirtyFlags & 0x68L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.geoipInfo
                        viewmodelGeoipInfo = viewmodel.getGeoipInfo();
                    }

                    updateRegistration(3, viewmodelGeoipInfo);


                    if (viewmodelGeoipInfo != null) {
                        // read viewmodel.geoipInfo.get()
                        viewmodelGeoipInfoGet = viewmodelGeoipInfo.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x40L) != 0) {

            // Attached only on a full invalidation; the callback reads the handler at click time,
            // so setClick needs no reattachment.
            this.btnUpdate.setOnClickListener(mCallback1);
        }
        // The fields do not map to text views in slot order: geositeInfo goes to slot 1, geoipInfo
        // to 2, lastUpdate to 3 and status to 4.
        if ((dirtyFlags & 0x62L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewmodelGeositeInfoGet);
        }
        if ((dirtyFlags & 0x68L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewmodelGeoipInfoGet);
        }
        if ((dirtyFlags & 0x64L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewmodelLastUpdateGet);
        }
        if ((dirtyFlags & 0x61L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, viewmodelStatusGet);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // click != null
        boolean ClickJavaLangObjectNull = false;
        // click
        com.network.naiyou.ui.fragment.me.ResourceManagerFragment.ProxyClick Click = mClick;



        // With no handler set the click is ignored; sourceId is not checked because this binding
        // creates one callback, id 1.
        ClickJavaLangObjectNull = (Click) != (null);
        if (ClickJavaLangObjectNull) {




            Click.update();
        }
    }
}

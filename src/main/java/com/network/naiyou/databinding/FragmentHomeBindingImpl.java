/*
 * Keeps the home screen's six status and traffic texts in step with the view model and routes the
 * switch and node clicks to the handler. Three things set a bit in mDirtyFlags and request a
 * rebind: setting click, setting viewmodel, or a change in one of the six registered fields.
 * executeBindings later takes and clears all bits under the lock and does only the work those bits
 * call for. Listeners are built once in the constructor and attached on the full-rebind pass that
 * invalidateAll starts.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.home.HomeFragment;
import com.network.naiyou.viewmodel.state.HomeViewModel;

/**
 * Binds the home layout: six text views follow the view model's observable fields
 * (connect_status, upload_speed, download_speed, total_upload, total_download, app_version, local
 * fields 0 to 5), the switch and the node row forward clicks to the click handler. Dirty bits:
 * 0x1 to 0x20 the six fields, 0x40 click, 0x80 viewmodel, 0x100 full rebind.
 */
public class FragmentHomeBindingImpl extends FragmentHomeBinding implements com.network.naiyou.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, slots 1 to 4 the traffic views tagged binding_1 to binding_4.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.home_main, 5);
        sViewsWithIds.put(R.id.status_text, 6);
        sViewsWithIds.put(R.id.btnswit, 7);
        sViewsWithIds.put(R.id.btn_node, 8);
        sViewsWithIds.put(R.id.node_title, 9);
        sViewsWithIds.put(R.id.probe_status, 10);
        sViewsWithIds.put(R.id.traffic_info_container, 11);
        sViewsWithIds.put(R.id.version_info, 12);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    // variables
    @NonNull
    private final android.view.View.OnClickListener mCallbackSwitch;
    @NonNull
    private final android.view.View.OnClickListener mCallbackNode;
    // dirty flags
    private long mDirtyFlags = -1L;

    public FragmentHomeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 slots so that index 12, the highest in the id map, fits.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 6 local fields, ids 0 to 5, one per observed view model field. The views go to
        // the parent in its parameter order, not slot order.
        super(bindingComponent, root, 6
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[12]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that mapBindings used to find each bound view, and clears the root's tag
        // before setRootTag stores this binding there.
        this.mboundView0.setTag(null);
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
        mCallbackSwitch = new com.network.naiyou.generated.callback.OnClickListener(this, 1);
        mCallbackNode = new com.network.naiyou.generated.callback.OnClickListener(this, 2);
        // Setting only 0x100 is enough, because executeBindings treats that bit as covering both
        // the fields and the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x100L;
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
        // An unknown id returns false, so the caller learns the layout has no such variable.
        if (com.network.naiyou.BR.click == variableId) {
            setClick((HomeFragment.ProxyClick) variable);
        }
        else if (com.network.naiyou.BR.viewmodel == variableId) {
            setViewmodel((HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClick(@Nullable HomeFragment.ProxyClick Click) {
        this.mClick = Click;
        synchronized(this) {
            // executeBindings tests 0x40 in neither mask, so no view is redrawn; the handler is
            // read only when a click arrives.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(com.network.naiyou.BR.click);
        super.requestRebind();
    }

    public void setViewmodel(@Nullable HomeViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // 0x80 falls inside the 0x1bf mask, so the next pass registers the new model's six
            // fields and redraws all six texts.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(com.network.naiyou.BR.viewmodel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only whole-field notifications (BR._all) for ids 0 to 5 count. For example, id 3
        // (total_upload) sets 1 << 3 = 0x8.
        if (localFieldId < 0 || localFieldId > 5 || fieldId != com.network.naiyou.BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // Takes and clears the bits under the lock, so a change that arrives during this pass sets
        // a bit for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        HomeViewModel viewmodel = mViewmodel;
        // A new view model (or a full rebind) registers its six fields again; a field change
        // rebinds every text, which is as cheap as telling them apart.
        if ((dirtyFlags & 0x1bfL) != 0) {
            // 0x1bf is every bit except 0x40, so a click change alone skips this block. A null
            // view model yields six nulls, which drops each old registration and empties each
            // text.
            me.hgj.jetpackmvvm.callback.databind.StringObservableField[] fields = viewmodel == null
                ? new me.hgj.jetpackmvvm.callback.databind.StringObservableField[6]
                : new me.hgj.jetpackmvvm.callback.databind.StringObservableField[] {
                    viewmodel.getConnect_status(), viewmodel.getUpload_speed(),
                    viewmodel.getDownload_speed(), viewmodel.getTotal_upload(),
                    viewmodel.getTotal_download(), viewmodel.getApp_version()};
            android.widget.TextView[] views = {statusText, mboundView1, mboundView2, mboundView3,
                mboundView4, versionInfo};
            // Index i is both the local field id and the view's position in the array: 0 is
            // connect_status to statusText, 1 to 4 are the traffic texts, and 5 is app_version to
            // versionInfo.
            for (int i = 0; i < 6; i++) {
                updateRegistration(i, fields[i]);
                TextViewBindingAdapter.setText(views[i], fields[i] == null ? null : fields[i].get());
            }
        }
        // Listeners are attached only on a full rebind; later passes leave them in place.
        if ((dirtyFlags & 0x100L) != 0) {
            this.btnswit.setOnClickListener(mCallbackSwitch);
            this.btnNode.setOnClickListener(mCallbackNode);
        }
    }

    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        HomeFragment.ProxyClick click = mClick;
        // A click before a handler is set does nothing.
        if (click == null) {
            return;
        }
        // Only ids 1 and 2 are created, so any id other than 1 means the node row.
        if (sourceId == 1) {
            click.switchVpn();
        } else {
            click.switchNode();
        }
    }
}

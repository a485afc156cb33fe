/*
 * Concrete binding for fragment_velo_settings that resolves three view slots in one pass of
 * mapBindings and wraps the optional included toolbar in its own binding. It tracks pending work
 * in a single dirty-flag word. The layout declares no variables or observable fields, so a rebind
 * only clears the flag: invalidateAll sets bit 0 and requests a rebind, hasPendingBindings reports
 * the flag while it is set, and executeBindings resets it to zero.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;

public class FragmentVeloSettingsBindingImpl extends FragmentVeloSettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The included toolbar is looked up by its id into slot 1 and container into slot 2,
        // while slot 0 (the root) is found by its layout tag.
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.container, 2);
    }
    // views
    @Nullable
    private final IncludeToolbarBinding mboundView0;
    @NonNull
    private final LinearLayout mboundView01;

    public FragmentVeloSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root once and returns an array of 3, indexed by the slots given in
        // sViewsWithIds and the root tag.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentVeloSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[2]
            );
        // the included toolbar is optional in the layout
        Object toolbarView = bindings[1];
        this.mboundView0 = toolbarView != null ? IncludeToolbarBinding.bind((View) toolbarView) : null;
        this.mboundView01 = (LinearLayout) bindings[0];
        // Clears the layout tag that was used to locate slot 0, now that the root has been
        // resolved.
        this.mboundView01.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // The layout defines no variables, so any id is accepted and nothing is stored.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Bit 0 is the only flag and no expression depends on it, so clearing it is all a
            // rebind does.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}

/*
 * Fills the per-app proxy binding from the inflated view tree. The layout binds no variables or
 * observed fields, so the dirty flags only ever hold one bit. The constructor maps ten slots,
 * hands nine views to the base class, binds the included toolbar and queues one rebind, and that
 * rebind only clears the flag.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.network.naiyou.R;

public class FragmentPerappBindingImpl extends FragmentPerappBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    @NonNull
    private final LinearLayout layoutRoot;
    private final IncludeToolbarBinding toolbar;

    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Views in slots 1 to 9 are found by their ids; only slot 0, the root row, is found by its
        // tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.header_view, 2);
        sViewsWithIds.put(R.id.container_per_app_proxy, 3);
        sViewsWithIds.put(R.id.switch_per_app_proxy, 4);
        sViewsWithIds.put(R.id.container_bypass_apps, 5);
        sViewsWithIds.put(R.id.tv_bypass_apps, 6);
        sViewsWithIds.put(R.id.switch_bypass_apps, 7);
        sViewsWithIds.put(R.id.pb_waiting, 8);
        sViewsWithIds.put(R.id.recycler_view, 9);
    }


    public FragmentPerappBindingImpl(@Nullable final androidx.databinding.DataBindingComponent bindingComponent,
            final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private FragmentPerappBindingImpl(final androidx.databinding.DataBindingComponent bindingComponent,
            final View root, final Object[] bindings) {
        // Local field count is 0 because nothing is observed. The views are passed in the base
        // constructor's parameter order, not in slot order, so slot 5 comes first.
        super(bindingComponent, root, 0, (android.widget.LinearLayout) bindings[5],
                (android.widget.LinearLayout) bindings[3],
                (android.widget.LinearLayout) bindings[2], (android.widget.ProgressBar) bindings[8],
                (androidx.recyclerview.widget.RecyclerView) bindings[9],
                (androidx.appcompat.widget.SwitchCompat) bindings[7],
                (androidx.appcompat.widget.SwitchCompat) bindings[4],
                (androidx.appcompat.widget.AppCompatTextView) bindings[6]);
        // The toolbar slot may be empty, in which case toolbar stays null.
        this.toolbar = bindings[1] != null ? IncludeToolbarBinding.bind((View) bindings[1]) : null;
        this.layoutRoot = (android.widget.LinearLayout) bindings[0];
        this.layoutRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag, and hasPendingBindings reports true until executeBindings
            // clears it.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        return variableSet;
    }


    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        return false;
    }





    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is written to the views; the pass only clears the pending flag.
            mDirtyFlags = 0;
        }
    }
}

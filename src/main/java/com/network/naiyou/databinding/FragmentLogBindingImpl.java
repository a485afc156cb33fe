/*
 * Fills FragmentLogBinding's view fields from the slots that mapBindings finds in the log layout,
 * and keeps the dirty-flag bookkeeping the binding runtime expects. invalidateAll sets one bit and
 * requests a rebind, and executeBindings clears it. hasPendingBindings reports whether a bit is
 * still set.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.network.naiyou.R;

/**
 * Holds views only. With no variables and no observed fields, every binding pass just clears the
 * dirty flag.
 */
public class FragmentLogBindingImpl extends FragmentLogBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    @NonNull
    private final LinearLayout layoutRoot;

    /**
     * -1 counts as pending until the constructor's invalidateAll sets the single bit 1.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Maps each view id to the slot where mapBindings stores it. Slot 0, the root, is found by
        // its tag instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.et_filter, 2);
        sViewsWithIds.put(R.id.sp_level, 3);
        sViewsWithIds.put(R.id.btn_pause, 4);
        sViewsWithIds.put(R.id.btn_clear, 5);
        sViewsWithIds.put(R.id.btn_copy, 6);
        sViewsWithIds.put(R.id.btn_share, 7);
        sViewsWithIds.put(R.id.rv_log, 8);
    }

    public FragmentLogBindingImpl(@Nullable final androidx.databinding.DataBindingComponent bindingComponent,
            final View root) {
        // 9 slots: slot 0 is the root, slot 1 the toolbar include (untagged, so it stays empty),
        // and slots 2-8 the id-mapped views listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private FragmentLogBindingImpl(final androidx.databinding.DataBindingComponent bindingComponent,
            final View root, final Object[] bindings) {
        // Slots are handed over in the parent's parameter order: 5 clear, 6 copy, 4 pause, 7
        // share, 2 filter, 8 list, 3 spinner.
        super(bindingComponent, root, 0, (android.widget.Button) bindings[5],
                (android.widget.Button) bindings[6], (android.widget.Button) bindings[4],
                (android.widget.Button) bindings[7], (android.widget.EditText) bindings[2],
                (androidx.recyclerview.widget.RecyclerView) bindings[8],
                (android.widget.Spinner) bindings[3]);
        this.layoutRoot = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag before setRootTag stores this binding on the root.
        this.layoutRoot.setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with 1 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        // No fields are ever registered, so a change is never handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing under the lock makes hasPendingBindings return false until the next
            // invalidateAll.
            mDirtyFlags = 0;
        }
    }
}

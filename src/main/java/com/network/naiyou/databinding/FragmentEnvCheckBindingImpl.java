/*
 * Concrete binding for fragment_env_check. mapBindings walks the inflated tree once into a slot
 * array, and the typed views in it are handed to FragmentEnvCheckBinding. Only a one-bit dirty
 * state is kept beyond that. No variables or observable fields are bound, so a rebind does nothing
 * except clear that state. The constructor ends with invalidateAll, which sets the root bit and
 * requests a rebind; executeBindings later resets the flags to zero.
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

public class FragmentEnvCheckBindingImpl extends FragmentEnvCheckBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @Nullable
  private final IncludeToolbarBinding mboundView0;

  @NonNull
  private final LinearLayout mboundView01;

  /**
   * Starts at -1 so that every bit reads dirty until the constructor's invalidateAll narrows the
   * flags to the root bit.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Maps view ids to slots in the array that mapBindings fills; slot 0 is read as the root
    // LinearLayout, and slots 1 (the included toolbar) to 6 as the ids listed here.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.scroll, 2);
    sViewsWithIds.put(R.id.env_summary, 3);
    sViewsWithIds.put(R.id.env_copy, 4);
    sViewsWithIds.put(R.id.env_run, 5);
    sViewsWithIds.put(R.id.env_list, 6);
  }

  public FragmentEnvCheckBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 7 is the slot count, covering indices 0 to 6; 6 is the highest index stored, for env_list.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }

  private FragmentEnvCheckBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The casts reorder slots into the superclass parameter order, e.g. slot 5 (env_run) becomes
    // envRun and slot 3 (env_summary) becomes envSummary.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[4]
        , (android.widget.LinearLayout) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[3]
        , (android.widget.ScrollView) bindings[2]
        );
    Object toolbar = bindings[1];
    // The toolbar slot is optional: when it is empty the field stays null instead of being bound.
    this.mboundView0 = toolbar != null ? IncludeToolbarBinding.bind((View) toolbar) : null;
    this.mboundView01 = (android.widget.LinearLayout) bindings[0];
    // Clears the root's plain tag once mapping is done; setRootTag then ties the root view to this
    // binding.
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
        // Any non-zero value counts as pending, including the initial -1.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // Only clears the flags; with nothing bound, no view is updated here.
        mDirtyFlags = 0;
    }
  }

  /* flag mapping
      flag 0 (0x1L): root
      flag mapping end*/
}

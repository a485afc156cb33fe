/*
 * Concrete binding for fragment_node_diag, built the same way as the other fragment bindings.
 * mapBindings fills a nine-slot array from the view tree, the typed slots go to
 * FragmentNodeDiagBinding, and an optional toolbar include is bound separately. No data variables
 * or observed fields exist. The dirty flags therefore only record that a first pass is due:
 * invalidateAll sets bit 0 and requests a rebind, and executeBindings clears the flags without
 * touching any view.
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

public class FragmentNodeDiagBindingImpl extends FragmentNodeDiagBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @Nullable
  private final IncludeToolbarBinding mboundView0;

  @NonNull
  private final LinearLayout mboundView01;

  /**
   * Initial -1 marks every bit dirty until the constructor's invalidateAll sets the flags to the
   * root bit alone.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Ids map to slots 1 through 8; slot 0 is taken by the root, found by its layout tag, and
    // slot 1 by the included toolbar.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.diag_node, 2);
    sViewsWithIds.put(R.id.diag_node_detail, 3);
    sViewsWithIds.put(R.id.diag_all, 4);
    sViewsWithIds.put(R.id.diag_list, 5);
    sViewsWithIds.put(R.id.diag_log_copy, 6);
    sViewsWithIds.put(R.id.diag_log_clear, 7);
    sViewsWithIds.put(R.id.diag_log, 8);
  }

  public FragmentNodeDiagBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 9 slots cover indices 0 to 8; 8 is the highest index stored, for diag_log.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private FragmentNodeDiagBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot order differs from parameter order, e.g. slot 8 (diag_log) becomes diagLog and slot 4
    // (diag_all) becomes diagAll.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[4]
        , (android.widget.LinearLayout) bindings[5]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[3]
        );
    Object toolbar = bindings[1];
    // A missing toolbar leaves the field null rather than failing construction.
    this.mboundView0 = toolbar != null ? IncludeToolbarBinding.bind((View) toolbar) : null;
    this.mboundView01 = (android.widget.LinearLayout) bindings[0];
    // The root's plain tag is cleared after mapping; setRootTag then links the root view to this
    // binding.
    this.mboundView01.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0 is the only flag defined, as the mapping note at the end of the class records.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // True from construction until executeBindings runs, because the flags start at -1 and are
        // then set to 1.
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
        // Clearing the flags is the whole rebind, since no expressions exist to evaluate.
        mDirtyFlags = 0;
    }
  }

  /* flag mapping
      flag 0 (0x1L): root
      flag mapping end*/
}

/*
 * Declares the view holder for the fragment_custom_policy layout: fifteen public final references
 * to its text buttons, text inputs, checkbox, node list, speedOptions row and typeChips container,
 * assigned once through the protected constructor. Every static inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with that layout id. The result is cast
 * to this abstract type, so callers never name a concrete subclass. The overloads without a
 * component argument supply DataBindingUtil.getDefaultComponent(), and the deprecated overloads
 * let the caller pass one.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.network.naiyou.R;
import com.network.naiyou.ui.widget.FlowLayout;

public abstract class FragmentCustomPolicyBinding extends ViewDataBinding {
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnClear;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final CheckBox checkJoinDefault;

  @NonNull
  public final EditText editInterval;

  @NonNull
  public final EditText editName;

  @NonNull
  public final EditText editSearch;

  @NonNull
  public final EditText editTolerance;

  @NonNull
  public final RecyclerView nodeRecycler;

  @NonNull
  public final TextView selectedCount;

  @NonNull
  public final LinearLayout speedOptions;

  @NonNull
  public final TextView title;

  @NonNull
  public final FlowLayout typeChips;

  /**
   * _bindingComponent, _root and _localFieldCount go straight to ViewDataBinding, and the other
   * fifteen views are stored as given. The subclass in this package passes 0 for the field count.
   */
  protected FragmentCustomPolicyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull TextView btnBack, @NonNull TextView btnClear, @NonNull TextView btnDelete,
      @NonNull TextView btnSave, @NonNull TextView btnSelectAll,
      @NonNull CheckBox checkJoinDefault, @NonNull EditText editInterval,
      @NonNull EditText editName, @NonNull EditText editSearch, @NonNull EditText editTolerance,
      @NonNull RecyclerView nodeRecycler, @NonNull TextView selectedCount,
      @NonNull LinearLayout speedOptions, @NonNull TextView title, @NonNull FlowLayout typeChips) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnDelete = btnDelete;
    this.btnSave = btnSave;
    this.btnSelectAll = btnSelectAll;
    this.checkJoinDefault = checkJoinDefault;
    this.editInterval = editInterval;
    this.editName = editName;
    this.editSearch = editSearch;
    this.editTolerance = editTolerance;
    this.nodeRecycler = nodeRecycler;
    this.selectedCount = selectedCount;
    this.speedOptions = speedOptions;
    this.title = title;
    this.typeChips = typeChips;
  }

  @NonNull
  public static FragmentCustomPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form, with the default component in place of an explicit one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentCustomPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated tree is added to root, but the binding still wraps
    // the layout's own top view rather than root.
    return ViewDataBinding.<FragmentCustomPolicyBinding>inflateInternal(inflater, R.layout.fragment_custom_policy, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCustomPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentCustomPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false leaves the inflated views detached; the caller adds getRoot() to a
    // container itself.
    return ViewDataBinding.<FragmentCustomPolicyBinding>inflateInternal(inflater, R.layout.fragment_custom_policy, null, false, component);
  }

  public static FragmentCustomPolicyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCustomPolicyBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns the base type, so the cast narrows it to this layout's binding.
    return (FragmentCustomPolicyBinding)bind(component, view, R.layout.fragment_custom_policy);
  }
}

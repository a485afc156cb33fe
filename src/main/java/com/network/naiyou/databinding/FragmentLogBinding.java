/*
 * Gives typed access to the log screen's filter field, level spinner, pause, clear, copy and share
 * buttons and log list, and creates the binding from R.layout.fragment_log. Inflation and binding
 * both go through ViewDataBinding with that layout id. The overloads without a component fill in
 * DataBindingUtil's default component.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.network.naiyou.R;

/**
 * Base binding for fragment_log. It exposes the filter field, the level spinner, the four action
 * buttons and the log list, and declares no bindable variables.
 */
public abstract class FragmentLogBinding extends ViewDataBinding {
  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnPause;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final EditText etFilter;

  @NonNull
  public final RecyclerView rvLog;

  @NonNull
  public final Spinner spLevel;

  /**
   * _localFieldCount is the number of observed fields; FragmentLogBindingImpl passes 0.
   */
  protected FragmentLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnClear, Button btnCopy, Button btnPause, Button btnShare, EditText etFilter,
      RecyclerView rvLog, Spinner spLevel) {
    // The views are kept in the order passed. These parameters are listed alphabetically rather
    // than in layout order, so the subclass must map its slots to them one by one.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.btnPause = btnPause;
    this.btnShare = btnShare;
    this.etFilter = etFilter;
    this.rvLog = rvLog;
    this.spLevel = spLevel;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Attaches to root only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout and wraps its root in the binding for that layout id. component is
    // passed on unchanged.
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the four-argument inflate with a null root and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the layout is inflated detached and is never attached here.
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, null, false, component);
  }

  public static FragmentLogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLogBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of a fragment_log layout, because the result is cast to this type.
    return (FragmentLogBinding)bind(component, view, R.layout.fragment_log);
  }
}

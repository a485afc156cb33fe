/*
 * Holds typed references to the views of the fragment_node_diag layout: a node line with its
 * detail text, a run-all action, a list container for test rows, and a log text with copy and
 * clear actions. All of these are final and assigned in the constructor. Callers get an instance
 * through inflate, which creates the layout, or through bind, which wraps a root that already
 * exists. Both helpers delegate to ViewDataBinding with R.layout.fragment_node_diag, which yields
 * a subclass such as FragmentNodeDiagBindingImpl, and cast the result back to this type.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;

public abstract class FragmentNodeDiagBinding extends ViewDataBinding {
  @NonNull
  public final TextView diagAll;

  @NonNull
  public final LinearLayout diagList;

  @NonNull
  public final TextView diagLog;

  @NonNull
  public final TextView diagLogClear;

  @NonNull
  public final TextView diagLogCopy;

  @NonNull
  public final TextView diagNode;

  @NonNull
  public final TextView diagNodeDetail;

  /**
   * The superclass receives the component, root and observed-field count; the seven views are only
   * stored here, in the order the subclass supplies them.
   */
  protected FragmentNodeDiagBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView diagAll, LinearLayout diagList, TextView diagLog, TextView diagLogClear,
      TextView diagLogCopy, TextView diagNode, TextView diagNodeDetail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.diagAll = diagAll;
    this.diagList = diagList;
    this.diagLog = diagLog;
    this.diagLogClear = diagLogClear;
    this.diagLogCopy = diagLogCopy;
    this.diagNode = diagNode;
    this.diagNodeDetail = diagNodeDetail;
  }

  @NonNull
  public static FragmentNodeDiagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplies DataBindingUtil's default component, so everyday callers need only the inflater,
    // parent and attach flag.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentNodeDiagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // The layout id passed here decides which binding class comes back, so the cast to
    // FragmentNodeDiagBinding holds.
    return ViewDataBinding.<FragmentNodeDiagBinding>inflateInternal(inflater, R.layout.fragment_node_diag, parent, attachToParent, component);
  }

  @NonNull
  public static FragmentNodeDiagBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved against any container; the caller
    // places the root later.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentNodeDiagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false together keep the inflated root detached.
    return ViewDataBinding.<FragmentNodeDiagBinding>inflateInternal(inflater, R.layout.fragment_node_diag, null, false, component);
  }

  @NonNull
  public static FragmentNodeDiagBinding bind(@NonNull View view) {
    // Binds a root that already exists; it must come from fragment_node_diag, because that id
    // selects the binding class.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentNodeDiagBinding bind(@NonNull View view, @Nullable Object component) {
    // A view from any other layout would not yield this binding class, so the cast depends on the
    // caller passing the right root.
    return (FragmentNodeDiagBinding)bind(component, view, R.layout.fragment_node_diag);
  }
}

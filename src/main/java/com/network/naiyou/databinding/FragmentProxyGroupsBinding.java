/*
 * Declares the view holder for the fragment_proxy_groups layout: the btnAdd, btnRefresh and
 * emptyHint text views, a loading progress bar, and the proxyRecycler list, each stored once by
 * the protected constructor. All static inflate and bind overloads hand that layout id to
 * ViewDataBinding and cast the result. Overloads without a component use
 * DataBindingUtil.getDefaultComponent(), and the deprecated ones let callers pass a component.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.network.naiyou.R;

public abstract class FragmentProxyGroupsBinding extends ViewDataBinding {
  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final RecyclerView proxyRecycler;

  /**
   * Only the last five parameters are stored here; the first three configure ViewDataBinding
   * itself.
   */
  protected FragmentProxyGroupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull TextView btnAdd, @NonNull TextView btnRefresh, @NonNull TextView emptyHint,
      @NonNull ProgressBar loading, @NonNull RecyclerView proxyRecycler) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAdd = btnAdd;
    this.btnRefresh = btnRefresh;
    this.emptyHint = emptyHint;
    this.loading = loading;
    this.proxyRecycler = proxyRecycler;
  }

  @NonNull
  public static FragmentProxyGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProxyGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Returns the binding of the inflated layout even when attachToRoot adds it to root.
    return ViewDataBinding.<FragmentProxyGroupsBinding>inflateInternal(inflater, R.layout.fragment_proxy_groups, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentProxyGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProxyGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so no layout params come from a container and nothing is
    // attached.
    return ViewDataBinding.<FragmentProxyGroupsBinding>inflateInternal(inflater, R.layout.fragment_proxy_groups, null, false, component);
  }

  public static FragmentProxyGroupsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentProxyGroupsBinding bind(@NonNull View view, @Nullable Object component) {
    // Narrows the base type returned by ViewDataBinding.bind to this layout's binding.
    return (FragmentProxyGroupsBinding)bind(component, view, R.layout.fragment_proxy_groups);
  }
}

/*
 * Declares the resource-management layout's update button and its two bindable variables, a click
 * handler and a ResourceViewModel, plus the static ways to get a binding for that layout. The
 * getters only return the stored variables; storing them is left to the abstract setters. Every
 * inflate and bind overload ends in the library's inflateInternal or bind with
 * R.layout.fragment_resource, and the overloads without a component use DataBindingUtil's default
 * component.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.me.ResourceManagerFragment;
import com.network.naiyou.viewmodel.state.ResourceViewModel;

public abstract class FragmentResourceBinding extends ViewDataBinding {
  @NonNull
  public final Button btnUpdate;

  @Bindable
  protected ResourceManagerFragment.ProxyClick mClick;

  @Bindable
  protected ResourceViewModel mViewmodel;

  protected FragmentResourceBinding(@NonNull Object _bindingComponent, @NonNull View _root,
      int _localFieldCount, @NonNull Button btnUpdate) {
    // _localFieldCount, the number of observed sources the subclass tracks, passes straight to the
    // base class.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnUpdate = btnUpdate;
  }

  public abstract void setClick(@Nullable ResourceManagerFragment.ProxyClick Click);

  @Nullable
  public ResourceManagerFragment.ProxyClick getClick() {
    return mClick;
  }

  public abstract void setViewmodel(@Nullable ResourceViewModel Viewmodel);

  @Nullable
  public ResourceViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static FragmentResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is the one set through DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the inflated view is not
    // added to it.
    return ViewDataBinding.<FragmentResourceBinding>inflateInternal(inflater, R.layout.fragment_resource, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentResourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Without a parent the layout is inflated standalone, with no parent layout parameters.
    return ViewDataBinding.<FragmentResourceBinding>inflateInternal(inflater, R.layout.fragment_resource, null, false, component);
  }

  public static FragmentResourceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentResourceBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated as the root of R.layout.fragment_resource; the
    // layout id selects which binding class is built.
    return (FragmentResourceBinding)bind(component, view, R.layout.fragment_resource);
  }
}

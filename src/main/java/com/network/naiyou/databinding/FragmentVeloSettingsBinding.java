/*
 * Declares the typed handle for the fragment_velo_settings layout, exposing its container
 * LinearLayout. Each inflate overload ends in ViewDataBinding.inflateInternal with that layout,
 * and each bind overload ends in ViewDataBinding.bind. The overloads without a component argument
 * fill in DataBindingUtil.getDefaultComponent(). A concrete subclass supplies the view lookups and
 * the dirty tracking.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;

@SuppressWarnings("unused")
public abstract class FragmentVeloSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout container;

  /**
   * Subclasses pass in the views they have already resolved, and container is kept as a non-null
   * final field, so it must exist in the inflated tree.
   */
  protected FragmentVeloSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
  }

  @NonNull
  public static FragmentVeloSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with a null root and attachToRoot false, so the caller must add the
    // returned root view to a parent itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVeloSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentVeloSettingsBinding>inflateInternal(inflater, R.layout.fragment_velo_settings, null, false, component);
  }

  @NonNull
  public static FragmentVeloSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVeloSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVeloSettingsBinding>inflateInternal(inflater, R.layout.fragment_velo_settings, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVeloSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVeloSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolves the binding for view against fragment_velo_settings and casts it to this type.
    return (FragmentVeloSettingsBinding)bind(component, view, R.layout.fragment_velo_settings);
  }
}

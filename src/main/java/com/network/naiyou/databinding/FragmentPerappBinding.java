/*
 * Declares typed fields for the per-app proxy screen's views, plus the static entry points that
 * inflate or bind the fragment_perapp layout. Every inflate and bind overload hands the layout id
 * to the base binding class and casts the binding it returns. That concrete binding fills the
 * eight view fields through the protected constructor.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.network.naiyou.R;

public abstract class FragmentPerappBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout containerBypassApps;

  @NonNull
  public final LinearLayout containerPerAppProxy;

  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final ProgressBar pbWaiting;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwitchCompat switchBypassApps;

  @NonNull
  public final SwitchCompat switchPerAppProxy;

  @NonNull
  public final AppCompatTextView tvBypassApps;

  /**
   * _localFieldCount is the number of observed fields the concrete binding tracks. Each view
   * argument goes straight into its public final field.
   */
  protected FragmentPerappBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout containerBypassApps, LinearLayout containerPerAppProxy,
      LinearLayout headerView, ProgressBar pbWaiting, RecyclerView recyclerView,
      SwitchCompat switchBypassApps, SwitchCompat switchPerAppProxy,
      AppCompatTextView tvBypassApps) {
    super(_bindingComponent, _root, _localFieldCount);
    this.containerBypassApps = containerBypassApps;
    this.containerPerAppProxy = containerPerAppProxy;
    this.headerView = headerView;
    this.pbWaiting = pbWaiting;
    this.recyclerView = recyclerView;
    this.switchBypassApps = switchBypassApps;
    this.switchPerAppProxy = switchPerAppProxy;
    this.tvBypassApps = tvBypassApps;
  }

  /**
   * Uses the default binding component. When attachToRoot is false, root only supplies layout
   * parameters and the inflated tree is not added to it.
   */
  @NonNull
  public static FragmentPerappBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPerappBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentPerappBinding>inflateInternal(inflater, R.layout.fragment_perapp, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentPerappBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPerappBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the returned root gets no layout
    // parameters from a container.
    return ViewDataBinding.<FragmentPerappBinding>inflateInternal(inflater, R.layout.fragment_perapp, null, false, component);
  }

  public static FragmentPerappBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPerappBinding bind(@NonNull View view, @Nullable Object component) {
    // The view is expected to be the root of an inflated fragment_perapp layout, since the result
    // is cast to this type.
    return (FragmentPerappBinding)bind(component, view, R.layout.fragment_perapp);
  }
}

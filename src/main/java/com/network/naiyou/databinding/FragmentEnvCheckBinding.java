/*
 * Holds typed references to the views of the fragment_env_check layout: text actions for copying
 * and running, a summary line, a scroll container and a list container. The references are set
 * once in the constructor and never change afterwards. The static inflate and bind helpers do not
 * build the object themselves. They pass the layout id to ViewDataBinding, which returns a
 * concrete subclass such as FragmentEnvCheckBindingImpl, and then cast the result back to this
 * type.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;

public abstract class FragmentEnvCheckBinding extends ViewDataBinding {
  @NonNull
  public final TextView envCopy;

  @NonNull
  public final LinearLayout envList;

  @NonNull
  public final TextView envRun;

  @NonNull
  public final TextView envSummary;

  @NonNull
  public final ScrollView scroll;

  /**
   * _localFieldCount is how many observable fields the subclass watches;
   * FragmentEnvCheckBindingImpl passes 0, so no field changes ever trigger a rebind.
   */
  protected FragmentEnvCheckBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView envCopy, LinearLayout envList, TextView envRun, TextView envSummary,
      ScrollView scroll) {
    super(_bindingComponent, _root, _localFieldCount);
    this.envCopy = envCopy;
    this.envList = envList;
    this.envRun = envRun;
    this.envSummary = envSummary;
    this.scroll = scroll;
  }

  @NonNull
  public static FragmentEnvCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplies DataBindingUtil's app-wide default component, so callers without a custom binding
    // component never have to pass one.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentEnvCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // The layout id chosen here decides which binding class inflateInternal produces, which is why
    // the generic result can be typed as FragmentEnvCheckBinding.
    return ViewDataBinding.<FragmentEnvCheckBinding>inflateInternal(inflater, R.layout.fragment_env_check, parent, attachToParent, component);
  }

  @NonNull
  public static FragmentEnvCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container;
    // the caller attaches the root later.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentEnvCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null parent and false keeps the returned root detached.
    return ViewDataBinding.<FragmentEnvCheckBinding>inflateInternal(inflater, R.layout.fragment_env_check, null, false, component);
  }

  @NonNull
  public static FragmentEnvCheckBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentEnvCheckBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must have been inflated from fragment_env_check; the layout id passed here selects
    // the binding, and the cast depends on it.
    return (FragmentEnvCheckBinding)bind(component, view, R.layout.fragment_env_check);
  }
}

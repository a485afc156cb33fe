/*
 * Exposes the home screen's named views and its two bindable variables, a click handler and a
 * HomeViewModel, and creates the binding from R.layout.fragment_home. The getters return whatever
 * was last stored in the protected fields. The setters are abstract, so a subclass both stores the
 * value and schedules the views to refresh. The inflate and bind overloads without a component
 * fill in DataBindingUtil's default component and delegate to the overloads that take one.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.home.HomeFragment;
import com.network.naiyou.viewmodel.state.HomeViewModel;

/**
 * Holds the id-bearing views of fragment_home that the code reads, and the click and viewmodel
 * variables that the layout binds. A subclass supplies the views by constructor position.
 */
public abstract class FragmentHomeBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout btnNode;

  @NonNull
  public final ImageView btnswit;

  @NonNull
  public final LinearLayout homeMain;

  @NonNull
  public final TextView nodeTitle;

  @NonNull
  public final TextView probeStatus;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView versionInfo;

  /**
   * Null until setClick stores a handler.
   */
  @Bindable
  protected HomeFragment.ProxyClick mClick;

  /**
   * Null until setViewmodel stores one. getViewmodel returns it as is.
   */
  @Bindable
  protected HomeViewModel mViewmodel;

  /**
   * _localFieldCount is how many observable fields the subclass tracks. The views are stored in
   * the order given, whatever slots they came from.
   */
  protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull LinearLayout btnNode, @NonNull ImageView btnswit, @NonNull LinearLayout homeMain,
      @NonNull TextView nodeTitle, @NonNull TextView probeStatus, @NonNull TextView statusText,
      @NonNull TextView versionInfo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnNode = btnNode;
    this.btnswit = btnswit;
    this.homeMain = homeMain;
    this.nodeTitle = nodeTitle;
    this.probeStatus = probeStatus;
    this.statusText = statusText;
    this.versionInfo = versionInfo;
  }

  @Nullable
  public HomeFragment.ProxyClick getClick() {
    return mClick;
  }

  /**
   * Abstract, so the base class neither stores the handler nor requests a rebind; the subclass
   * does both.
   */
  public abstract void setClick(@Nullable HomeFragment.ProxyClick click);

  @Nullable
  public HomeViewModel getViewmodel() {
    return mViewmodel;
  }

  public abstract void setViewmodel(@Nullable HomeViewModel viewmodel);

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is never attached here.
    return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, null, false, component);
  }

  public static FragmentHomeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentHomeBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires view to be the root of a fragment_home layout.
    return (FragmentHomeBinding)bind(component, view, R.layout.fragment_home);
  }
}

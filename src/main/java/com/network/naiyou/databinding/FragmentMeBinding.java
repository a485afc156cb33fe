/*
 * Abstract binding for fragment_me. It exposes three id-carrying views as final fields and keeps
 * two bindable variables, a MeFragment.ProxyClick handler and a MeViewModel, for the layout's
 * expressions to read. The getters return the stored fields directly. The setters are abstract, so
 * recording a new value and refreshing the views is left to the concrete binding. Inflation and
 * binding use the same ViewDataBinding entry points as the other bindings, keyed on
 * R.layout.fragment_me, with the default component unless a deprecated overload is given one.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.me.MeFragment;
import com.network.naiyou.viewmodel.state.MeViewModel;

/**
 * Base binding for fragment_me. It exposes the views that carry an id (the per-app proxy row, the
 * routing-mode switch and the account card) and holds the click and viewmodel variables that the
 * layout reads.
 */
public abstract class FragmentMeBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout appProxy;

  @NonNull
  public final SwitchCompat modeSwitch;

  @NonNull
  public final CardView statusMian;

  /**
   * Null until a caller sets it through setClick; getClick returns it exactly as stored.
   */
  @Bindable
  protected MeFragment.ProxyClick mClick;

  /**
   * Protected so the concrete binding can assign it; getViewmodel returns null before any
   * setViewmodel call.
   */
  @Bindable
  protected MeViewModel mViewmodel;

  /**
   * The views come in the order appProxy, modeSwitch, statusMian and are stored unchanged, so a
   * subclass must pass them in that order.
   */
  protected FragmentMeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout appProxy, SwitchCompat modeSwitch, CardView statusMian) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appProxy = appProxy;
    this.modeSwitch = modeSwitch;
    this.statusMian = statusMian;
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentMeBinding>inflateInternal(inflater, R.layout.fragment_me, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentMeBinding>inflateInternal(inflater, R.layout.fragment_me, null, false, component);
  }

  public static FragmentMeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMeBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentMeBinding)bind(component, view, R.layout.fragment_me);
  }

  @Nullable
  public MeFragment.ProxyClick getClick() {
    return mClick;
  }

  /**
   * Abstract, so storing the handler and triggering a rebind belong to the concrete binding; the
   * getter above only reads mClick.
   */
  public abstract void setClick(@Nullable MeFragment.ProxyClick click);

  @Nullable
  public MeViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Same split as setClick: the base class only keeps the field and its getter.
   */
  public abstract void setViewmodel(@Nullable MeViewModel viewmodel);
}

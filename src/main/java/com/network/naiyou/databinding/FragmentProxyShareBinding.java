/*
 * Declares the view holder for the fragment_proxy_share layout: seven views covering the share and
 * auth switches, the port, user and password inputs, and their containers. It also holds two
 * bindable variables, a ProxyShareFragment.ProxyClick and a ProxyShareViewModel. The getters read
 * the protected fields, and storing a value is left to the abstract setters of a subclass. Static
 * inflate and bind overloads pass the layout id to ViewDataBinding and cast the result, with
 * DataBindingUtil.getDefaultComponent() supplied when no component is given.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.home.ProxyShareFragment;
import com.network.naiyou.viewmodel.state.ProxyShareViewModel;

public abstract class FragmentProxyShareBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addressRow;

  @NonNull
  public final LinearLayout authFields;

  @NonNull
  public final SwitchCompat authSwitch;

  @NonNull
  public final EditText passEdit;

  @NonNull
  public final EditText portEdit;

  @NonNull
  public final SwitchCompat shareSwitch;

  @NonNull
  public final EditText userEdit;

  /**
   * Null until a subclass's setClick stores a value; getClick returns it as is.
   */
  @Bindable
  protected ProxyShareFragment.ProxyClick mClick;

  /**
   * Read back through getViewmodel; like mClick, it is null until set.
   */
  @Bindable
  protected ProxyShareViewModel mViewmodel;

  /**
   * The two variables are not constructor arguments; they start null and are supplied later
   * through the setters.
   */
  protected FragmentProxyShareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull LinearLayout addressRow, @NonNull LinearLayout authFields,
      @NonNull SwitchCompat authSwitch, @NonNull EditText passEdit, @NonNull EditText portEdit,
      @NonNull SwitchCompat shareSwitch, @NonNull EditText userEdit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addressRow = addressRow;
    this.authFields = authFields;
    this.authSwitch = authSwitch;
    this.passEdit = passEdit;
    this.portEdit = portEdit;
    this.shareSwitch = shareSwitch;
    this.userEdit = userEdit;
  }

  public abstract void setClick(@Nullable ProxyShareFragment.ProxyClick click);

  @Nullable
  public ProxyShareFragment.ProxyClick getClick() {
    return mClick;
  }

  public abstract void setViewmodel(@Nullable ProxyShareViewModel viewmodel);

  @Nullable
  public ProxyShareViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static FragmentProxyShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProxyShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Keeps the binding on the layout's own root even when attachToRoot adds the tree to root.
    return ViewDataBinding.<FragmentProxyShareBinding>inflateInternal(inflater, R.layout.fragment_proxy_share, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentProxyShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProxyShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Detached inflation: the caller attaches getRoot() itself.
    return ViewDataBinding.<FragmentProxyShareBinding>inflateInternal(inflater, R.layout.fragment_proxy_share, null, false, component);
  }

  public static FragmentProxyShareBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentProxyShareBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the base type that ViewDataBinding.bind returns.
    return (FragmentProxyShareBinding)bind(component, view, R.layout.fragment_proxy_share);
  }
}

/*
 * Declares typed fields for the registration screen's views and its two bindable variables, a
 * RegFragment.ProxyClick handler and a RegViewModel. Also provides the static inflate and bind
 * entry points for the fragment_reg layout. The setters are abstract, so storing each variable is
 * left to the concrete binding, and the getters return whatever was last stored there, or null.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.login.RegFragment;
import com.network.naiyou.viewmodel.state.RegViewModel;

public abstract class FragmentRegBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imagelogo;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwdEdit;

  @NonNull
  public final EditText srUsernameEdit;

  @NonNull
  public final EditText suPasswdEdit;

  @NonNull
  public final EditText username;

  @NonNull
  public final EditText usernameEdit;

  /**
   * Written by the concrete binding's setClick; it stays null until a handler is set.
   */
  @Bindable
  protected RegFragment.ProxyClick mClick;

  /**
   * Written by the concrete binding's setViewmodel; it stays null until a view model is set.
   */
  @Bindable
  protected RegViewModel mViewmodel;

  /**
   * The seven views are stored in the order given; the concrete binding decides which mapped slot
   * each one comes from.
   */
  protected FragmentRegBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imagelogo, Button loginButton, EditText passwdEdit, EditText srUsernameEdit,
      EditText suPasswdEdit, EditText username, EditText usernameEdit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imagelogo = imagelogo;
    this.loginButton = loginButton;
    this.passwdEdit = passwdEdit;
    this.srUsernameEdit = srUsernameEdit;
    this.suPasswdEdit = suPasswdEdit;
    this.username = username;
    this.usernameEdit = usernameEdit;
  }

  @NonNull
  public static FragmentRegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root may be null, in which case nothing is attached and the result is cast to this type.
    return ViewDataBinding.<FragmentRegBinding>inflateInternal(inflater, R.layout.fragment_reg, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentRegBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentRegBinding>inflateInternal(inflater, R.layout.fragment_reg, null, false, component);
  }

  public static FragmentRegBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentRegBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentRegBinding)bind(component, view, R.layout.fragment_reg);
  }

  /**
   * Returns the last handler stored in mClick, or null if none has been set.
   */
  @Nullable
  public RegFragment.ProxyClick getClick() {
    return mClick;
  }

  public abstract void setClick(@Nullable RegFragment.ProxyClick click);

  @Nullable
  public RegViewModel getViewmodel() {
    return mViewmodel;
  }

  public abstract void setViewmodel(@Nullable RegViewModel viewmodel);
}

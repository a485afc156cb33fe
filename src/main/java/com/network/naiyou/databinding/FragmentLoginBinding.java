/*
 * Gives typed access to the login screen's views and holds the click handler and view model that
 * the layout binds. getClick and getViewmodel return the protected fields as last stored. The
 * abstract setters leave storing and rebinding to a subclass. The inflate and bind overloads
 * without a component pass DataBindingUtil's default component to the ones that take it, and those
 * call ViewDataBinding with R.layout.fragment_login.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.R;
import com.network.naiyou.ui.fragment.login.LoginFragment;
import com.network.naiyou.viewmodel.state.LoginViewModel;

/**
 * Base binding for fragment_login: the logo, the account and password fields with the clear icon,
 * the login and register buttons and the forgot-password link, and the click and viewmodel
 * variables that the layout reads.
 */
public abstract class FragmentLoginBinding extends ViewDataBinding {
  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final ImageView imagelogo;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwdEdit;

  @NonNull
  public final Button regbutton;

  @NonNull
  public final EditText usernameEdit;

  /**
   * Null until setClick stores a handler.
   */
  @Bindable
  protected LoginFragment.ProxyClick mClick;

  /**
   * Null until setViewmodel stores one. The layout's text bindings read their fields through it.
   */
  @Bindable
  protected LoginViewModel mViewmodel;

  /**
   * _localFieldCount is the number of observable fields the subclass registers. The views are
   * stored in parameter order, which is alphabetical, not layout order.
   */
  protected FragmentLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView forgotPassword, ImageView imagelogo, ImageView ivClear, Button loginButton,
      EditText passwdEdit, Button regbutton, EditText usernameEdit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.forgotPassword = forgotPassword;
    this.imagelogo = imagelogo;
    this.ivClear = ivClear;
    this.loginButton = loginButton;
    this.passwdEdit = passwdEdit;
    this.regbutton = regbutton;
    this.usernameEdit = usernameEdit;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Attaches to root only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentLoginBinding>inflateInternal(inflater, R.layout.fragment_login, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent, so the root is left unattached.
    return ViewDataBinding.<FragmentLoginBinding>inflateInternal(inflater, R.layout.fragment_login, null, false, component);
  }

  public static FragmentLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLoginBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires view to be the root of a fragment_login layout.
    return (FragmentLoginBinding)bind(component, view, R.layout.fragment_login);
  }

  @Nullable
  public LoginFragment.ProxyClick getClick() {
    return mClick;
  }

  /**
   * Abstract: a subclass stores the handler in mClick and requests a rebind.
   */
  public abstract void setClick(@Nullable LoginFragment.ProxyClick click);

  @Nullable
  public LoginViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Same contract as setClick. In addition, the next pass registers the new view model's fields
   * and refills both text fields.
   */
  public abstract void setViewmodel(@Nullable LoginViewModel viewmodel);
}

/*
 * Declares the view holder for the fragment_node_search layout, with public final references to
 * its back and clear icons, text input, result list and tip text. Its static inflate and bind
 * overloads all pass that layout id to ViewDataBinding and cast the result to this abstract type.
 * The forms without a component use DataBindingUtil.getDefaultComponent(), and the deprecated ones
 * take the component from the caller.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.network.naiyou.R;

public abstract class FragmentNodeSearchBinding extends ViewDataBinding {
  @NonNull
  public final ImageView searchBack;

  @NonNull
  public final ImageView searchClear;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final RecyclerView searchRecycler;

  @NonNull
  public final TextView searchTip;

  /**
   * The three leading parameters belong to ViewDataBinding; the five views are stored unchanged
   * and cannot be reassigned.
   */
  protected FragmentNodeSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull ImageView searchBack, @NonNull ImageView searchClear, @NonNull EditText searchInput,
      @NonNull RecyclerView searchRecycler, @NonNull TextView searchTip) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchBack = searchBack;
    this.searchClear = searchClear;
    this.searchInput = searchInput;
    this.searchRecycler = searchRecycler;
    this.searchTip = searchTip;
  }

  @NonNull
  public static FragmentNodeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentNodeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the views join root, yet the returned binding still wraps the
    // layout's own top view.
    return ViewDataBinding.<FragmentNodeSearchBinding>inflateInternal(inflater, R.layout.fragment_node_search, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentNodeSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentNodeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the caller places getRoot() in a container.
    return ViewDataBinding.<FragmentNodeSearchBinding>inflateInternal(inflater, R.layout.fragment_node_search, null, false, component);
  }

  public static FragmentNodeSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentNodeSearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because ViewDataBinding.bind is declared to return the base type.
    return (FragmentNodeSearchBinding)bind(component, view, R.layout.fragment_node_search);
  }
}

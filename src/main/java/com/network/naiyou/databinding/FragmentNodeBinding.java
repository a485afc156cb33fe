/*
 * Wraps the root of the fragment_node layout and keeps no references to its child views, only that
 * root.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.network.naiyou.R;

public final class FragmentNodeBinding implements ViewBinding {
  private final View rootView;

  private FragmentNodeBinding(View rootView) {
    this.rootView = rootView;
  }

  public static FragmentNodeBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    // inflate attaches the layout to parent and returns a binding whose root is parent itself, so
    // parent is required.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.fragment_node, parent);
    return bind(parent);
  }

  public static FragmentNodeBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentNodeBinding(rootView);
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}

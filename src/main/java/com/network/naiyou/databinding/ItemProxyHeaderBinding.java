/*
 * Holds typed references to the title, now, test and edit text views of a proxy list header.
 * inflate creates the layout and passes its root to bind, which finds each child by id in a fixed
 * order and builds the binding only if all four exist. A missing child ends in a
 * NullPointerException naming it.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class ItemProxyHeaderBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerEdit;

  @NonNull
  public final TextView headerNow;

  @NonNull
  public final TextView headerTest;

  @NonNull
  public final TextView headerTitle;

  private ItemProxyHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView headerEdit,
      @NonNull TextView headerNow, @NonNull TextView headerTest, @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.headerEdit = headerEdit;
    this.headerNow = headerNow;
    this.headerTest = headerTest;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProxyHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProxyHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching and then added by hand, so bind works on the
    // header's own root; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_proxy_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProxyHeaderBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, reports its id.
    int id;
    // Lookups run edit, now, test, title; id is set before each search so breaking out carries the
    // id of the view that failed.
    missingId: {
      id = R.id.header_edit;
      TextView headerEdit = ViewBindings.findChildViewById(rootView, id);
      if (headerEdit == null) {
        break missingId;
      }

      id = R.id.header_now;
      TextView headerNow = ViewBindings.findChildViewById(rootView, id);
      if (headerNow == null) {
        break missingId;
      }

      id = R.id.header_test;
      TextView headerTest = ViewBindings.findChildViewById(rootView, id);
      if (headerTest == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a layout with another root type throws
      // ClassCastException rather than the missing-view error.
      return new ItemProxyHeaderBinding((LinearLayout) rootView, headerEdit, headerNow, headerTest,
          headerTitle);
    }
    // getResourceName converts the id of the failed lookup into a readable name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

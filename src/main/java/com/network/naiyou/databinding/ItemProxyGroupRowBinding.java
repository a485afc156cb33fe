/*
 * Holds typed references to the four text views of a proxy group row so the row is searched once.
 * inflate creates the layout and passes its root to bind, which finds each child by id in a fixed
 * order and throws on the first one absent. Every field is non-null once construction succeeds.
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

public final class ItemProxyGroupRowBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowCheck;

  @NonNull
  public final TextView rowDelay;

  @NonNull
  public final TextView rowSubtitle;

  @NonNull
  public final TextView rowTitle;

  private ItemProxyGroupRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowCheck,
      @NonNull TextView rowDelay, @NonNull TextView rowSubtitle, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowCheck = rowCheck;
    this.rowDelay = rowDelay;
    this.rowSubtitle = rowSubtitle;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProxyGroupRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProxyGroupRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater and calling addView separately keeps the returned view as the
    // row root, which bind then casts; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_proxy_group_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProxyGroupRowBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, reports its id.
    int id;
    // Checks run in order check, delay, subtitle, title; the first null breaks out with id still
    // set to that view's id.
    missingId: {
      id = R.id.row_check;
      TextView rowCheck = ViewBindings.findChildViewById(rootView, id);
      if (rowCheck == null) {
        break missingId;
      }

      id = R.id.row_delay;
      TextView rowDelay = ViewBindings.findChildViewById(rootView, id);
      if (rowDelay == null) {
        break missingId;
      }

      id = R.id.row_subtitle;
      TextView rowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rowSubtitle == null) {
        break missingId;
      }

      id = R.id.row_title;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type throws ClassCastException here.
      return new ItemProxyGroupRowBinding((LinearLayout) rootView, rowCheck, rowDelay, rowSubtitle,
          rowTitle);
    }
    // The resource name of the last id tried goes into the message, so the error names exactly the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

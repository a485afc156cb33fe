/*
 * Holds typed references to the views of the node check-item layout so callers find them once.
 * inflate builds the layout and passes its root to bind, which looks up three children by id and
 * throws naming the first one missing. The root itself serves as checkRoot.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class ItemNodeCheckBinding implements ViewBinding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView checkName;

  @NonNull
  public final LinearLayout checkRoot;

  @NonNull
  public final TextView checkSub;

  private ItemNodeCheckBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
      @NonNull TextView checkName, @NonNull LinearLayout checkRoot, @NonNull TextView checkSub) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.checkName = checkName;
    this.checkRoot = checkRoot;
    this.checkSub = checkSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view by hand so bind always receives the item's own root;
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_node_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeCheckBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, reports its id.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming the view that
    // was not found.
    missingId: {
      id = R.id.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.check_name;
      TextView checkName = ViewBindings.findChildViewById(rootView, id);
      if (checkName == null) {
        break missingId;
      }

      // checkRoot is the root cast rather than looked up, so it is the same object as rootView and
      // cannot be missing; a root of another type throws ClassCastException here.
      LinearLayout checkRoot = (LinearLayout) rootView;

      id = R.id.check_sub;
      TextView checkSub = ViewBindings.findChildViewById(rootView, id);
      if (checkSub == null) {
        break missingId;
      }

      return new ItemNodeCheckBinding((LinearLayout) rootView, checkBox, checkName, checkRoot,
          checkSub);
    }
    // getResourceName turns the numeric id into its resource name so the message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

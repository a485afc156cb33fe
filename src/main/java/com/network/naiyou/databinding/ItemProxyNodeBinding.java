/*
 * Holds typed references to the views of a proxy node card so they are found once per item.
 * inflate creates the layout and passes its root to bind, which finds each child by id, including
 * the inner LinearLayout, and throws naming the first one absent. Unlike the check item, the root
 * here is a CardView, and nodeRoot is a separate child.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class ItemProxyNodeBinding implements ViewBinding {

  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView nodeDelay;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final TextView nodeProto;

  @NonNull
  public final LinearLayout nodeRoot;

  private ItemProxyNodeBinding(@NonNull CardView rootView, @NonNull TextView nodeDelay,
      @NonNull TextView nodeName, @NonNull TextView nodeProto, @NonNull LinearLayout nodeRoot) {
    this.rootView = rootView;
    this.nodeDelay = nodeDelay;
    this.nodeName = nodeName;
    this.nodeProto = nodeProto;
    this.nodeRoot = nodeRoot;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProxyNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProxyNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding by hand means bind gets the card itself; attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_proxy_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProxyNodeBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first missing one, reports its id.
    int id;
    // Lookups run delay, name, proto, root; id always holds the id being searched, so a break
    // reports that view.
    missingId: {
      id = R.id.node_delay;
      TextView nodeDelay = ViewBindings.findChildViewById(rootView, id);
      if (nodeDelay == null) {
        break missingId;
      }

      id = R.id.node_name;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.node_proto;
      TextView nodeProto = ViewBindings.findChildViewById(rootView, id);
      if (nodeProto == null) {
        break missingId;
      }

      id = R.id.node_root;
      // nodeRoot is found by id like the text views, so a layout without this inner container
      // fails here.
      LinearLayout nodeRoot = ViewBindings.findChildViewById(rootView, id);
      if (nodeRoot == null) {
        break missingId;
      }

      // The root must be a CardView; any other root type throws ClassCastException here.
      return new ItemProxyNodeBinding((CardView) rootView, nodeDelay, nodeName, nodeProto,
          nodeRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one row of the item_env_check layout, with six text views inside a LinearLayout root: an
 * icon, a title, a level, a main text, details and a toggle. inflate produces a detached root,
 * adds it to the parent itself when asked, and calls bind. bind searches for the six children in
 * alphabetical id order and aborts with an exception naming the first id it cannot find. The
 * resulting binding only stores references; it neither observes data nor schedules rebinds.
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

public final class ItemEnvCheckBinding implements ViewBinding {
  /**
   * The root view itself, exposed by getRoot and never replaced.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView envDetails;

  @NonNull
  public final TextView envIcon;

  @NonNull
  public final TextView envLevel;

  @NonNull
  public final TextView envText;

  @NonNull
  public final TextView envTitle;

  @NonNull
  public final TextView envToggle;

  private ItemEnvCheckBinding(@NonNull LinearLayout rootView, @NonNull TextView envDetails,
      @NonNull TextView envIcon, @NonNull TextView envLevel, @NonNull TextView envText,
      @NonNull TextView envTitle, @NonNull TextView envToggle) {
    this.rootView = rootView;
    this.envDetails = envDetails;
    this.envIcon = envIcon;
    this.envLevel = envLevel;
    this.envText = envText;
    this.envTitle = envTitle;
    this.envToggle = envToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEnvCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, leaving the row unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEnvCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added here rather than by the inflater so that the return value is the row root;
    // with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.item_env_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEnvCheckBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing ends in an exception naming its id.
    int id;
    // The labelled block lets any lookup jump past the constructor with id naming the failed
    // child.
    missingId: {
      // Lookups run in this fixed order, so when several children are absent only the earliest one
      // (env_details first, env_toggle last) is reported.
      id = R.id.env_details;
      TextView envDetails = ViewBindings.findChildViewById(rootView, id);
      if (envDetails == null) {
        break missingId;
      }

      id = R.id.env_icon;
      TextView envIcon = ViewBindings.findChildViewById(rootView, id);
      if (envIcon == null) {
        break missingId;
      }

      id = R.id.env_level;
      TextView envLevel = ViewBindings.findChildViewById(rootView, id);
      if (envLevel == null) {
        break missingId;
      }

      id = R.id.env_text;
      TextView envText = ViewBindings.findChildViewById(rootView, id);
      if (envText == null) {
        break missingId;
      }

      id = R.id.env_title;
      TextView envTitle = ViewBindings.findChildViewById(rootView, id);
      if (envTitle == null) {
        break missingId;
      }

      id = R.id.env_toggle;
      TextView envToggle = ViewBindings.findChildViewById(rootView, id);
      if (envToggle == null) {
        break missingId;
      }

      // Reached only when all six children exist; the cast requires the layout root to be a
      // LinearLayout.
      return new ItemEnvCheckBinding((LinearLayout) rootView, envDetails, envIcon, envLevel,
          envText, envTitle, envToggle);
    }
    // The numeric id is turned into its resource name so the message identifies the view by name,
    // e.g. a missing env_level is reported under that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

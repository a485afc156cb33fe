/*
 * Binds one row of the item_diag_test layout: a title, a status text and a run action inside a
 * LinearLayout root. inflate always inflates detached, adds the root to the parent itself when
 * asked, and then hands it to bind. bind resolves the three children by id in a fixed order and
 * throws on the first one it cannot find. Nothing is observed or rebound; the references stay
 * valid for as long as the row's view does.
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

public final class ItemDiagTestBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the inflated view itself, cast to LinearLayout in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView diagRun;

  @NonNull
  public final TextView diagStatus;

  @NonNull
  public final TextView diagTitle;

  private ItemDiagTestBinding(@NonNull LinearLayout rootView, @NonNull TextView diagRun,
      @NonNull TextView diagStatus, @NonNull TextView diagTitle) {
    this.rootView = rootView;
    this.diagRun = diagRun;
    this.diagStatus = diagStatus;
    this.diagTitle = diagTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiagTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation; the caller decides where the row goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiagTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view the row root; with attachToParent true, parent
    // must be non-null, because it is then used to add the row.
    View root = inflater.inflate(R.layout.item_diag_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiagTestBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing ends in an exception naming its id.
    int id;
    // Each failed lookup breaks out with id still set, so the exception below names exactly the
    // view that was missing.
    missingId: {
      id = R.id.diag_run;
      TextView diagRun = ViewBindings.findChildViewById(rootView, id);
      if (diagRun == null) {
        break missingId;
      }

      id = R.id.diag_status;
      TextView diagStatus = ViewBindings.findChildViewById(rootView, id);
      if (diagStatus == null) {
        break missingId;
      }

      id = R.id.diag_title;
      TextView diagTitle = ViewBindings.findChildViewById(rootView, id);
      if (diagTitle == null) {
        break missingId;
      }

      // The cast requires item_diag_test's root to be a LinearLayout; a different root type fails
      // here, not at the lookups.
      return new ItemDiagTestBinding((LinearLayout) rootView, diagRun, diagStatus, diagTitle);
    }
    // Reached only through a break: if diag_status is absent, diag_run has already been found, and
    // the message names diag_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

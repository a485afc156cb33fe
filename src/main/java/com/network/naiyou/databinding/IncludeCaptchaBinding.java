/*
 * Gives typed access to the include_captcha layout through the plain ViewBinding interface, with
 * no dirty flags or rebind cycle, only references found once. inflate always inflates detached
 * and, when asked, adds the root to the parent itself before calling bind. bind looks up four
 * children by id and stops at the first absent one. The root itself also serves as captchaPanel,
 * so the layout's root must be a LinearLayout for the casts to succeed.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class IncludeCaptchaBinding implements ViewBinding {
  /**
   * This is the same object as captchaPanel, because bind passes the root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText captchaEdit;

  @NonNull
  public final ImageView captchaImg;

  @NonNull
  public final LinearLayout captchaPanel;

  @NonNull
  public final LinearLayout captchaRow;

  @NonNull
  public final TextView geetestRow;

  private IncludeCaptchaBinding(@NonNull LinearLayout rootView, @NonNull EditText captchaEdit,
      @NonNull ImageView captchaImg, @NonNull LinearLayout captchaPanel,
      @NonNull LinearLayout captchaRow, @NonNull TextView geetestRow) {
    this.rootView = rootView;
    this.captchaEdit = captchaEdit;
    this.captchaImg = captchaImg;
    this.captchaPanel = captchaPanel;
    this.captchaRow = captchaRow;
    this.geetestRow = geetestRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeCaptchaBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the returned root is detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeCaptchaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false and adds the view manually so that the parent still supplies layout
    // params while the returned view stays the root rather than the parent; with attachToParent
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.include_captcha, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeCaptchaBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing ends in an exception naming its id.
    int id;
    // The labelled block lets any failed lookup skip past the constructor, with id still holding
    // the id that failed.
    missingId: {
      id = R.id.captcha_edit;
      EditText captchaEdit = ViewBindings.findChildViewById(rootView, id);
      if (captchaEdit == null) {
        break missingId;
      }

      id = R.id.captcha_img;
      ImageView captchaImg = ViewBindings.findChildViewById(rootView, id);
      if (captchaImg == null) {
        break missingId;
      }

      // No lookup is done here: the panel is the root itself, cast rather than searched for.
      LinearLayout captchaPanel = (LinearLayout) rootView;

      id = R.id.captcha_row;
      LinearLayout captchaRow = ViewBindings.findChildViewById(rootView, id);
      if (captchaRow == null) {
        break missingId;
      }

      id = R.id.geetest_row;
      TextView geetestRow = ViewBindings.findChildViewById(rootView, id);
      if (geetestRow == null) {
        break missingId;
      }

      // The root is cast again for rootView, so rootView and captchaPanel reference the same
      // LinearLayout.
      return new IncludeCaptchaBinding((LinearLayout) rootView, captchaEdit, captchaImg,
          captchaPanel, captchaRow, geetestRow);
    }
    // Reached only through a break; getResourceName turns the failed id into its full resource
    // name, so a missing captcha_row is reported under that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the layout_error_login resource with the same shape as the plain error
 * binding. It holds a message text, an image and the root container, looked up under the same IDs,
 * error_text and loading_errorimg. inflate takes layout parameters from an optional parent, adds
 * the view only when attachToParent is set, and then calls bind. bind checks each required child
 * in turn and throws on the first one absent.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class LayoutErrorLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final ImageView loadingErrorimg;

  private LayoutErrorLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView errorText,
      @NonNull LinearLayout llError, @NonNull ImageView loadingErrorimg) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.llError = llError;
    this.loadingErrorimg = loadingErrorimg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutErrorLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutErrorLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that adding to parent stays under the caller's control. A true
    // attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.layout_error_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutErrorLoginBinding bind(@NonNull View rootView) {
    // ViewBindings.findChildViewById searches rootView's descendants and returns null when no view
    // carries the ID, which the check below turns into an exception.
    int id = R.id.error_text;
    TextView errorText = ViewBindings.findChildViewById(rootView, id);
    if (errorText == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // llError and rootView are the same object, so the layout's top element must be a LinearLayout
    // or the cast throws.
    LinearLayout llError = (LinearLayout) rootView;

    id = R.id.loading_errorimg;
    ImageView loadingErrorimg = ViewBindings.findChildViewById(rootView, id);
    if (loadingErrorimg == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new LayoutErrorLoginBinding((LinearLayout) rootView, errorText, llError, loadingErrorimg);
  }
}

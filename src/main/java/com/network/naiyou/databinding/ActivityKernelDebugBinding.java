/*
 * Holds typed references to the eight child views of the activity_kernel_debug layout and to its
 * root LinearLayout, so callers reach them without repeated lookups. Callers either inflate the
 * layout through one of the two inflate overloads or pass an already inflated root to bind. Both
 * paths end in bind, which finds each child by id and builds the instance only when every one is
 * present. If any view is absent, bind throws with the name of the first id it could not find. All
 * fields are final, so an instance never changes after construction.
 */
package com.network.naiyou.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.network.naiyou.R;

public final class ActivityKernelDebugBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editFakeIpRange;

  @NonNull
  public final EditText editSocksPort;

  @NonNull
  public final Spinner spinnerLogLevel;

  @NonNull
  public final Spinner spinnerRoutingMode;

  @NonNull
  public final Spinner spinnerTunStack;

  @NonNull
  public final SwitchCompat switchDnsHijack;

  @NonNull
  public final SwitchCompat switchDohDns;

  @NonNull
  public final SwitchCompat switchPreferIpv6;

  /**
   * Private, so bind is the only caller and every instance carries nine non-null views.
   */
  private ActivityKernelDebugBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editFakeIpRange, @NonNull EditText editSocksPort,
      @NonNull Spinner spinnerLogLevel, @NonNull Spinner spinnerRoutingMode,
      @NonNull Spinner spinnerTunStack, @NonNull SwitchCompat switchDnsHijack,
      @NonNull SwitchCompat switchDohDns, @NonNull SwitchCompat switchPreferIpv6) {
    this.rootView = rootView;
    this.editFakeIpRange = editFakeIpRange;
    this.editSocksPort = editSocksPort;
    this.spinnerLogLevel = spinnerLogLevel;
    this.spinnerRoutingMode = spinnerRoutingMode;
    this.spinnerTunStack = spinnerTunStack;
    this.switchDnsHijack = switchDnsHijack;
    this.switchDohDns = switchDohDns;
    this.switchPreferIpv6 = switchPreferIpv6;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKernelDebugBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKernelDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here even when attachToParent is true keeps the return value as the layout's
    // own root. With true the inflater would return the parent, and bind would then search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.activity_kernel_debug, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKernelDebugBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    missingId: {
      id = R.id.edit_fake_ip_range;
      // Lookups run in field order, so when several views are absent the error names the first
      // one, for example edit_fake_ip_range before edit_socks_port.
      EditText editFakeIpRange = ViewBindings.findChildViewById(rootView, id);
      if (editFakeIpRange == null) {
        break missingId;
      }

      id = R.id.edit_socks_port;
      EditText editSocksPort = ViewBindings.findChildViewById(rootView, id);
      if (editSocksPort == null) {
        break missingId;
      }

      id = R.id.spinner_log_level;
      Spinner spinnerLogLevel = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLogLevel == null) {
        break missingId;
      }

      id = R.id.spinner_routing_mode;
      Spinner spinnerRoutingMode = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRoutingMode == null) {
        break missingId;
      }

      id = R.id.spinner_tun_stack;
      Spinner spinnerTunStack = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTunStack == null) {
        break missingId;
      }

      id = R.id.switch_dns_hijack;
      SwitchCompat switchDnsHijack = ViewBindings.findChildViewById(rootView, id);
      if (switchDnsHijack == null) {
        break missingId;
      }

      id = R.id.switch_doh_dns;
      SwitchCompat switchDohDns = ViewBindings.findChildViewById(rootView, id);
      if (switchDohDns == null) {
        break missingId;
      }

      id = R.id.switch_prefer_ipv6;
      SwitchCompat switchPreferIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (switchPreferIpv6 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even after all eight
      // children were found.
      return new ActivityKernelDebugBinding((LinearLayout) rootView, editFakeIpRange,
          editSocksPort, spinnerLogLevel, spinnerRoutingMode, spinnerTunStack, switchDnsHijack,
          switchDohDns, switchPreferIpv6);
    }
    // Reached only through a break; id still holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

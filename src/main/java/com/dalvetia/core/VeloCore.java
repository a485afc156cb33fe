package com.dalvetia.core;

import android.net.VpnService;

/**
 * JNI bridge to the native "velo" library.
 */
public final class VeloCore {
  static {
    // Runs when the class first initialises, and if loading fails every later use of the class
    // throws.
    System.loadLibrary("velo");
  }

  /** The VpnService instance bound for fd protection. Volatile for safe publication. */
  private static volatile VpnService sVpn;

  private VeloCore() {}

  /** Protect {@code fd} so that traffic on it bypasses the VPN; false if no VpnService is bound. */
  static boolean protectFd(int fd) {
    // Reading the volatile field once means a concurrent stop() cannot null it between the check
    // and the call.
    final VpnService v = sVpn;
    return v != null && v.protect(fd);
  }

  /**
   * Start the core; returns the native status code.
   */
  public static int start(String confPath, String ctlSocketPath) {
    return nativeStart(confPath, ctlSocketPath);
  }

  /** Stop the running core instance and unbind the VpnService; returns the native status code. */
  public static int stop() {
    final int rc = nativeStop();
    // Cleared only after the native stop returns, so protectFd calls made during shutdown still
    // reach the service.
    sVpn = null;
    return rc;
  }

  /** True while a core instance is running. */
  public static boolean isRunning() {
    return nativeIsRunning();
  }

  /**
   * Attach a TUN file descriptor to the running core.
   */
  public static boolean tunAttach(int fd, int mtu) {
    return nativeTunAttach(fd, mtu);
  }

  /** Detach the TUN fd from the running core. */
  public static void tunDetach() {
    nativeTunDetach();
  }

  /**
   * Version of the control protocol the native core speaks.
   */
  public static int ctlProtocolVersion() {
    return nativeCtlProtocolVersion();
  }

  /** Bind the active VpnService instance for fd protection. */
  public static void bindVpn(VpnService service) {
    // Replaces any earlier binding, and stop() clears it.
    sVpn = service;
  }

  private static native int nativeStart(String confPath, String ctlSocketPath);
  private static native int nativeStop();
  private static native boolean nativeIsRunning();
  private static native boolean nativeTunAttach(int fd, int mtu);
  private static native void nativeTunDetach();
  private static native int nativeCtlProtocolVersion();
}

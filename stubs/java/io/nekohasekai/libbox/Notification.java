/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** A notification the core asks the platform to show; the stand-in never sends one. */
public final class Notification {
}

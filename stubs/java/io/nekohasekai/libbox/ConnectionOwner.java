/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** Who owns a connection, as found by {@link PlatformInterface#findConnectionOwner}. */
public final class ConnectionOwner {
    private int userId = -1;
    private String androidPackageName = "";

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getAndroidPackageName() { return androidPackageName; }
    public void setAndroidPackageName(String androidPackageName) { this.androidPackageName = androidPackageName; }
}

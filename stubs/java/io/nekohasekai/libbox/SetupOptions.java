/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** Paths and command-server settings given once to {@link Libbox#setup}. */
public final class SetupOptions {
    private String basePath = "";
    private String workingPath = "";
    private String tempPath = "";
    private int commandServerListenPort;
    private String commandServerSecret = "";
    private boolean fixAndroidStack;

    public String getBasePath() { return basePath; }
    public void setBasePath(String basePath) { this.basePath = basePath; }

    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }

    public String getTempPath() { return tempPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }

    /** 0: the command server is reached in-process only (the stand-in has no socket at all). */
    public int getCommandServerListenPort() { return commandServerListenPort; }
    public void setCommandServerListenPort(int port) { this.commandServerListenPort = port; }

    public String getCommandServerSecret() { return commandServerSecret; }
    public void setCommandServerSecret(String secret) { this.commandServerSecret = secret; }

    /** Kept; the stand-in has no network stack to fix. */
    public void setFixAndroidStack(boolean fix) { this.fixAndroidStack = fix; }
}

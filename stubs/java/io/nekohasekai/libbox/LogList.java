/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The stand-in's own {@link LogIterator} over a copied list. */
final class LogList implements LogIterator {
    private final List<LogEntry> entries;
    private int index;

    LogList(List<LogEntry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    @Override
    public boolean hasNext() { return index < entries.size(); }

    @Override
    public LogEntry next() { return entries.get(index++); }
}

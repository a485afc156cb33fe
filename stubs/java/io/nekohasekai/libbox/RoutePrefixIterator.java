/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** A one-pass list of {@link RoutePrefix}. */
public final class RoutePrefixIterator {
    private final List<RoutePrefix> items;
    private int index;

    RoutePrefixIterator(List<RoutePrefix> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() { return index < items.size(); }

    public RoutePrefix next() { return items.get(index++); }
}

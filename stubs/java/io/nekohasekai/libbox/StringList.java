/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The stand-in's own {@link StringIterator} over a copied list. */
final class StringList implements StringIterator {
    private final List<String> items;
    private int index;

    StringList(List<String> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int len() { return items.size(); }

    @Override
    public boolean hasNext() { return index < items.size(); }

    @Override
    public String next() { return items.get(index++); }
}

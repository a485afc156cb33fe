// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns): the name being resolved.
package com.qiniu.android.dns;

public final class Domain {
    public final String domain;

    public Domain(String domain) {
        this.domain = domain;
    }
}

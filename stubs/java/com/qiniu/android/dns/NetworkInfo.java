// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns): the network the query goes out on
// (only the plain "normal" network is used here).
package com.qiniu.android.dns;

public final class NetworkInfo {
    public static final NetworkInfo normal = new NetworkInfo();

    private NetworkInfo() {
    }
}

// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns.local): the system resolver
// (InetAddress.getAllByName) as an IResolver.
package com.qiniu.android.dns.local;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AndroidDnsServer {
    private static final int TTL = 600; // the system gives no TTL

    private AndroidDnsServer() {
    }

    public static IResolver defaultResolver() {
        return new IResolver() {
            @Override
            public Record[] resolve(Domain domain, NetworkInfo info) throws IOException {
                InetAddress[] all;
                try {
                    all = InetAddress.getAllByName(domain.domain);
                } catch (UnknownHostException e) {
                    throw new IOException(e);
                }
                long now = System.currentTimeMillis() / 1000;
                Record[] out = new Record[all.length];
                for (int i = 0; i < all.length; i++) {
                    int type = all[i] instanceof Inet4Address ? Record.TYPE_A : Record.TYPE_AAAA;
                    out[i] = new Record(all[i].getHostAddress(), type, TTL, now);
                }
                return out;
            }
        };
    }
}

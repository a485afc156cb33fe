// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns): one answer of a resolver.
package com.qiniu.android.dns;

public final class Record {
    public static final int TYPE_A = 1;
    public static final int TYPE_CNAME = 5;
    public static final int TYPE_AAAA = 28;

    public final String value;
    public final int type;
    /** seconds */
    public final int ttl;
    /** seconds since the epoch, when the answer came */
    public final long timeStamp;

    public Record(String value, int type, int ttl, long timeStamp) {
        this.value = value;
        this.type = type;
        this.ttl = ttl;
        this.timeStamp = timeStamp;
    }

    public boolean isExpired(long nowSeconds) {
        return timeStamp + ttl < nowSeconds;
    }
}

// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns): asks its resolvers in order and returns
// the addresses of the first one that answers; answers are cached for their TTL.
package com.qiniu.android.dns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DnsManager {
    private final NetworkInfo info;
    private final IResolver[] resolvers;
    private final Map<String, Record[]> cache = new HashMap<>();

    public DnsManager(NetworkInfo info, IResolver[] resolvers) {
        this.info = info == null ? NetworkInfo.normal : info;
        this.resolvers = resolvers.clone();
    }

    public String[] query(String domain) throws IOException {
        return query(new Domain(domain));
    }

    public String[] query(Domain domain) throws IOException {
        String name = domain.domain;
        if (name == null || name.trim().isEmpty()) throw new IOException("empty domain " + name);
        name = name.trim();
        if (isIpLiteral(name)) return new String[]{name};

        long now = System.currentTimeMillis() / 1000;
        synchronized (cache) {
            Record[] hit = cache.get(name);
            if (hit != null && !hit[0].isExpired(now)) return addresses(hit);
            cache.remove(name);
        }

        IOException last = null;
        for (IResolver r : resolvers) {
            Record[] records;
            try {
                records = r.resolve(new Domain(name), info);
            } catch (IOException e) {
                last = e;
                continue;
            }
            if (records == null) continue;
            List<Record> ips = new ArrayList<>();
            for (Record rec : records) {
                if (rec.type == Record.TYPE_A || rec.type == Record.TYPE_AAAA) ips.add(rec);
            }
            if (ips.isEmpty()) continue;
            Record[] found = ips.toArray(new Record[0]);
            synchronized (cache) {
                cache.put(name, found);
            }
            return addresses(found);
        }
        if (last != null) throw last;
        return new String[0];
    }

    private static String[] addresses(Record[] records) {
        String[] out = new String[records.length];
        for (int i = 0; i < records.length; i++) out[i] = records[i].value;
        return out;
    }

    private static boolean isIpLiteral(String s) {
        return s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (s.contains(":") && s.matches("[0-9a-fA-F:.]+"));
    }
}

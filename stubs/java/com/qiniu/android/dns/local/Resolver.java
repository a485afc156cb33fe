// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns.local): a plain UDP DNS client that asks
// one server (port 53) for the A records of a name (RFC 1035 message format).
package com.qiniu.android.dns.local;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class Resolver implements IResolver {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PORT = 53;

    private static final int TIMEOUT_MS = 10_000;

    private final InetAddress address;

    public Resolver(InetAddress address) {
        this.address = address;
    }

    @Override
    public Record[] resolve(Domain domain, NetworkInfo info) throws IOException {
        int id = RANDOM.nextInt(0x10000);
        byte[] query = buildQuery(id, domain.domain);
        byte[] buf = new byte[1500];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(query, query.length, address, PORT));
            while (true) { // skip stray packets that are not the answer to this query
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                if (reply.getLength() >= 12 && u16(buf, 0) == id && reply.getAddress().equals(address)) {
                    return parse(buf, reply.getLength(), domain.domain);
                }
            }
        }
    }

    private static byte[] buildQuery(int id, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id >> 8);
        out.write(id);
        out.write(0x01); // RD
        out.write(0x00);
        out.write(new byte[]{0, 1, 0, 0, 0, 0, 0, 0}); // QDCOUNT=1
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            if (b.length > 63) throw new IOException("label too long in " + name);
            out.write(b.length);
            out.write(b);
        }
        out.write(0);
        out.write(new byte[]{0, 1, 0, 1}); // QTYPE=A, QCLASS=IN
        return out.toByteArray();
    }

    private static Record[] parse(byte[] m, int len, String name) throws IOException {
        int flags = u16(m, 2);
        if ((flags & 0x8000) == 0) throw new IOException("not a DNS response");
        int rcode = flags & 0x0F;
        if (rcode != 0) throw new IOException("DNS error rcode " + rcode + " for " + name);
        int qd = u16(m, 4), an = u16(m, 6);
        int[] pos = {12};
        for (int i = 0; i < qd; i++) {
            readName(m, len, pos);
            pos[0] += 4;
        }
        long now = System.currentTimeMillis() / 1000;
        List<Record> out = new ArrayList<>();
        for (int i = 0; i < an; i++) {
            readName(m, len, pos);
            int p = pos[0];
            if (p + 10 > len) throw new IOException("truncated DNS answer");
            int type = u16(m, p), cls = u16(m, p + 2);
            long ttl = ((long) u16(m, p + 4) << 16) | u16(m, p + 6);
            int rdlen = u16(m, p + 8);
            int rd = p + 10;
            if (rd + rdlen > len) throw new IOException("truncated DNS answer");
            pos[0] = rd + rdlen;
            if (cls != 1) continue;
            int t = (int) Math.min(ttl, Integer.MAX_VALUE);
            if (type == Record.TYPE_A && rdlen == 4) {
                String ip = (m[rd] & 0xff) + "." + (m[rd + 1] & 0xff) + "." + (m[rd + 2] & 0xff) + "." + (m[rd + 3] & 0xff);
                out.add(new Record(ip, Record.TYPE_A, t, now));
            } else if (type == Record.TYPE_CNAME) {
                int[] cp = {rd};
                out.add(new Record(readName(m, len, cp), Record.TYPE_CNAME, t, now));
            }
        }
        return out.toArray(new Record[0]);
    }

    /** Reads a (possibly compressed) name at pos[0] and moves pos[0] past it. */
    private static String readName(byte[] m, int len, int[] pos) throws IOException {
        StringBuilder sb = new StringBuilder();
        int p = pos[0];
        int end = -1;
        int jumps = 0;
        while (true) {
            if (p >= len) throw new IOException("bad DNS name");
            int l = m[p] & 0xff;
            if (l == 0) {
                p++;
                break;
            }
            if ((l & 0xC0) == 0xC0) {
                if (p + 1 >= len || ++jumps > 32) throw new IOException("bad DNS name pointer");
                if (end < 0) end = p + 2;
                p = ((l & 0x3F) << 8) | (m[p + 1] & 0xff);
                continue;
            }
            if (p + 1 + l > len) throw new IOException("bad DNS label");
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(m, p + 1, l, StandardCharsets.US_ASCII));
            p += 1 + l;
        }
        pos[0] = end >= 0 ? end : p;
        return sb.toString();
    }

    private static int u16(byte[] m, int p) {
        return ((m[p] & 0xff) << 8) | (m[p + 1] & 0xff);
    }
}

/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the TUN device is built with, read from the config's tun inbound: "mtu" (9000),
 * "address" (or the older "inet4_address"/"inet6_address"; 172.19.0.1/30 when none),
 * "auto_route", "route_address" (or "inet4_route_address"/"inet6_route_address"),
 * "include_package", "exclude_package" and "platform.http_proxy". The DNS server address is the
 * address after the first tun address (172.19.0.2 for 172.19.0.1/30), where the core would answer.
 * Each iterator getter gives a fresh iterator.
 */
public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;
    private final boolean httpProxyEnabled;
    private final String httpProxyServer;
    private final int httpProxyServerPort;

    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        addPrefixes(inbound, "address", inet4Address, inet6Address);
        addPrefixes(inbound, "inet4_address", inet4Address, inet6Address);
        addPrefixes(inbound, "inet6_address", inet4Address, inet6Address);
        if (inet4Address.isEmpty() && inet6Address.isEmpty()) {
            inet4Address.add(new RoutePrefix("172.19.0.1", 30));
        }
        autoRoute = inbound.optBoolean("auto_route", false);
        addPrefixes(inbound, "route_address", inet4RouteAddress, inet6RouteAddress);
        addPrefixes(inbound, "inet4_route_address", inet4RouteAddress, inet6RouteAddress);
        addPrefixes(inbound, "inet6_route_address", inet4RouteAddress, inet6RouteAddress);
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject httpProxy = platform == null ? null : platform.optJSONObject("http_proxy");
        httpProxyEnabled = httpProxy != null && httpProxy.optBoolean("enabled", false);
        httpProxyServer = httpProxy == null ? "" : httpProxy.optString("server", "");
        httpProxyServerPort = httpProxy == null ? 0 : httpProxy.optInt("server_port", 0);
    }

    /** The options of the config's first tun inbound, or null when it has none. */
    static TunOptions fromConfig(JSONObject config) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) return null;
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) return new TunOptions(inbound);
        }
        return null;
    }

    public int getMTU() { return mtu; }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4Address); }

    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6Address); }

    public boolean getAutoRoute() { return autoRoute; }

    public StringBox getDNSServerAddress() throws Exception {
        RoutePrefix first = !inet4Address.isEmpty() ? inet4Address.get(0) : inet6Address.get(0);
        byte[] bytes = InetAddress.getByName(first.address()).getAddress();
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (++bytes[i] != 0) break;
        }
        return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
    }

    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(inet4RouteAddress); }

    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(inet6RouteAddress); }

    public StringIterator getIncludePackage() { return new StringList(includePackage); }

    public StringIterator getExcludePackage() { return new StringList(excludePackage); }

    public boolean isHTTPProxyEnabled() { return httpProxyEnabled; }

    public String getHTTPProxyServer() { return httpProxyServer; }

    public int getHTTPProxyServerPort() { return httpProxyServerPort; }

    /** A string or a list of strings under key, or none. */
    private static List<String> strings(JSONObject object, String key) throws JSONException {
        List<String> result = new ArrayList<>();
        Object value = object.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } else if (value != null && value != JSONObject.NULL) {
            result.add(value.toString());
        }
        return result;
    }

    /** Sorts the prefixes under key into IPv4 and IPv6; a bare address is a host prefix. */
    private static void addPrefixes(JSONObject object, String key, List<RoutePrefix> v4,
                                    List<RoutePrefix> v6) throws Exception {
        for (String text : strings(object, key)) {
            int slash = text.indexOf('/');
            String address = slash < 0 ? text.trim() : text.substring(0, slash).trim();
            boolean ipv6 = address.contains(":");
            if (!(ipv6 ? address.matches("[0-9A-Fa-f:.]+") : address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) {
                throw new IllegalArgumentException("not an IP address in " + key + ": " + text);
            }
            int prefix = slash < 0 ? (ipv6 ? 128 : 32) : Integer.parseInt(text.substring(slash + 1).trim());
            if (prefix < 0 || prefix > (ipv6 ? 128 : 32)) {
                throw new IllegalArgumentException("bad prefix in " + key + ": " + text);
            }
            (ipv6 ? v6 : v4).add(new RoutePrefix(address, prefix));
        }
    }
}

// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): stores each cookie as a
// JSON string in the "CookiePersistence" SharedPreferences, keyed by the cookie's identity.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SharedPrefsCookiePersistor {
    private static final Gson GSON = new Gson();
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        this(context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE));
    }

    public SharedPrefsCookiePersistor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public List<Cookie> loadAll() {
        List<Cookie> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (!(e.getValue() instanceof String)) continue;
            try {
                // Values are Gson JSON here, while the library stores each cookie as a hex-encoded
                // Java-serialized object, so an entry written by the library fails to parse and is
                // skipped.
                out.add(GSON.fromJson((String) e.getValue(), Stored.class).toCookie());
            } catch (RuntimeException ignored) {
                // unreadable entry: skip it
            }
        }
        return out;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys of host-only cookies end in "|host" here, which the library's keys do not have.
        for (Cookie c : cookies) editor.putString(SetCookieCache.identity(c), GSON.toJson(new Stored(c)));
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        if (cookies.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie c : cookies) editor.remove(SetCookieCache.identity(c));
        editor.apply();
    }

    private static final class Stored {
        String name, value, domain, path;
        long expiresAt;
        boolean secure, httpOnly, hostOnly, persistent;

        Stored(Cookie c) {
            name = c.name();
            value = c.value();
            domain = c.domain();
            path = c.path();
            expiresAt = c.expiresAt();
            secure = c.secure();
            httpOnly = c.httpOnly();
            hostOnly = c.hostOnly();
            persistent = c.persistent();
        }

        Cookie toCookie() {
            Cookie.Builder b = new Cookie.Builder().name(name).value(value).path(path);
            if (hostOnly) b.hostOnlyDomain(domain);
            else b.domain(domain);
            if (persistent) b.expiresAt(expiresAt);
            if (secure) b.secure();
            if (httpOnly) b.httpOnly();
            return b.build();
        }
    }
}

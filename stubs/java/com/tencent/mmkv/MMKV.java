// Stand-in for MMKV (com.tencent.mmkv): its native code runs only on Android. A typed key-value
// store per id, kept in memory and written through to <filesDir>/mmkv/<id>.properties (atomic
// rename) on every change. Only the members the app calls. One JVM: the process mode is ignored.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final String DEFAULT_ID = "mmkv.default";
    private static final Map<String, MMKV> instances = new HashMap<>();
    private static String rootDir;

    /** Sets the store folder to {@code <filesDir>/mmkv} and returns it. */
    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        // A new folder (a new app instance in the same JVM): every store already handed out
        // follows it, so objects that hold one keep seeing the same data as new callers.
        for (MMKV kv : instances.values()) {
            File moved = new File(rootDir, fileName(kv.id));
            synchronized (kv) {
                if (moved.equals(kv.file)) continue;
                kv.file = moved;
                kv.values.clear();
                kv.load();
            }
        }
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(mmapID, new File(rootDir, fileName(mmapID)));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    private static String fileName(String id) {
        // ids are free text: keep the file name safe
        return id.matches("[A-Za-z0-9._-]+") ? id + ".properties"
                : Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes()) + ".properties";
    }

    private final String id;
    private File file;
    private final Map<String, Object> values = new HashMap<>();

    private MMKV(String id, File file) {
        this.id = id;
        this.file = file;
        load();
    }

    // ---- encode / decode ----

    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new LinkedHashSet<>(value));
    }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return defaultValue;
    }

    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : n.intValue();
    }

    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : n.longValue();
    }

    public float decodeFloat(String key) { return decodeFloat(key, 0f); }
    public float decodeFloat(String key, float defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : n.floatValue();
    }

    public double decodeDouble(String key) { return decodeDouble(key, 0d); }
    public double decodeDouble(String key, double defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : n.doubleValue();
    }

    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String defaultValue) {
        Object v = get(key);
        if (v == null || v instanceof Set) return defaultValue;
        return v.toString();
    }

    public Set<String> decodeStringSet(String key) { return decodeStringSet(key, null); }
    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : defaultValue;
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) save();
    }

    public synchronized String[] allKeys() {
        return values.isEmpty() ? null : values.keySet().toArray(new String[0]);
    }

    // ---- SharedPreferences ----

    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public String getString(String key, String defValue) { return decodeString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return decodeStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return decodeInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return decodeLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return decodeFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return decodeBool(key, defValue); }
    @Override public boolean contains(String key) { return containsKey(key); }
    @Override public Editor edit() { return this; }

    /** Listeners are not kept (the app registers none). */
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
    /**
     * Both listener methods do nothing in this stub, unlike MMKV, whose register and unregister
     * methods throw UnsupportedOperationException, so a listener passed here is silently never
     * called.
     */
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

    // ---- SharedPreferences.Editor: every put is written at once, as in MMKV ----

    @Override public Editor putString(String key, String value) { encode(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> values) { encode(key, values); return this; }
    @Override public Editor putInt(String key, int value) { encode(key, value); return this; }
    @Override public Editor putLong(String key, long value) { encode(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { encode(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
    @Override public Editor remove(String key) { removeValueForKey(key); return this; }
    @Override public synchronized Editor clear() { values.clear(); save(); return this; }
    @Override public boolean commit() { return true; }
    @Override public void apply() {}

    // ---- storage ----

    private synchronized Object get(String key) {
        return values.get(key);
    }

    private Number number(String key) {
        Object v = get(key);
        if (v instanceof Number) return (Number) v;
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
        return save();
    }

    // file format: key = <type letter>:<value>; a string set is its members, each Base64, joined by ','
    private void load() {
        if (!file.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : p.stringPropertyNames()) {
            String raw = p.getProperty(key);
            if (raw.length() < 2 || raw.charAt(1) != ':') continue;
            String v = raw.substring(2);
            try {
                switch (raw.charAt(0)) {
                    case 'Z': values.put(key, Boolean.parseBoolean(v)); break;
                    case 'I': values.put(key, Integer.parseInt(v)); break;
                    case 'J': values.put(key, Long.parseLong(v)); break;
                    case 'F': values.put(key, Float.parseFloat(v)); break;
                    case 'D': values.put(key, Double.parseDouble(v)); break;
                    case 'S': values.put(key, v); break;
                    case 'T': {
                        Set<String> set = new LinkedHashSet<>();
                        for (String s : v.split(",")) {
                            if (!s.isEmpty()) set.add(new String(Base64.getDecoder().decode(s), "UTF-8"));
                        }
                        values.put(key, set);
                        break;
                    }
                    default: break;
                }
            } catch (RuntimeException | IOException ignored) {
                // a damaged entry is dropped
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean save() {
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String enc;
            if (v instanceof Boolean) enc = "Z:" + v;
            else if (v instanceof Integer) enc = "I:" + v;
            else if (v instanceof Long) enc = "J:" + v;
            else if (v instanceof Float) enc = "F:" + v;
            else if (v instanceof Double) enc = "D:" + v;
            else if (v instanceof Set) {
                StringBuilder sb = new StringBuilder("T:");
                for (String s : (Set<String>) v) {
                    if (sb.length() > 2) sb.append(',');
                    sb.append(Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                }
                enc = sb.toString();
            } else enc = "S:" + v;
            p.setProperty(e.getKey(), enc);
        }
        File dir = file.getParentFile();
        try {
            dir.mkdirs();
            File tmp = File.createTempFile(file.getName(), ".tmp", dir);
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "MMKV " + id);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

// Stand-in for the Bukkit API: a section of a configuration with dotted paths; the root may hold defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /**
     * Lists only the keys set in this section, unlike Bukkit, which also lists the defaults' keys
     * when copyDefaults is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        Object v = own(path);
        return v != null ? v : defaultOf(path);
    }

    public Object get(String path, Object def) {
        Object v = own(path);
        return v != null ? v : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.values.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                next = new ConfigurationSection(s, parts[i]);
                s.values.put(parts[i], next);
            }
            s = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            s.values.remove(key);
        } else if (value instanceof ConfigurationSection || value instanceof Map) {
            ConfigurationSection copy = new ConfigurationSection(s, key);
            s.values.put(key, copy);
            Map<?, ?> from = value instanceof ConfigurationSection c ? c.values : (Map<?, ?>) value;
            from.forEach((k, v) -> copy.set(String.valueOf(k), v));
        } else {
            s.values.put(key, value);
        }
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? null : v.toString();
    }

    public int getInt(String path) {
        return getInt(path, defaultOf(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, defaultOf(path) instanceof Number n ? n.doubleValue() : 0);
    }

    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, defaultOf(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    private Object own(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.values.get(parts[i]) instanceof ConfigurationSection next)) {
                return null;
            }
            s = next;
        }
        return s.values.get(parts[parts.length - 1]);
    }

    private Object defaultOf(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}

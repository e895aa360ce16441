// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. Keys keep their insertion (file) order; a path such as {@code a.b.c}
 * walks child sections; a value missing here falls back to the root's defaults.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * The separator is fixed at '.' here, whereas Bukkit reads it from the root's
     * options().pathSeparator(), so a configuration using another separator is not imitated.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Creates the root section; only a {@link Configuration} may be a root. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /** The keys of {@link #getValues}, in the same order. */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        collectValues(result, this, "", deep);
        return result;
    }

    private static void collectValues(Map<String, Object> output, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            output.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectValues(output, child, key + SEPARATOR, true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // This walk follows only sections stored in this map, so a first key that exists only in
        // the defaults gives def with no side effect; Bukkit walks through
        // getConfigurationSection, which first creates that empty section here.
        int end = path.indexOf(SEPARATOR);
        if (end < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        ConfigurationSection section = childSection(path.substring(0, end));
        return section == null ? def : section.get(path.substring(end + 1), def);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, whereas Bukkit's set throws
        // IllegalArgumentException for an empty path.
        int end = path.indexOf(SEPARATOR);
        if (end < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        ConfigurationSection section = childSection(path.substring(0, end));
        if (section == null) {
            if (value == null) {
                return;
            }
            section = createSection(path.substring(0, end));
        }
        section.set(path.substring(end + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path makes a child under the key "" here, whereas Bukkit throws
        // IllegalArgumentException for an empty path.
        int end = path.indexOf(SEPARATOR);
        if (end < 0) {
            MemorySection result = new MemorySection(this, path);
            map.put(path, result);
            return result;
        }
        ConfigurationSection section = childSection(path.substring(0, end));
        if (section == null) {
            section = createSection(path.substring(0, end));
        }
        return section.createSection(path.substring(end + 1));
    }

    /** The child section stored under a single key of this section (defaults not consulted). */
    private ConfigurationSection childSection(String key) {
        return map.get(key) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean bool ? bool : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number number ? number.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List<?> list ? list : def;
    }

    /** Strings and boxed primitives of the list, as text; other elements are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object element : list) {
            // Any Number passes this test, a BigDecimal for example; Bukkit keeps only strings and
            // the eight primitive wrapper types.
            if (element instanceof String || element instanceof Number || element instanceof Boolean
                    || element instanceof Character) {
                result.add(String.valueOf(element));
            }
        }
        return result;
    }

    /**
     * The section at the path; if only the defaults have one, an empty section is created here
     * (its own lookups still fall back to the defaults).
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        value = get(path, getDefault(path));
        return value instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        if (this == root) {
            return defaults;
        }
        return defaults.isConfigurationSection(fullPath) ? defaults.getConfigurationSection(fullPath) : null;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        return parentPath.isEmpty() ? key : parentPath + SEPARATOR + key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}

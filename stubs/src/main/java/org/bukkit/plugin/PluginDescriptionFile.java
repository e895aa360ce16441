// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** A plug-in's plugin.yml: name, main class, version, dependencies, commands and permissions. */
public final class PluginDescriptionFile {
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private String name;
    private String main;
    private String version;
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException ex) {
            throw new InvalidDescriptionException(ex, "Invalid plugin.yml");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("Plugin description file is empty or not properly structured. Is " + loaded);
        }
        loadMap(map);
    }

    /** A description without a plugin.yml (the stand-in server's built-in plug-ins). */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        // Unlike Bukkit, which throws IllegalArgumentException when the name fails VALID_NAME,
        // this stub accepts any name and only swaps spaces for underscores.
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /**
     * Only name, version, main, commands, depend, softdepend, default-permission and permissions
     * are read here; Bukkit's parser also reads entries such as loadbefore, authors, description
     * and api-version, which this stub ignores.
     */
    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        name = required(map, "name");
        if (!VALID_NAME.matcher(name).matches()) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        name = name.replace(' ', '_');
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> command : commandMap.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> properties.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(command.getKey()), properties);
            }
        }
        depend = nameList(map, "depend");
        softDepend = nameList(map, "softdepend");
        PermissionDefault defaultPermission = Permission.DEFAULT_PERMISSION;
        if (map.get("default-permission") != null) {
            defaultPermission = permissionDefault(map.get("default-permission"), "default-permission");
        }
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> node : permissionMap.entrySet()) {
                permissions.add(loadPermission(String.valueOf(node.getKey()), node.getValue(), defaultPermission));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static List<String> nameList(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Iterable<?> names)) {
            throw new InvalidDescriptionException(key + " is of wrong type");
        }
        List<String> result = new ArrayList<>();
        for (Object entry : names) {
            result.add(String.valueOf(entry).replace(' ', '_'));
        }
        return List.copyOf(result);
    }

    private static PermissionDefault permissionDefault(Object value, String node) throws InvalidDescriptionException {
        PermissionDefault result = PermissionDefault.getByName(value.toString());
        if (result == null) {
            throw new InvalidDescriptionException("'default' of " + node + " contained unknown value: " + value);
        }
        return result;
    }

    private static Permission loadPermission(String node, Object data, PermissionDefault def)
            throws InvalidDescriptionException {
        // Only a permission's default is read; its description and children, which Bukkit loads
        // into the Permission, are dropped here.
        if (data instanceof Map<?, ?> properties && properties.get("default") != null) {
            def = permissionDefault(properties.get("default"), node);
        }
        return new Permission(node, def);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The fully qualified name of the plug-in's JavaPlugin subclass. */
    public String getMain() {
        return main;
    }

    /** Plug-ins that must be enabled before this one. */
    public List<String> getDepend() {
        return depend;
    }

    /** Plug-ins that, if present, are enabled before this one. */
    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Each command's name mapped to its plugin.yml entries (usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}

// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A permission node declared by a plug-in. */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children;
    private final PermissionDefault defaultValue;
    private final String description;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = children == null ? new LinkedHashMap<>() : children;
    }

    public String getName() {
        return name;
    }

    /** Child nodes granted (true) or denied (false) along with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }
}

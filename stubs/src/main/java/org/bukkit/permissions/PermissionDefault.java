// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Who holds a permission that nobody granted or denied explicitly. */
public enum PermissionDefault {
    TRUE("true"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin");

    private static final Map<String, PermissionDefault> LOOKUP = new HashMap<>();

    static {
        for (PermissionDefault value : values()) {
            for (String name : value.names) {
                LOOKUP.put(name, value);
            }
        }
    }

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case OP -> op;
        };
    }

    /** Reads plugin.yml spellings such as {@code true}, {@code op}, {@code is op}; null when unknown. */
    public static PermissionDefault getByName(String name) {
        return LOOKUP.get(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", ""));
    }

    @Override
    public String toString() {
        return names[0];
    }
}

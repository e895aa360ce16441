// Stand-in of the Paper server (not the real one): operators and permission nodes.
package standin.server;

import org.bukkit.permissions.Permission;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per player (by UUID, so it survives quit and join): the op flag and nodes set explicitly. A node
 * nobody set follows its plugin.yml default (true, false, op, not op); an undeclared node is op only.
 */
public final class Permissions {
    private final StandInPluginManager plugins;
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();

    Permissions(StandInPluginManager plugins) {
        this.plugins = plugins;
    }

    public boolean isOp(UUID player) {
        return ops.contains(player);
    }

    public void setOp(UUID player, boolean op) {
        if (op) {
            ops.add(player);
        } else {
            ops.remove(player);
        }
    }

    /** Sets the node for the player; null unsets it. */
    public void set(UUID player, String node, Boolean value) {
        Map<String, Boolean> own = nodes.computeIfAbsent(player, key -> new ConcurrentHashMap<>());
        if (value == null) {
            own.remove(node.toLowerCase(Locale.ROOT));
        } else {
            own.put(node.toLowerCase(Locale.ROOT), value);
        }
    }

    public boolean has(UUID player, String node) {
        Boolean explicit = nodes.getOrDefault(player, Map.of()).get(node.toLowerCase(Locale.ROOT));
        if (explicit != null) {
            return explicit;
        }
        Permission declared = plugins.getPermission(node);
        return declared != null ? declared.getDefault().getValue(isOp(player)) : isOp(player);
    }
}

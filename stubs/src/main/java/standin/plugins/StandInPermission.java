// Stand-in of the Vault plug-in (not the real one): its permission provider, backed by the server's permissions.
package standin.plugins;

import net.milkbowl.vault.permission.Permission;
import org.bukkit.plugin.Plugin;

public final class StandInPermission extends Permission {
    private final Plugin vault;

    public StandInPermission(Plugin vault) {
        this.vault = vault;
    }

    @Override
    public String getName() {
        return "StandInPerms";
    }

    @Override
    public boolean isEnabled() {
        return vault.isEnabled();
    }
}

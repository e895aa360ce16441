// Stand-in of the Vault plug-in (not the real one), built into the stand-in server.
package standin.plugins;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers its economy and permission provider with the services manager when it enables. */
public final class VaultPlugin extends JavaPlugin {
    private StandInEconomy economy;
    private boolean permission;

    /** Called by the server before enabling: the economy to register (null for none) and whether a permission provider is. */
    public void provide(StandInEconomy economy, boolean permission) {
        this.economy = economy;
        this.permission = permission;
    }

    public StandInEconomy economy() {
        return economy;
    }

    @Override
    public void onEnable() {
        if (economy != null) {
            getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        }
        if (permission) {
            getServer().getServicesManager().register(Permission.class, new StandInPermission(this), this,
                    ServicePriority.Normal);
        }
    }
}

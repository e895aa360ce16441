// Stand-in of the Vault API (not the real plug-in): only what DeathPenalty calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, registered with the ServicesManager. */
public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}

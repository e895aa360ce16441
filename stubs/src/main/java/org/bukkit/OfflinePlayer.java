// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    /** The online player, or null when this player is offline. */
    Player getPlayer();
}

// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    boolean setOwner(String owner);

    boolean setOwningPlayer(OfflinePlayer owner);

    void setOwnerProfile(PlayerProfile profile);
}

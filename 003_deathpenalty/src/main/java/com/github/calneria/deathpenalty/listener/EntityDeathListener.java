/*
 * Clears the item drops and sets dropped experience to zero for any dying entity whose name
 * contains SpawnMobs.WithName.PrefixName, but only while SpawnMobs.DisableMobsDrop is true.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class EntityDeathListener implements Listener {

    private DeathPenaltyPlugin plugin;

    public EntityDeathListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onCustomMobsDeath(EntityDeathEvent event) {

        FileConfiguration config = plugin.getConfig();

        if(config.getBoolean("SpawnMobs.DisableMobsDrop")) {

            // This is a substring match on the same prefix that PlayerDeathListener puts in the
            // custom names of the mobs it spawns; the key must exist or requireNonNull throws.
            boolean hasName = event.getEntity().getName().contains(Objects.requireNonNull(config.getString("SpawnMobs.WithName.PrefixName")));

            if (hasName) {
                event.getDrops().clear();
                event.setDroppedExp(0);
            }

        }

    }

}

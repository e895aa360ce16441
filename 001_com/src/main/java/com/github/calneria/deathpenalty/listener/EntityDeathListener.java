/*
 * Strips item drops and experience from mobs that carry this plugin's marker tag when they die,
 * but only while spawning such mobs is enabled in settings. The constructor registers the listener
 * itself, so creating one instance is enough to hook it up. The handler checks the global switch,
 * reads a string from the entity's persistent data under a key in this plugin's namespace, and
 * clears drops only when the stored value matches and the drop-disabling setting is on.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public class EntityDeathListener implements Listener {
    private final DeathPenaltyPlugin plugin;

    public EntityDeathListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onCustomMobsDeath(EntityDeathEvent event) {
        if (!Settings.getBoolean("SpawnMobs.Enable")) {
            return;
        }
        Entity entity = event.getEntity();
        PersistentDataContainer persistentData = entity.getPersistentDataContainer();
        // A tag stored under another namespace does not match here; a missing tag yields null,
        // which Objects.equals treats as a mismatch, so ordinary mobs return early.
        @Nullable String data = persistentData.get(new NamespacedKey(plugin, "bungul"), PersistentDataType.STRING);
        if (!Objects.equals(data, "deathpenaltymonster")) {
            return;
        }
        // The test is inverted: when DisableMobsDrop is false the method returns and the mob keeps
        // its normal drops and experience.
        if (!Settings.getBoolean("SpawnMobs.DisableMobsDrop")) { // If disabled
            DeathPenaltyPlugin.debug("Custom mobs can drop item's.");
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);  // drop 0 exp
        DeathPenaltyPlugin.debug("Custom mobs not drop item's.");
    }
}

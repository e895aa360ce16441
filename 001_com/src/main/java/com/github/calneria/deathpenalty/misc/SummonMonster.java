/*
 * Spawns a mob for a dead player and tags it in persistent data with a fixed string under the
 * "bungul" key. The mob type comes from config and falls back to ZOMBIE. Optional settings add a
 * templated name, a leather helmet and a custom max health. The name template can use the player,
 * the killer, the world and the mob type.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class SummonMonster {

	private static volatile NamespacedKey BUNGUL_KEY;

	private static NamespacedKey getBungulKey() {
		if (BUNGUL_KEY == null) {
			// Built lazily because it needs the plugin instance.
			BUNGUL_KEY = new NamespacedKey(DeathPenaltyPlugin.getInstance(), "bungul");
		}
		return BUNGUL_KEY;
	}

	public static void Spawn(Player player, Location loc) {
		if (player == null || loc == null || loc.getWorld() == null) {
			return;
		}

		String mobTypeStr = Settings.getConfigString("SpawnMobs.MobType");
		EntityType type = EntityType.ZOMBIE;
		if (mobTypeStr != null) {
			try {
				type = EntityType.valueOf(mobTypeStr.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				DeathPenaltyPlugin.getInstance().getLogger()
						.warning("Invalid MobType in config.yml: " + mobTypeStr + ", defaulting to ZOMBIE");
			}
		}

		// The spawn uses the player's current world with the coordinates of loc.
		Entity entity = player.getWorld().spawnEntity(loc, type);

		PersistentDataContainer persistentData = entity.getPersistentDataContainer();
		// The fixed string under this key marks the entity as one spawned by this class.
		persistentData.set(getBungulKey(), PersistentDataType.STRING, "deathpenaltymonster");

		if (Settings.getBoolean("SpawnMobs.WithName.Enable")) {
			String prefixName = Settings.getConfigString("SpawnMobs.WithName.PrefixName");
			// A blank or whitespace-only prefix is treated like a missing one.
			if (prefixName == null || prefixName.trim().isEmpty()) {
				prefixName = "<red>☠ <gray>Ghost of <white>%player%";
			}

			// A player killer comes first, then the damager from the last entity damage, and
			// "Environment" otherwise.
			String killerName = "Environment";
			if (player.getKiller() != null) {
				killerName = player.getKiller().getName();
			} else if (player.getLastDamageCause() instanceof EntityDamageByEntityEvent edbe) {
				killerName = edbe.getDamager().getName();
			}

			String formattedName = prefixName
					.replace("%player%", player.getName())
					.replace("%killer%", killerName)
					.replace("%world%", loc.getWorld() != null ? loc.getWorld().getName() : "")
					.replace("%mob%", type.name());

			entity.setCustomName(MessageUtils.colorAll(formattedName));
			entity.setCustomNameVisible(true);

			DeathPenaltyPlugin
					.debug(player.getName() + " Death and Spawn monster with name : " + entity.getCustomName());
		}

		// Equipment and attributes apply only to living entities; other configured types just get
		// the tag and name.
		if (entity instanceof LivingEntity mob) {
			if (Settings.getBoolean("SpawnMobs.WithHelmet")) {
				if (mob.getEquipment() != null) {
					mob.getEquipment().setHelmet(new ItemStack(Material.LEATHER_HELMET));
					DeathPenaltyPlugin.debug(player.getName() + " Death and Spawn monster with helmet");
				}
			}

			if (Settings.getBoolean("SpawnMobs.CustomMobsHealth.Enable")) {

				AttributeInstance maxHealthAttribute = mob.getAttribute(Attribute.MAX_HEALTH);
				if (maxHealthAttribute != null) {
					double maxHealth = Settings.getDouble("SpawnMobs.CustomMobsHealth.MaxHealth");
					if (maxHealth > 0) {
						// The base value is raised before setHealth, because setting health above
						// the current maximum would throw. A configured value of zero or less
						// leaves health unchanged.
						maxHealthAttribute.setBaseValue(maxHealth);
						mob.setHealth(maxHealth);
						DeathPenaltyPlugin.debug(
								player.getName() + " Death and Spawn monster with MaxHealth : " + maxHealth);
					}
				}

			}
		}
	}
}

/*
 * Handles respawn for non-op players who have a stored death record. It checks the recorded death
 * world against the enabled list, then reads the lost amount and restores and deletes the record
 * in one asynchronous task. It reports the loss in the configured message style and, if enabled,
 * schedules RespawnRunner five ticks later to adjust health, food and potions.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.runner.RespawnRunner;
import com.github.calneria.deathpenalty.utils.actionbar.CreateActionBar;
import com.github.calneria.deathpenalty.utils.bossbar.BossBarHandler;
import com.github.calneria.deathpenalty.utils.bossbar.CreateBossBar;

import java.util.List;
import java.util.Objects;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerRespawnListener implements Listener {

	private final DeathPenaltyPlugin plugin;

	public PlayerRespawnListener(DeathPenaltyPlugin plugin) {
		this.plugin = plugin;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		Player player = event.getPlayer();
		if (player.isOp())
			return;
		// Read synchronously on the respawn event; this is the world saved by the death listener,
		// or null if none is stored.
		String deathWorld = new ProcessDB(plugin).getWorldLocation(player);
		if (deathWorld != null) {
			DeathPenaltyPlugin.debug(player.getName() + " recently death on " + deathWorld);
		}
		List<String> enabledWorlds = plugin.getConfig().getStringList("EnabledWorlds");
		// A null world matches no entry, so players with no stored record are left untouched.
		if (enabledWorlds.contains(deathWorld)) {
			plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
				double lostMoney = new ProcessDB(plugin).getMoneyLost(player);
				// restore and delete the stored death record, in the same task and only after the
				// lost amount has been read
				new ProcessDB(plugin).restoreAndDelete(player, deathWorld);
				// A zero loss sends no message.
				if (lostMoney != 0d) {
					sendMessageDeath(player, lostMoney);
				}
			});
			// The async task above is already scheduled, so returning here still restores the
			// record and sends the message.
			if (!Settings.getBoolean("ModifyFoodandHealth")) {
				DeathPenaltyPlugin.debug(player.getName() + " Death and ReSpawn without modify food and health");
				return;
			}
			// The 5-tick delay lets the respawn finish before health and food are overwritten.
			new RespawnRunner(event.getPlayer(), plugin).runTaskLater(plugin, 5L);
		}
	}

	/**
	 * Each key under RespawnPotionEffect must be a valid effect name; an unknown name makes
	 * requireNonNull throw and stops the remaining effects.
	 */
	public static void addPotion(Player player) {
		for (String potion : Objects.requireNonNull(Settings.getConfig().getConfigurationSection("RespawnPotionEffect"))
				.getKeys(false)) {
			// Duration is set in seconds and converted to ticks, and the amplifier is 1-based in
			// config, e.g. Duration 10 and Amplifier 2 become 200 ticks at amplifier 1.
			int duration = Settings.getINT("RespawnPotionEffect." + potion + ".Duration") * 20;
			int amplifier = Settings.getINT("RespawnPotionEffect." + potion + ".Amplifier") - 1;
			player.addPotionEffect(new PotionEffect(Objects.requireNonNull(PotionEffectType.getByName(potion)), duration,
					amplifier));
		}
	}

	/**
	 * Only CHAT, BOSSBAR and ACTION_BAR send anything; any other or missing type sends nothing.
	 */
	public void sendMessageDeath(Player player, double lostMoney) {

		String message_type = GetMessageConfig.getConfigMsg().getString("MessageDeathType");
		String deathMessage = GetMessageConfig.getDeathMessage(lostMoney);
		if (Objects.equals(message_type, "CHAT")) {
			player.sendMessage(deathMessage);
		}
		if (Objects.equals(message_type, "BOSSBAR")) {
			CreateBossBar bar = new CreateBossBar(BarColor.BLUE, BarStyle.SOLID).get().title(deathMessage);
			new BossBarHandler(plugin).sendBar(bar.build(), 7, player);
		}
		if (Objects.equals(message_type, "ACTION_BAR")) {
			new CreateActionBar(plugin).sendActionbar(player, deathMessage, 7);
		}
	}
}

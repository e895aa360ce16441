/*
 * Turns part of a dying player's experience into a penalty: it converts level and progress into
 * total points, splits them into lost and kept by a percent, and writes the result into the death
 * event. The action setting either deletes the lost points, drops them as orbs, or drops them as
 * one item through DropItems.dropExp. The level helpers use the standard piecewise experience
 * formulas, and getLevelFromExp inverts getExpAtLevel.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;

import org.bukkit.GameRule;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DropLevelEXP {

	public static void dropingLevelEXP(Player player, PlayerDeathEvent event, Float percent) {

		if (percent == null || percent <= 0) {
			return;
		}

		float percentEXP;

		// Percents above 100 are clamped to 100, so at most the whole total is lost.
		if (percent > 100) {
			percentEXP = 100;
		} else {
			percentEXP = percent;
		}

		int totalExp = getPlayerTotalExp(player);
		DeathPenaltyPlugin.debug("Player " + player.getName() + " level: " + player.getLevel() + ", totalExp: "
				+ totalExp + ", percent: " + percentEXP + "%");

		if (totalExp <= 0) {
			return;
		}

		// For example, 352 total points at 25% loses 88 and keeps 264.
		int expToLose = (int) Math.round(totalExp * (percentEXP / 100.0));
		expToLose = Math.min(totalExp, expToLose);
		int expToKeep = Math.max(0, totalExp - expToLose);

		DeathPenaltyPlugin.debug("EXP to lose: " + expToLose + ", EXP to keep: " + expToKeep);

		boolean keepInventory = Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY));
		String action = Settings.getConfigString("EXPDropModifier.Action", "drop");

		// All three words select deletion; any other value, including the default, is treated as a
		// drop.
		boolean isDeleteAction = "delete".equalsIgnoreCase(action) || "remove".equalsIgnoreCase(action)
				|| "hapus".equalsIgnoreCase(action);

		if (isDeleteAction) {

			// Deletion sets dropped exp to zero and still sets the kept amount, so the lost part
			// disappears entirely.
			event.setDroppedExp(0);
			event.setKeepLevel(false);
			applyPlayerExp(event, expToKeep);
			DeathPenaltyPlugin
					.debug("EXP Penalty Action: DELETE. Removed " + expToLose + " exp permanently, keeping " + expToKeep);
			return;
		}

		boolean dropAsItem = Settings.getBoolean("EXPDropModifier.DropAsItem.Enable", false);

		if (keepInventory) {

			event.setKeepLevel(false);
			applyPlayerExp(event, expToKeep);

			if (dropAsItem) {
				event.setDroppedExp(0);
				// The item is dropped at the player's current location, not at a location taken
				// from the event.
				DropItems.dropExp(player, expToLose, player.getLocation());
			} else {
				event.setDroppedExp(expToLose);
			}
		} else {

			// Without keepInventory the kept amount is written only when this option is on;
			// otherwise the event's own level and exp settings stay as they are.
			if (Settings.getBoolean("EXPDropModifier.KeepRemainingExp", false)) {
				event.setKeepLevel(false);
				applyPlayerExp(event, expToKeep);
			}

			if (dropAsItem) {
				event.setDroppedExp(0);
				DropItems.dropExp(player, expToLose, player.getLocation());
			} else {
				event.setDroppedExp(expToLose);
			}
		}
	}

	/**
	 * For example, 48 points gives level 4 (40 points) plus 8 points toward level 5. Callers clear
	 * keepLevel first: it would keep all experience and override these values.
	 */
	private static void applyPlayerExp(PlayerDeathEvent event, int totalExp) {
		int newLevel = getLevelFromExp(totalExp);
		int expAtNewLevel = getExpAtLevel(newLevel);
		// Clamped at zero in case truncation in getLevelFromExp ever gives a level above the
		// points.
		int expProgress = Math.max(0, totalExp - expAtNewLevel);

		event.setNewLevel(newLevel);
		event.setNewExp(expProgress);

		event.setNewTotalExp(totalExp);
	}

	/**
	 * Sums the points for full levels with the fraction of the current level. For example, level 5
	 * at progress 0.5 gives 55 plus round(17 × 0.5) = 9, which is 64.
	 */
	public static int getPlayerTotalExp(Player player) {
		int level = player.getLevel();
		float progress = player.getExp();

		int exp = getExpAtLevel(level);
		int expToNext = getExpToNext(level);
		exp += Math.round(expToNext * progress);

		return Math.max(0, exp);
	}

	/**
	 * Cumulative points needed to reach a level; for example, level 16 needs 352 and level 20
	 * needs 1000 − 810 + 360 = 550.
	 */
	public static int getExpAtLevel(int level) {
		if (level <= 0)
			return 0;
		if (level <= 16)
			return (level * level) + (6 * level);
		else if (level <= 31)
			return (int) ((2.5 * level * level) - (40.5 * level) + 360);
		else
			return (int) ((4.5 * level * level) - (162.5 * level) + 2220);
	}

	/**
	 * Points needed to go from this level to the next; for example, level 15 needs 37 and level 16
	 * needs 42.
	 */
	public static int getExpToNext(int level) {
		if (level < 0)
			return 7;
		if (level <= 15)
			return (2 * level) + 7;
		else if (level <= 30)
			return (5 * level) - 38;
		else
			return (9 * level) - 158;
	}

	/**
	 * Inverts getExpAtLevel per band and truncates to the highest level fully reached. For
	 * example, 352 gives √361 − 3 = 16, and 1507 gives (81 + √52441) / 10 = 31.
	 */
	public static int getLevelFromExp(int exp) {
		if (exp <= 0)
			return 0;

		if (exp <= 352) {
			return (int) (Math.sqrt(exp + 9) - 3);
		} else if (exp <= 1507) {
			return (int) ((81 + Math.sqrt(40.0 * exp - 7839)) / 10);
		} else {
			return (int) ((325 + Math.sqrt(72.0 * exp - 54215)) / 18);
		}
	}

}

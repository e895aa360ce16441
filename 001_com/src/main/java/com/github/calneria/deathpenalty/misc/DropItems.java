/*
 * Applies item-based death penalties: it removes random non-soulbound stacks, and it spawns item
 * entities that carry money or experience amounts in persistent data. With keepInventory on,
 * randomDeletedItems edits the player's live inventory; otherwise it trims the death event's drop
 * list. dropMoney and dropExp each build a tagged stack, drop it at the location, then name the
 * resulting entity from a config template. Both keys are created on first use from the plugin
 * instance, so that instance must already exist when any key is first read.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.github.calneria.deathpenalty.utils.RandomNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class DropItems {

	private static volatile NamespacedKey MONEY_KEY;

	private static volatile NamespacedKey EXP_KEY;

	/**
	 * Creates the key lazily on first call rather than at class load, because it needs the plugin
	 * instance. The money amount is stored under this key in dropMoney.
	 */
	private static NamespacedKey getMoneyKey() {
		if (MONEY_KEY == null) {
			MONEY_KEY = new NamespacedKey(DeathPenaltyPlugin.getInstance(), "money_amount");
		}
		return MONEY_KEY;
	}

	/**
	 * Public so other code can read back the experience amount that dropExp stores on its items.
	 */
	public static NamespacedKey getExpKey() {
		if (EXP_KEY == null) {
			EXP_KEY = new NamespacedKey(DeathPenaltyPlugin.getInstance(), "exp_amount");
		}
		return EXP_KEY;
	}

	/**
	 * With keepInventory off this overload changes nothing, because the event-based branch returns
	 * when event is null.
	 */
	public static void randomDeletedItems(final Player player, int stackCount, Location loc) {
		randomDeletedItems(player, stackCount, loc, null);
	}

	/**
	 * Picks up to stackCount random stacks that are not soulbound. With keepInventory on, it edits the
	 * live inventory. Otherwise it edits the event's drop list, and does nothing if event is null.
	 */
	public static void randomDeletedItems(final Player player, int stackCount, Location loc,
                                          PlayerDeathEvent event) {

		if (stackCount <= 0) {
			return;
		}

		// Comparing through Boolean.TRUE treats a null game rule value as false instead of
		// unboxing it.
		final boolean keepInventory = Boolean.TRUE
				.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY));

		// Caps how much is taken from each chosen stack; zero or less takes the whole stack. For
		// example, a stack of 64 with a limit of 16 loses 16 and keeps 48.
		final int removeLimit = Settings.getINT("RandomRemoveItem.StackItemRemove");

		DeathPenaltyPlugin
				.debug("randomDeletedItems: drop slots=" + stackCount + ", removeLimit=" + removeLimit + ", keepInventory="
						+ keepInventory);

		if (keepInventory) {
			Inventory inventory = player.getInventory();
			List<Integer> validSlotsList = new ArrayList<>();

			int invSize = inventory.getSize();
			for (int i = 0; i < invSize; i++) {
				ItemStack stack = inventory.getItem(i);
				if (stack != null && !stack.getType().isAir() && !isSoulbound(stack)) {
					validSlotsList.add(i);
				}
			}

			if (validSlotsList.isEmpty()) {
				return;
			}

			// Shuffling and then taking the first n entries picks n distinct random slots, so no
			// slot is hit twice.
			Collections.shuffle(validSlotsList);
			int slotsToProcess = Math.min(stackCount, validSlotsList.size());

			// Only the value "drop" (in any case) spills the removed amount on the ground; any
			// other value deletes it outright.
			boolean shouldDrop = "drop".equalsIgnoreCase(Settings.getConfigString("RandomRemoveItem.OnKeepInventoryTrue"));

			for (int i = 0; i < slotsToProcess; i++) {
				int slot = validSlotsList.get(i);
				ItemStack itemStack = inventory.getItem(slot);

				if (itemStack == null || itemStack.getType().isAir())
					continue;

				int currentAmount = itemStack.getAmount();
				int amountToRemove = removeLimit > 0 ? Math.min(currentAmount, removeLimit) : currentAmount;

				if (shouldDrop) {
					// A clone is dropped so that the ground stack keeps amountToRemove while the
					// inventory stack is reduced separately below.
					ItemStack dropStack = itemStack.clone();
					dropStack.setAmount(amountToRemove);
					// If the location has no world the amount is still taken from the inventory,
					// just not dropped.
					if (loc.getWorld() != null) {
						loc.getWorld().dropItemNaturally(loc, dropStack);
					}
				}

				int remaining = currentAmount - amountToRemove;
				if (remaining <= 0) {
					inventory.setItem(slot, null);
				} else {
					itemStack.setAmount(remaining);
					inventory.setItem(slot, itemStack);
				}
			}
		} else {
			if (event == null || event.getDrops().isEmpty()) {
				return;
			}

			List<ItemStack> drops = event.getDrops();
			List<Integer> validIndices = new ArrayList<>();

			for (int i = 0; i < drops.size(); i++) {
				ItemStack stack = drops.get(i);
				if (stack != null && !stack.getType().isAir() && !isSoulbound(stack)) {
					validIndices.add(i);
				}
			}

			if (validIndices.isEmpty()) {
				return;
			}

			Collections.shuffle(validIndices);
			int itemsToProcess = Math.min(stackCount, validIndices.size());

			// Copied into a new list so that sorting it does not reorder validIndices through the
			// subList view.
			List<Integer> selectedIndices = new ArrayList<>(validIndices.subList(0, itemsToProcess));

			// Descending order means removing one drop never shifts an index still to be handled.
			// For example, with 2 and 5 chosen, 5 is removed first and 2 still points to the same
			// stack.
			selectedIndices.sort(Collections.reverseOrder());

			for (int index : selectedIndices) {
				if (index >= drops.size())
					continue;

				ItemStack item = drops.get(index);
				if (item == null || item.getType().isAir())
					continue;

				int currentAmount = item.getAmount();
				int amountToRemove = removeLimit > 0 ? Math.min(currentAmount, removeLimit) : currentAmount;

				int remaining = currentAmount - amountToRemove;
				if (remaining <= 0) {
					drops.remove(index);
				} else {
					item.setAmount(remaining);
				}
			}
		}
	}

	/**
	 * Matches "soulbound" case-insensitively anywhere in the display name or in any lore line;
	 * items without meta never match.
	 */
	private static boolean isSoulbound(ItemStack item) {
		if (item == null || !item.hasItemMeta()) {
			return false;
		}
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return false;

		if (meta.hasDisplayName()) {
			String name = meta.getDisplayName().toLowerCase(Locale.ROOT);
			if (name.contains("soulbound")) {
				return true;
			}
		}

		if (meta.hasLore() && meta.getLore() != null) {
			for (String line : meta.getLore()) {
				if (line != null && line.toLowerCase(Locale.ROOT).contains("soulbound")) {
					return true;
				}
			}
		}
		return false;
	}

	public static void dropMoney(Double lostMoney, Location loc, Player player) {
		if (lostMoney == null || lostMoney <= 0.0 || loc == null || loc.getWorld() == null) {
			return;
		}

		// The percent applies to the money lost and is capped at that loss. For example, losing
		// 200 at 25% drops 50, while 150% would give 300 and is capped to 200.
		double droppedMoney = Math.min((lostMoney / 100.0) * Settings.getINT("DropMoney.Percent"), lostMoney);

		String matName = Settings.getConfigString("DropMoney.Item");
		Material material = Material.GOLD_NUGGET;
		if (matName != null) {
			// The name is upper-cased before matching; an unknown or missing name keeps
			// GOLD_NUGGET.
			Material matched = Material.matchMaterial(matName.toUpperCase(Locale.ROOT));
			if (matched != null) {
				material = matched;
			}
		}

		ItemStack typeItem = new ItemStack(material);
		ItemMeta itemMeta = typeItem.getItemMeta();

		List<String> loreDesc = new ArrayList<>();
		// The random number makes the first lore line differ between drops, so two money items are
		// not similar stacks. The second line repeats the amount as text.
		loreDesc.add(RandomNumber.intRandomNumber(1000000, 9999999) + "bungulnya_error");
		loreDesc.add(String.valueOf(droppedMoney));

		if (itemMeta != null) {
			// Unlike dropExp, the custom model data is set even when the configured value is zero
			// or negative.
			itemMeta.setCustomModelData(Settings.getINT("DropMoney.CustomModelData"));
			itemMeta.setLore(loreDesc);
			itemMeta.getPersistentDataContainer().set(getMoneyKey(), PersistentDataType.DOUBLE, droppedMoney);
			typeItem.setItemMeta(itemMeta);
		}

		if (Settings.getBoolean("DropMoney.Enchanted")) {
			typeItem.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
		}

		Item itemDropped = loc.getWorld().dropItemNaturally(loc, typeItem);

		String money;
		if (Settings.getBoolean("DropMoney.UseDecimals")) {
			// Locale.US keeps the decimal point a dot; for example, 50.0 becomes "50.00" or "50".
			money = String.format(Locale.US, "%.2f", droppedMoney);
		} else {
			money = String.format(Locale.US, "%.0f", droppedMoney);
		}

		String moneysymbol = GetMessageConfig.getConfigMsg().getString("MoneySymbol");
		String playerdeath = player.getDisplayName();

		if (moneysymbol == null) {
			moneysymbol = "$";
		}

		String dropNameConfig = Settings.getConfigString("DropMoney.CustomNameDrop");
		if (dropNameConfig == null)
			dropNameConfig = "<gold>%player%'s <yellow>Money: <green>%symbol%%money%";
		// Placeholders are filled before colour parsing, so the player's display name goes through
		// colorAll as well.
		itemDropped.setCustomName(MessageUtils
				.colorAll(dropNameConfig.replace("%money%", money).replace("%symbol%", moneysymbol)
						.replace("%player%", playerdeath)));
		itemDropped.setCustomNameVisible(true);
	}

	public static void dropExp(Player player, int expPoints, Location loc) {
		if (loc == null || loc.getWorld() == null || expPoints <= 0) {
			return;
		}

		String matName = Settings.getConfigString("EXPDropModifier.DropAsItem.Item");
		Material material = Material.EXPERIENCE_BOTTLE;
		if (matName != null) {
			Material matched = Material.matchMaterial(matName.toUpperCase(Locale.ROOT));
			if (matched != null) {
				material = matched;
			}
		}

		ItemStack typeItem = new ItemStack(material);
		ItemMeta itemMeta = typeItem.getItemMeta();

		List<String> loreDesc = new ArrayList<>();
		loreDesc.add(RandomNumber.intRandomNumber(1000000, 9999999) + "exp_drop_tag");
		loreDesc.add(String.valueOf(expPoints));

		if (itemMeta != null) {
			int customModelData = Settings.getINT("EXPDropModifier.DropAsItem.CustomModelData");
			// A value of zero or less leaves the item's model data unset.
			if (customModelData > 0) {
				itemMeta.setCustomModelData(customModelData);
			}
			itemMeta.setLore(loreDesc);
			itemMeta.getPersistentDataContainer().set(getExpKey(), PersistentDataType.INTEGER, expPoints);
			typeItem.setItemMeta(itemMeta);
		}

		if (Settings.getBoolean("EXPDropModifier.DropAsItem.Enchanted")) {
			typeItem.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
		}

		Item itemDropped = loc.getWorld().dropItemNaturally(loc, typeItem);

		// A null player is allowed here and shows as "Player"; dropMoney uses the display name and
		// needs a player.
		String playerDeath = player != null ? player.getName() : "Player";

		String dropNameConfig = Settings.getConfigString("EXPDropModifier.DropAsItem.CustomNameDrop");
		if (dropNameConfig == null)
			dropNameConfig = "<green>%player%'s <aqua>XP: <yellow>%exp% Points";

		itemDropped.setCustomName(MessageUtils.colorAll(dropNameConfig.replace("%exp%", String.valueOf(expPoints))
				.replace("%player%", playerDeath)));
		itemDropped.setCustomNameVisible(true);
	}
}

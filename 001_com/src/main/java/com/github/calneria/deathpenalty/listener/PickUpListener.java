/*
 * Turns picked-up money and experience tokens into economy deposits and experience points instead
 * of inventory items. Money tokens are recognised by a pattern on the first lore line, experience
 * tokens by an integer in persistent data under DropItems' key. Either handler cancels the pickup
 * for any entity; for a player it also removes the ground item and schedules the reward on the
 * main thread for the next tick. giveMoney deposits through the plugin's Vault economy, then plays
 * a sound, spawns particles and sends a formatted message.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.misc.DropItems;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class PickUpListener implements Listener {
    private final DeathPenaltyPlugin plugin;
    /**
     * Matches six consecutive digits followed by the fixed marker text; find() accepts the match
     * anywhere in the line, so surrounding text is allowed.
     */
    private static final Pattern pattern = Pattern.compile("([0-9]){6}bungulnya_error");

    public PickUpListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPickupMoney(EntityPickupItemEvent e) {
        Item item = e.getItem();
        ItemStack itemStack = item.getItemStack();
        if (!isMoneyItem(itemStack)) {
            return;
        }
        // Cancelling for non-players too keeps mobs from picking up money tokens; for them the
        // item simply stays on the ground.
        e.setCancelled(true);
        if (e.getEntity() instanceof Player) {
            // Removing the item now, before the deferred task runs, keeps a cancelled pickup from
            // firing again while the reward waits for the next tick.
            item.remove();
            plugin.getServer().getScheduler().runTask(plugin,() -> {
            Player player = (Player) e.getEntity();
            List<String> itemLore = Objects.requireNonNull(itemStack.getItemMeta()).getLore();
            assert itemLore != null;
            // The second lore line must hold plain number text, e.g. "12.5" deposits 12.5.
            double amount = Double.parseDouble(itemLore.get(1));
            giveMoney(amount, player);
            });
        }
    }

    /**
     * The EXP token from DropItems.dropExp, following the money pickup: cancelled for every entity,
     * and a player gets the stored points on the next tick.
     */
    @EventHandler
    public void onPickupExp(EntityPickupItemEvent e) {
        Item item = e.getItem();
        ItemMeta itemMeta = item.getItemStack().getItemMeta();
        if (itemMeta == null) {
            return;
        }
        Integer exp = itemMeta.getPersistentDataContainer().get(DropItems.getExpKey(), PersistentDataType.INTEGER);
        if (exp == null) {
            return;
        }
        e.setCancelled(true);
        if (e.getEntity() instanceof Player) {
            item.remove();
            plugin.getServer().getScheduler().runTask(plugin,() -> {
            Player player = (Player) e.getEntity();
            player.giveExp(exp);
            player.sendMessage(GetMessageConfig.getPickupExpMessage(player, exp));
            });
        }
    }

    /**
     * Deposits the exact amount, then formats it only for the message: with PickupMoneyDecimal on,
     * 3.456 shows as "3.46", otherwise 2.7 shows as "3". The formatted text is parsed back, so the
     * message shows the rounded value while the balance gets the unrounded one.
     */
    private void giveMoney(double amount, Player player) {
        String money = null;
        Economy eco = plugin.getEco();
        Location loc = player.getLocation();
        eco.depositPlayer(player, amount);
        if (GetMessageConfig.getConfigMsg().getBoolean("PickupMoneyDecimal")) {
            // Locale.ROOT keeps a dot as the decimal separator, which Double.parseDouble below
            // needs to read the text back.
            money = String.format(Locale.ROOT, "%.2f", amount);
        } else {
            money = String.format(Locale.ROOT, "%.0f", amount);
        }
        player.playSound(loc, Sound.ENTITY_ITEM_PICKUP, 1, 1);
        // Raised only after the sound has played at the player's position, so the particles appear
        // 2.5 blocks higher, above the player.
        loc.setY(loc.getY() + 2.5);
        player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, loc, 5);
        assert money != null;
        player.sendMessage(GetMessageConfig.getPickupMessage(Double.parseDouble(money)));
    }

    /**
     * Checks null, then metadata, then lore, so items without lore are rejected before the lore
     * list is read; only the first lore line is tested.
     */
    public boolean isMoneyItem(ItemStack itemStack) {
        if (itemStack == null) {
            return false;
        }

        if (!itemStack.hasItemMeta()) {
            return false;
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        assert itemMeta != null;
        if (!itemMeta.hasLore()) {
            return false;
        }

        List<String> itemLore = itemMeta.getLore();
        assert itemLore != null;
        return pattern.matcher(itemLore.get(0)).find();
    }
}

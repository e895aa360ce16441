/*
 * Builds and opens a read-only five-row Soul Stability menu for one player from the stability
 * service's current state. open first checks that the service exists and is enabled. It then reads
 * the player's instability points, the maximum and the tier, draws a glass border coloured by
 * tier, and places four info items and a close button inside the border. Each item factory gets
 * only the values it needs and returns a GuiItem whose own click handler cancels the click. The
 * close button closes the inventory, and so does the cleric item when points are above zero. All
 * text is markup with colour tags, parsed through MessageUtils.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.stability.SoulTier;
import com.github.calneria.deathpenalty.stability.StabilityManager;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StabilityGUI {

    public static void open(Player player) {
        // Every lookup and every build step runs inside the callback passed to
        // LanguageUtils.withContext for this player, and the menu is opened at the end of that
        // callback.
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            // The null check must come first because isEnabled is called on the same reference.
            // When the service is missing or disabled, the player gets a plain message and no menu
            // opens.
            if (plugin.getStabilityService() == null || !plugin.getStabilityService().isEnabled()) {
                MessageUtils.sendMessage(player, "<red>Soul Stability is currently disabled.");
                return;
            }

            StabilityManager sm = (StabilityManager) plugin.getStabilityService();
            // Points, maximum and tier are read once and passed down, so every item built during
            // one opening shows the same snapshot.
            int points = sm.getInstability(player);
            int maxPoints = sm.getMaxInstability();
            SoulTier tier = sm.getTier(player);

            // Five rows of nine columns give the grid that borderPanes frames. The title puts the
            // tier's display name after the fixed heading.
            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<aqua>Soul Stability</aqua> <gray>-</gray> " + tier.getDisplayName()))
                    .rows(5)
                    .create();

            // Tiered glass decoration border (5 rows total)
            borderPanes(gui, tier);

            // 1. Player Soul Details & Instability Bar (Slot 2, 3)
            gui.setItem(2, 3, createPlayerStatusItem(player, points, maxPoints, tier));

            // 2. Multiplier Breakdown (Slot 2, 5)
            gui.setItem(2, 5, createMultiplierBreakdownItem(tier));

            // 3. Recovery Paths & passive ETA (Slot 2, 7)
            gui.setItem(2, 7, createRecoveryInfoItem(sm, points));

            // 4. Cleric Guidance (Slot 4, 5)
            gui.setItem(4, 5, createClericGuidanceItem(player, sm, points));

            // 5. Close Control (Slot 5, 5)
            ItemStack closeItem = MessageUtils.createGuiItem(Material.BARRIER, "<red>Close</red>");
            // This is placed after borderPanes so it replaces the border pane at row 5, column 5.
            // If borderPanes ran later, it would cover the button.
            gui.setItem(5, 5, ItemBuilder.from(closeItem).asGuiItem(e -> {
                e.setCancelled(true);
                player.closeInventory();
            }));

            // This also cancels clicks on slots that have no handler of their own, so no item can
            // be moved into or out of the menu.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            gui.open(player);
        });
    }

    /**
     * Picks the pane colour from the tier id, compared without regard to case. UNSTABLE gives
     * yellow, FRACTURED orange and CRITICAL red; any other id keeps blue. It then fills the outer
     * ring of the grid.
     */
    private static void borderPanes(Gui gui, SoulTier tier) {
        Material paneMat = Material.BLUE_STAINED_GLASS_PANE; // default for any other tier
        if (tier.getId().equalsIgnoreCase("UNSTABLE")) {
            paneMat = Material.YELLOW_STAINED_GLASS_PANE;
        } else if (tier.getId().equalsIgnoreCase("FRACTURED")) {
            paneMat = Material.ORANGE_STAINED_GLASS_PANE;
        } else if (tier.getId().equalsIgnoreCase("CRITICAL")) {
            paneMat = Material.RED_STAINED_GLASS_PANE;
        }

        ItemStack paneItem = MessageUtils.createGuiItem(paneMat, " ");
        // A single GuiItem instance is reused for every border slot.
        GuiItem borderItem = ItemBuilder.from(paneItem).asGuiItem(e -> e.setCancelled(true));

        // 5 rows, 9 columns
        // Columns 1 and 9
        for (int r = 1; r <= 5; r++) {
            // Columns 1 and 9 of each row are set here, and every column of rows 1 and 5 is set
            // below. The four corners are set twice with the same item. Rows 2 to 4, columns 2 to
            // 8, are left free for content.
            gui.setItem(r, 1, borderItem);
            gui.setItem(r, 9, borderItem);
        }
        // Rows 1 and 5
        for (int c = 1; c <= 9; c++) {
            gui.setItem(1, c, borderItem);
            gui.setItem(5, c, borderItem);
        }
    }

    private static GuiItem createPlayerStatusItem(Player player, int points, int maxPoints, SoulTier tier) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        // If the meta is null, the head is returned as a bare skull with no name or lore.
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            meta.displayName(MessageUtils.parseGui("<gold><bold>" + player.getName() + "'s Soul</bold></gold>"));

            List<Component> lore = new ArrayList<>();
            lore.add(MessageUtils.parseGui("<gray>Current Status: " + tier.getDisplayName()));
            lore.add(MessageUtils.parseGui("<gray>Instability Points: <yellow>" + points + "</yellow><dark_gray>/</dark_gray><white>" + maxPoints + "</white>"));
            
            // Instability progress bar: red for filled, green for remaining
            int totalBars = 20;
            // Scales points onto 20 segments and rounds to the nearest segment. For example, 5 of
            // 12 points gives 5/12*20 = 8.33, so 8 red and 12 green. Points above the maximum are
            // capped at 20 red.
            int filled = Math.min(totalBars, (int) Math.round(((double) points / maxPoints) * totalBars));
            StringBuilder bar = new StringBuilder("<dark_gray>[");
            for (int i = 0; i < totalBars; i++) {
                if (i < filled) {
                    bar.append("<red>█");
                } else {
                    bar.append("<green>█");
                }
            }
            bar.append("<dark_gray>]");
            lore.add(MessageUtils.parseGui(bar.toString()));
            // The blank line separates the bar from the status sentence.
            lore.add(MessageUtils.parseGui(""));
            // Only exactly zero gets the calm text; any other value gets the fractured text.
            if (points == 0) {
                lore.add(MessageUtils.parseGui("<green>Your soul is currently calm and harmonious."));
            } else {
                lore.add(MessageUtils.parseGui("<yellow>Repeated deaths have fractured your spiritual tether."));
            }

            meta.lore(lore);
            skull.setItemMeta(meta);
        }
        return ItemBuilder.from(skull).asGuiItem(e -> e.setCancelled(true));
    }

    private static GuiItem createMultiplierBreakdownItem(SoulTier tier) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua><bold>Active Penalty Multipliers</bold></aqua>"));

            List<Component> lore = new ArrayList<>();
            lore.add(MessageUtils.parseGui("<gray>Tier: " + tier.getDisplayName()));
            lore.add(MessageUtils.parseGui("<dark_gray>------------------------"));
            // Each multiplier is formatted with two decimals under Locale.US, so the decimal mark
            // is always a dot; for example, 1.5 shows as 1.50x.
            lore.add(MessageUtils.parseGui("<gold>• Money Lost Multiplier: <yellow>" + String.format(Locale.US, "%.2f", tier.getMoneyMultiplier()) + "x"));
            lore.add(MessageUtils.parseGui("<red>• Health Penalty Multiplier: <yellow>" + String.format(Locale.US, "%.2f", tier.getHealthMultiplier()) + "x"));
            lore.add(MessageUtils.parseGui("<yellow>• Food Penalty Multiplier: <yellow>" + String.format(Locale.US, "%.2f", tier.getFoodMultiplier()) + "x"));
            lore.add(MessageUtils.parseGui("<gold>• Saturation Lost Multiplier: <yellow>" + String.format(Locale.US, "%.2f", tier.getSaturationMultiplier()) + "x"));
            lore.add(MessageUtils.parseGui("<dark_purple>• Curse Duration Multiplier: <yellow>" + String.format(Locale.US, "%.2f", tier.getCurseDurationMultiplier()) + "x"));
            
            // The bonus line appears only when the bonus is positive; zero or negative bonuses are
            // left out.
            if (tier.getCurseAmplifierBonus() > 0) {
                lore.add(MessageUtils.parseGui("<light_purple>• Curse Amplifier Bonus: <yellow>+" + tier.getCurseAmplifierBonus()));
            }
            lore.add(MessageUtils.parseGui("<dark_gray>------------------------"));
            lore.add(MessageUtils.parseGui("<gray><i>Multipliers apply automatically on death.</i>"));

            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return ItemBuilder.from(item).asGuiItem(e -> e.setCancelled(true));
    }

    private static GuiItem createRecoveryInfoItem(StabilityManager sm, int currentPoints) {
        ItemStack item = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<green><bold>Soul Recovery Paths</bold></green>"));

            List<Component> lore = new ArrayList<>();
            lore.add(MessageUtils.parseGui("<gray>Ways to calm and stabilize your soul:"));
            lore.add(MessageUtils.parseGui(""));

            // Each recovery path is listed only when its feature is enabled. If none is enabled,
            // the lore holds just the heading and the blank line.
            if (sm.isSurvivalTickerEnabled()) {
                lore.add(MessageUtils.parseGui("<aqua>• Survival: <green>-" + sm.getSurvivalTickerPoints() + " pt <gray>every <yellow>" + sm.getSurvivalTickerIntervalSeconds() + "s<gray> alive."));
            }
            if (sm.isBedSleepEnabled()) {
                lore.add(MessageUtils.parseGui("<blue>• Sleep in Bed: <green>-" + sm.getBedSleepPoints() + " pts <gray>upon waking up."));
            }
            if (sm.isItemRecoveryEnabled()) {
                lore.add(MessageUtils.parseGui("<light_purple>• Soul Shard: <gray>Consumable crystal restores soul vigor."));
            }
            if (sm.isVaultCleanseEnabled()) {
                lore.add(MessageUtils.parseGui("<gold>• Cleric Cleanse: <gray>Purchase immediate stabilization with gold."));
            }

            // Calculate Passive ETA
            if (currentPoints > 0 && sm.isSurvivalTickerEnabled()) {
                // Ticks are rounded up because a partial remainder still needs a full interval.
                // For example, 7 points at 2 per tick every 60s gives ceil(3.5) = 4 ticks, which
                // is 240s and shows as 04:00. Nothing is shown when points are zero or the ticker
                // is off.
                int ticksNeeded = (int) Math.ceil((double) currentPoints / sm.getSurvivalTickerPoints());
                // The cast to long happens before the multiplication, so the product of ticks and
                // interval is computed in long arithmetic.
                long totalSeconds = (long) ticksNeeded * sm.getSurvivalTickerIntervalSeconds();
                long min = totalSeconds / 60;
                long sec = totalSeconds % 60;
                lore.add(MessageUtils.parseGui(""));
                // %02d pads to at least two digits but sets no upper limit, so 125 minutes shows
                // as 125:00.
                lore.add(MessageUtils.parseGui("<gray>Passive ETA to Stable: <yellow>" + String.format(Locale.US, "%02d:%02d", min, sec)));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return ItemBuilder.from(item).asGuiItem(e -> e.setCancelled(true));
    }

    private static GuiItem createClericGuidanceItem(Player player, StabilityManager sm, int currentPoints) {
        // Zero or negative points return early with a totem item whose click does nothing but
        // cancel. No language entries are read in that case.
        if (currentPoints <= 0) {
            ItemStack stable = new ItemStack(Material.TOTEM_OF_UNDYING);
            ItemMeta meta = stable.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<green><bold>Soul is Completely Stable</bold></green>"));
                List<Component> lore = new ArrayList<>();
                lore.add(MessageUtils.parseGui("<gray>No instability points to cleanse."));
                meta.lore(lore);
                stable.setItemMeta(meta);
            }
            return ItemBuilder.from(stable).asGuiItem(e -> e.setCancelled(true));
        }

        // The name and notice come from the player's language entries, with the defaults given
        // here. The lore list has no default and is handled below.
        String name = LanguageUtils.getMessage(player, "StabilityGUI.ClericRequired.Name", "<gold><bold>Cleric Purification</bold></gold>");
        List<String> rawLore = LanguageUtils.getStringList(player, "StabilityGUI.ClericRequired.Lore");
        String notice = LanguageUtils.getMessage(player, "StabilityGUI.ClericRequired.Notice",
                "<yellow>Soul cleansing can only be performed by visiting a Cleric NPC in-game.</yellow>");

        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(name));
            List<Component> lore = new ArrayList<>();
            // Configured lore is used when it is present, with %points% replaced by the current
            // count in every line. A null or empty list falls back to the built-in lines.
            if (rawLore != null && !rawLore.isEmpty()) {
                for (String line : rawLore) {
                    lore.add(MessageUtils.parseGui(line.replace("%points%", String.valueOf(currentPoints))));
                }
            } else {
                lore.add(MessageUtils.parseGui("<gray>To purify your soul with gold, visit a <yellow>Cleric NPC</yellow>.</gray>"));
                lore.add(MessageUtils.parseGui("<gray>Clerics channel sacred light to cleanse instability.</gray>"));
                lore.add(MessageUtils.parseGui(""));
                lore.add(MessageUtils.parseGui("<gold>• Current Instability: <yellow>" + currentPoints + " pts</yellow></gold>"));
                lore.add(MessageUtils.parseGui(""));
                lore.add(MessageUtils.parseGui("<yellow>▶ Visit a Cleric in town or sanctuary to cleanse.</yellow>"));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }

        // A click sends the notice resolved above and then closes the menu; no cleansing or
        // payment happens in this handler.
        return ItemBuilder.from(item).asGuiItem(e -> {
            e.setCancelled(true);
            player.sendMessage(MessageUtils.parse(notice));
            player.closeInventory();
        });
    }
}

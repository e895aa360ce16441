/*
 * Builds and opens a five-row chest menu where a player settles death curses, soul instability and
 * insurance with a cleric. open lays down the border panes and the cleric head, then fills the
 * middle row from one of three cases: an active curse, nonzero instability, or neither. It then
 * adds the insurance and bottom-row navigation items. Every price goes through
 * effectiveCleanseCost, which applies the cleric's own price when a ClericContext is given. A
 * successful cleanse calls open again with the same context, so the menu is rebuilt from fresh
 * state.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.curse.ActiveCurse;
import com.github.calneria.deathpenalty.curse.ClericContext;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.curse.DeathCurse;
import com.github.calneria.deathpenalty.curse.DeathCurseType;
import com.github.calneria.deathpenalty.insurance.ClericInsuranceShopGUI;
import com.github.calneria.deathpenalty.insurance.InsuranceService;
import com.github.calneria.deathpenalty.stability.SoulTier;
import com.github.calneria.deathpenalty.stability.StabilityService;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds no fields and every method is static. Each open builds a new Gui from scratch, and only
 * the ClericContext is passed from one opening to the next.
 */
public class ClericGUI {

    /**
     * With no context, prices use plain base costs, curse purification skips the cleric level
     * check, and the insurance shop slot is left out.
     */
    public static void open(Player player) {
        open(player, null);
    }

    /**
     * The menu is built inside LanguageUtils.withContext for this player, so the language lookups
     * made while building resolve for them. Rows and columns passed to setItem below are 1-based:
     * rows 1 to 5, columns 1 to 9.
     */
    public static void open(Player player, ClericContext clericContext) {
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            CurseManager cm = plugin.getCurseManager();

            // Without a curse manager no menu is built at all, and the player only gets a prefixed
            // error message.
            if (cm == null) {
                MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, "<red>CurseManager is not available."));
                return;
            }

            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<gold>The Cleric - Soul Cleansing</gold>"))
                    .rows(5)
                    .create();

            // Border panes
            borderPanes(gui);

            // Cleric avatar
            slotClericAvatar(gui, clericContext);

            // Check existing curses
            ActiveCurse active = cm.getActiveCurse(player.getUniqueId());
            StabilityService ss = plugin.getStabilityService();
            // A missing or disabled stability service counts as zero instability. An uncursed
            // player then falls through to the pure-soul indicator.
            int instability = ss != null && ss.isEnabled() ? ss.getInstability(player) : 0;

            // An active curse takes priority: instability info is shown only when there is no
            // curse. The bottom-row cleanse button is still added later in both cases.
            if (active != null) {
                slotActiveCurseInfo(gui, active, cm, clericContext);
                // The level check applies only when a context is present. A null context always
                // gets the purify button, whatever the curse level.
                if (clericContext != null && !cm.canClericCleanse(clericContext, active.getLevel())) {
                    slotPurificationUnavailable(gui, active.getLevel());
                } else {
                    slotPurificationButton(gui, player, cm, active, clericContext);
                }
            } else if (instability > 0) {
                slotSoulInstabilityInfo(gui, player, ss);
                // An uncursed player with instability gets the same cleanse button twice, at 3,7
                // and at 5,7. For example, 4 points produce two buttons with identical cost and
                // behaviour.
                slotSoulCleanseButton(gui, player, ss, clericContext, 3, 7);
            } else {
                slotPureSoulIndicator(gui);
            }

            // Insurance Center & Insurance Shop
            slotInsuranceCenter(gui, player, plugin.getInsuranceService(), clericContext);
            // The shop goes at 5,1 and the insurance center at 5,3. Both are bottom-row slots that
            // borderPanes leaves empty, so when a feature is unavailable its slot stays blank.
            slotInsuranceShop(gui, player, plugin.getInsuranceService(), clericContext);

            // Bottom row: navigation items
            slotSoulStability(gui, player, ss);
            // Added whatever branch was taken above. If the stability service is missing or
            // disabled, nothing is placed and 5,7 stays empty.
            slotSoulCleanseButton(gui, player, ss, clericContext, 5, 7);
            slotCloseButton(gui, player);

            // Sets a default action that cancels the click event, keeping the menu contents in
            // place; several item actions below do not cancel on their own.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            gui.open(player);
        });
    }

    /**
     * Places the cleric's head in the middle of the second row. The name comes from the context if
     * given, otherwise from the language file with a fallback. The lore is a random quote, then a
     * blank line, then the footer.
     */
    private static void slotClericAvatar(Gui gui, ClericContext clericContext) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = clericContext == null
                    ? LanguageUtils.getMessage("ClericGUI.ClericName", "<gold>High Cleric of the Sanctuary</gold>")
                    : clericContext.name();
            meta.displayName(MessageUtils.parseGui(name));
            List<String> lore = new ArrayList<>();
            lore.addAll(getRandomClericQuote());
            lore.add("");
            lore.add(LanguageUtils.getMessage("ClericGUI.DialogueFooter", "<yellow>Make an offering to lift the dark aura from your soul.</yellow>"));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(2, 5, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * Picks one random entry from the ClericGUI.Quotes list and splits it into lore lines on pipes
     * or newlines. Pieces are trimmed and blank pieces dropped; for example "  A | B\n " becomes
     * ["A", "B"]. The two built-in lines are returned when the list is missing or empty, the
     * chosen entry is blank, or every piece is blank.
     */
    private static List<String> getRandomClericQuote() {
        List<String> quotes = LanguageUtils.getStringList("ClericGUI.Quotes");
        if (quotes != null && !quotes.isEmpty()) {
            int index = ThreadLocalRandom.current().nextInt(quotes.size());
            String raw = quotes.get(index);
            if (raw != null && !raw.isBlank()) {
                // The character class matches either a literal pipe or a newline, so a single
                // config string can hold several lore lines.
                String[] parts = raw.split("[|\\n]");
                List<String> lines = new ArrayList<>();
                for (String part : parts) {
                    if (!part.isBlank()) {
                        lines.add(part.trim());
                    }
                }
                if (!lines.isEmpty()) {
                    return lines;
                }
            }
        }
        return List.of(
                "<gray>\"I channel sacred light to purify wounded spirits.\"</gray>",
                "<gray>\"The trauma of death can cling to your flesh as a curse.\"</gray>"
        );
    }

    /**
     * Shows the active curse at 3,3. The fee shown here uses the same effectiveCleanseCost call as
     * the purify button, so both figures agree.
     */
    private static void slotActiveCurseInfo(Gui gui, ActiveCurse active, CurseManager cm, ClericContext clericContext) {
        DeathCurse curse = active.getCurse();
        // The icon depends only on the curse type; types without their own case show as a bone.
        Material mat = getMaterialForCause(curse.getType());
        double cleanseCost = effectiveCleanseCost(cm, clericContext, curse.getCleanseCost());

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<red>☠ Afflicted: " + curse.getDisplayName() + "</red>"));

            List<String> lore = new ArrayList<>();
            lore.add("<aqua>Severity Tier : </aqua><yellow>Level " + active.getLevel() + "</yellow>");
            if (active.isPermanent()) {
                lore.add("<aqua>Duration      : </aqua><red>PERMANENT (Will not expire!)</red>");
            } else {
                lore.add("<aqua>Duration      : </aqua><yellow>" + active.getRemainingSeconds() + " seconds remaining</yellow>");
            }
            // Locale.ROOT forces a dot as decimal separator whatever the server locale, so 1234.5
            // always shows as "1234.50".
            lore.add("<aqua>Cleanse Fee   : </aqua><gold>$" + String.format(Locale.ROOT, "%.2f", cleanseCost) + "</gold>");
            lore.add("");
            if (!curse.getPotionEffects().isEmpty()) {
                lore.add("<light_purple>Active Debuffs:</light_purple>");
                for (Map.Entry<PotionEffectType, Integer[]> entry : curse.getPotionEffects().entrySet()) {
                    // Only the second element of the effect's array is shown, plus one: a stored 0
                    // displays as lv.1. The first element is not shown.
                    lore.add(" <gray>• " + entry.getKey().getName() + " lv." + (entry.getValue()[1] + 1) + "</gray>");
                }
            }

            if (!curse.getModifiers().isEmpty()) {
                lore.add("<light_purple>Negative Modifiers:</light_purple>");
                for (Map.Entry<String, Double> entry : curse.getModifiers().entrySet()) {
                    // The multiplier is printed with Double's default formatting followed by x, so
                    // 1.5 shows as "1.5x" and 2.0 as "2.0x".
                    lore.add(" <gray>• " + entry.getKey() + ": " + entry.getValue() + "x</gray>");
                }
            }

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        gui.setItem(3, 3, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * The cost computed here is used only for the lore. The actual cleanse is done by
     * cm.cleanseCurse, and the menu is reopened only when that call returns true.
     */
    private static void slotPurificationButton(Gui gui, Player player, CurseManager cm, ActiveCurse active, ClericContext clericContext) {
        DeathCurse curse = active.getCurse();
        double cost = effectiveCleanseCost(cm, clericContext, curse.getCleanseCost());

        ItemStack item = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<green>★ PURIFY MY SOUL ★</green>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Offer a temple donation to immediately</gray>");
            lore.add("<gray>wash away the lingering death curse.</gray>");
            lore.add("");
            lore.add("<aqua>Required Offering : <gold>$" + String.format(Locale.ROOT, "%.2f", cost) + "</gold></aqua>");
            lore.add("");
            lore.add("<yellow>▶ Click to cleanse your curse now!</yellow>");

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        gui.setItem(3, 7, ItemBuilder.from(item).asGuiItem(event -> {
            if (cm.cleanseCurse(player, clericContext)) {
                open(player, clericContext); // Refresh after cleanse
            }
        }));
    }

    /**
     * With no context the base cost is clamped to at least zero, so -5.0 becomes 0.0. With a
     * context the cleric is looked up by id, null is passed when none is found, and the result of
     * effectivePrice is returned without that clamp.
     */
    private static double effectiveCleanseCost(CurseManager cm, ClericContext clericContext, double baseCost) {
        if (clericContext == null) return Math.max(0.0, baseCost);
        return cm.getClericNPCManager().effectivePrice(
                cm.getClericNPCManager().getCleric(clericContext.id()).orElse(null),
                baseCost
        );
    }

    /**
     * Takes the purify button's slot 3,7 when the visiting cleric cannot handle the curse's level.
     * Each lore line has %level% replaced, so level 3 reads "cannot cleanse level 3".
     */
    private static void slotPurificationUnavailable(Gui gui, int level) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(LanguageUtils.getMessage("ClericGUI.CleanseUnavailable.Name", "<red>Service Unavailable</red>")));
            List<String> lore = new ArrayList<>();
            for (String line : LanguageUtils.getStringList("ClericGUI.CleanseUnavailable.Lore", List.of(
                    "<gray>This cleric cannot cleanse level <yellow>%level%</yellow>.</gray>",
                    "<gray>Please visit another cleric.</gray>"))) {
                lore.add(line.replace("%level%", String.valueOf(level)));
            }
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(3, 7, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * Shown only when the insurance service exists and is enabled and the player has the use
     * permission. A click hands the player and context to the service's own insurance menu.
     */
    private static void slotInsuranceCenter(Gui gui, Player player, InsuranceService service, ClericContext clericContext) {
        if (service == null || !service.isEnabled() || !player.hasPermission("deathpenalty.insurance.use")) {
            return;
        }

        ItemStack item = new ItemStack(Material.TOTEM_OF_UNDYING);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(LanguageUtils.getMessage("ClericGUI.Insurance.Name", "<gold>Insurance Center</gold>")));
            meta.lore(MessageUtils.parseGuiList(LanguageUtils.getStringList("ClericGUI.Insurance.Lore", List.of(
                    "<gray>Protect your belongings before your next death.</gray>",
                    "<yellow>▶ Click to open Insurance Center</yellow>"))));
            item.setItemMeta(meta);
        }

        gui.setItem(5, 3, ItemBuilder.from(item).asGuiItem(event -> service.openInsuranceGUI(player, clericContext)));
    }

    /**
     * Stricter than the insurance center: it also needs a cleric context and the buy permission,
     * so opening with a null context never shows a shop.
     */
    private static void slotInsuranceShop(Gui gui, Player player, InsuranceService service, ClericContext clericContext) {
        if (clericContext == null || service == null || !service.isEnabled()
                || !player.hasPermission("deathpenalty.insurance.use")
                || !player.hasPermission("deathpenalty.insurance.buy")) {
            return;
        }

        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(LanguageUtils.getMessage("ClericGUI.InsuranceShop.Name", "<green>Insurance Shop</green>")));
            meta.lore(MessageUtils.parseGuiList(LanguageUtils.getStringList("ClericGUI.InsuranceShop.Lore", List.of(
                    "<gray>Buy physical insurance items from this cleric.</gray>",
                    "<yellow>▶ Click to browse</yellow>"))));
            item.setItemMeta(meta);
        }

        gui.setItem(5, 1, ItemBuilder.from(item).asGuiItem(event -> ClericInsuranceShopGUI.open(player, clericContext)));
    }

    /**
     * Reached only when there is no active curse and instability is zero or the stability service
     * is unavailable. It fills the centre slot 3,5.
     */
    private static void slotPureSoulIndicator(Gui gui) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<green>Your Soul is Pure & Unburdened</green>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>\"I sense no malice or dark curse within you.\"</gray>");
            lore.add("<gray>\"Walk with vigor, brave traveler!\"</gray>");
            lore.add("");
            lore.add("<aqua>Status : <green>100% Pure Spirit</green></aqua>");

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        gui.setItem(3, 5, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * Shows the player's current tier at 5,5 and opens the stability menu on click. The cleric
     * context is not passed on to that menu.
     */
    private static void slotSoulStability(Gui gui, Player player, StabilityService service) {
        if (service == null || !service.isEnabled()) return;
        ItemStack item = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            SoulTier tier = service.getTier(player);
            meta.displayName(MessageUtils.parseGui("<aqua>Soul Stability</aqua> <gray>(" + tier.getDisplayName() + "<gray>)"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Inspect spiritual stability and cleanse instability.</gray>");
            lore.add("<yellow>▶ Click to view Soul Stability</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(5, 5, ItemBuilder.from(item).asGuiItem(event -> StabilityGUI.open(player)));
    }

    /**
     * Uses slot 3,3, the same slot as the curse info; the branches in open never place both.
     * Callers must pass a non-null service, because it is dereferenced directly.
     */
    private static void slotSoulInstabilityInfo(Gui gui, Player player, StabilityService ss) {
        int points = ss.getInstability(player);
        int max = ss.getMaxInstability();
        SoulTier tier = ss.getTier(player);

        ItemStack item = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua>☠ Fractured Soul: " + tier.getDisplayName() + "</aqua>"));

            List<String> lore = new ArrayList<>();
            lore.add("<gold>Instability Points : <yellow>" + points + "</yellow><dark_gray>/</dark_gray><white>" + max + "</white></gold>");
            lore.add("<gray>Repeated deaths have fractured your spiritual anchor.</gray>");
            lore.add("");
            lore.add("<light_purple>Active Soul Multipliers:</light_purple>");
            lore.add(" <gray>• Money Lost   : <yellow>" + String.format(Locale.ROOT, "%.2f", tier.getMoneyMultiplier()) + "x</yellow></gray>");
            lore.add(" <gray>• Health Penalty: <yellow>" + String.format(Locale.ROOT, "%.2f", tier.getHealthMultiplier()) + "x</yellow></gray>");
            lore.add(" <gray>• Food Penalty  : <yellow>" + String.format(Locale.ROOT, "%.2f", tier.getFoodMultiplier()) + "x</yellow></gray>");
            lore.add(" <gray>• Saturation    : <yellow>" + String.format(Locale.ROOT, "%.2f", tier.getSaturationMultiplier()) + "x</yellow></gray>");
            lore.add(" <gray>• Curse Duration: <yellow>" + String.format(Locale.ROOT, "%.2f", tier.getCurseDurationMultiplier()) + "x</yellow></gray>");

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        gui.setItem(3, 3, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * Places a cleanse button at the given row and column. At zero points it places an inert
     * "stable" totem instead of a payable button. Otherwise cost = points × costPerPoint × tier
     * multiplier: for example 4 points at 50.0 with a 1.25 multiplier gives 250.0, before any
     * cleric price.
     */
    private static void slotSoulCleanseButton(Gui gui, Player player, StabilityService ss, ClericContext clericContext, int row, int col) {
        if (ss == null || !ss.isEnabled()) return;
        int points = ss.getInstability(player);

        if (points <= 0) {
            ItemStack item = new ItemStack(Material.TOTEM_OF_UNDYING);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui("<green><bold>Soul is Perfectly Stable</bold></green>"));
                List<String> lore = new ArrayList<>();
                lore.add("<gray>Your soul has 0 instability points.</gray>");
                lore.add("<green>No cleansing is required at this time.</green>");
                meta.lore(MessageUtils.parseGuiList(lore));
                item.setItemMeta(meta);
            }
            gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(e -> e.setCancelled(true)));
            return;
        }

        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        // Falls back to 50.0 per point when the stability config is absent or the key is not set.
        double costPerPoint = (plugin.getStabilityConfig() != null)
                ? plugin.getStabilityConfig().getDouble("Recovery.VaultCleanse.CostPerPoint", 50.0)
                : 50.0;

        double pointMultiplier = ss.getClericCleanseMultiplier(points);
        double baseCost = points * costPerPoint * pointMultiplier;
        // The cleric's price adjustment applies only when both a context and a curse manager
        // exist; otherwise the raw base cost is charged.
        double cost = (clericContext == null || plugin.getCurseManager() == null)
                ? baseCost
                : effectiveCleanseCost(plugin.getCurseManager(), clericContext, baseCost);
        SoulTier tier = ss.getTier(player);

        ItemStack item = new ItemStack(Material.BEACON);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<aqua><bold>★ PURIFY SOUL INSTABILITY ★</bold></aqua>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Offer a temple donation to cleanse</gray>");
            lore.add("<gray>all <yellow>" + points + "</yellow> points of spiritual trauma.</gray>");
            lore.add("");
            lore.add("<aqua>Base Rate        : <yellow>$" + String.format(Locale.ROOT, "%.2f", costPerPoint) + "/pt</yellow></aqua>");
            lore.add("<gold>Point Multiplier : <yellow>" + String.format(Locale.ROOT, "%.2f", pointMultiplier) + "x</yellow> <gray>(" + tier.getDisplayName() + "<gray>)</gray></gold>");
            // The discount line appears only when the cleric price is below the base. For example,
            // base 250.0 and cost 200.0 give round(0.2 × 100) = 20%. A cost of 249.5 rounds to 0%
            // and shows no line.
            if (baseCost > 0 && cost < baseCost) {
                int discount = (int) Math.round((1.0 - (cost / baseCost)) * 100);
                if (discount > 0) {
                    lore.add("<green>Cleric Discount  : <yellow>-" + discount + "%</yellow></green>");
                }
            }
            lore.add("<aqua>Required Offering: <gold>$" + String.format(Locale.ROOT, "%.2f", cost) + "</gold></aqua>");
            lore.add("");
            lore.add("<yellow>▶ Click to cleanse your soul now!</yellow>");

            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }

        // points and cost are captured when the menu is built, so a click charges that amount and
        // removes that many points even if instability changed since. Instability is reduced only
        // after a successful withdrawal, and the menu is then reopened to show the new state.
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            Economy eco = plugin.getEco();
            if (eco == null) {
                MessageUtils.sendMessage(player, "<red>Economy system is not available.</red>");
                return;
            }
            // The balance is checked before any withdrawal. For example, a balance of 200.0
            // against a cost of 250.0 only sends a message and plays the refusal sound.
            if (eco.getBalance(player) < cost) {
                MessageUtils.sendMessage(player, "<red>You need <gold>$" + String.format(Locale.ROOT, "%.2f", cost) +
                        "</gold><red> to cleanse <yellow>" + points + "</yellow> instability points.</red>");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                return;
            }
            EconomyResponse resp = eco.withdrawPlayer(player, cost);
            if (resp != null && resp.transactionSuccess()) {
                ss.reduceInstability(player.getUniqueId(), points);
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_BEACON_POWER_SELECT, 0.9f, 1.5f);
                // Any Throwable from spawning the particle is swallowed, so the cleanse message
                // and menu refresh still happen after payment.
                try {
                    player.getWorld().spawnParticle(org.bukkit.Particle.TOTEM_OF_UNDYING,
                            player.getLocation().add(0, 1.2, 0), 25, 0.4, 0.5, 0.4, 0.1);
                } catch (Throwable ignored) {}
                MessageUtils.sendMessage(player, "<green>The Cleric channeled sacred light, cleansing <yellow>" + points +
                        "</yellow><green> instability points for <gold>$" + String.format(Locale.ROOT, "%.2f", cost) + "</gold>!");
                open(player, clericContext);
            } else {
                MessageUtils.sendMessage(player, "<red>Transaction failed.</red>");
            }
        }));
    }

    /**
     * Sits at 5,9, one of the bottom-row slots left free by the border, and simply closes the
     * player's inventory.
     */
    private static void slotCloseButton(Gui gui, Player player) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<red>Close Sanctuary</red>"));
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Exit conversation with the Cleric.</gray>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(5, 9, ItemBuilder.from(item).asGuiItem(event -> player.closeInventory()));
    }

    /**
     * Picks a display icon for the curse info item. Any type without its own case falls to BONE.
     */
    private static Material getMaterialForCause(DeathCurseType type) {
        return switch (type) {
            case DROWNING -> Material.WATER_BUCKET;
            case FALL -> Material.FEATHER;
            case STARVATION -> Material.ROTTEN_FLESH;
            case SUFFOCATION -> Material.SAND;
            case FREEZE -> Material.PACKED_ICE;
            case FIRE -> Material.LAVA_BUCKET;
            case WITHER -> Material.WITHER_ROSE;
            case VOID -> Material.ENDER_EYE;
            case MAGIC -> Material.DRAGON_BREATH;

            // Materials looked up by name fall back when the server lacks them
            case SONIC_BOOM -> {
                try { yield Material.valueOf("ECHO_SHARD"); } 
                catch (IllegalArgumentException e) { yield Material.SCULK; }
            }
            case ENTITY_ATTACK -> Material.IRON_SWORD;
            case PROJECTILE -> Material.ARROW;
            case EXPLOSION -> Material.TNT;
            case LIGHTNING -> {
                try { yield Material.valueOf("LIGHTNING_ROD"); }
                catch (IllegalArgumentException e) { yield Material.BLAZE_ROD; }
            }
            case POISON -> Material.SPIDER_EYE;

            default -> Material.BONE;
        };
    }

    /**
     * Fills rows 1 and 5 with yellow panes, except bottom-row columns 1, 3, 5, 7 and 9. Those are
     * reserved for the shop, insurance center, stability, cleanse and close items. Columns 1 and 9
     * of rows 2 to 4 get black panes, leaving columns 2 to 8 of those rows for content.
     */
    private static void borderPanes(Gui gui) {
        int[] rows = {1, 5};
        for (int r : rows) {
            for (int col = 1; col <= 9; col++) {
                if (r == 5 && (col == 1 || col == 3 || col == 5 || col == 7 || col == 9)) continue;
                ItemStack pane = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
                ItemMeta meta = pane.getItemMeta();
                if (meta != null) {
                    // A single-space name hides the pane's default item name in its tooltip.
                    meta.displayName(MessageUtils.parseGui(" "));
                    pane.setItemMeta(meta);
                }
                gui.setItem(r, col, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
            }
        }
        
        // Side columns
        for (int r = 2; r <= 4; r++) {
            ItemStack pane1 = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta m1 = pane1.getItemMeta();
            if (m1 != null) {
                m1.displayName(MessageUtils.parseGui(" "));
                pane1.setItemMeta(m1);
            }
            gui.setItem(r, 1, ItemBuilder.from(pane1).asGuiItem(event -> event.setCancelled(true)));
            
            ItemStack pane2 = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta m2 = pane2.getItemMeta();
            if (m2 != null) {
                m2.displayName(MessageUtils.parseGui(" "));
                pane2.setItemMeta(m2);
            }
            gui.setItem(r, 9, ItemBuilder.from(pane2).asGuiItem(event -> event.setCancelled(true)));
        }
    }
}

/*
 * Builds and shows a six-row chest menu where a player views and changes the death-curse settings.
 * open checks the edition and that a CurseManager exists, then places toggle and value buttons in
 * rows 2 and 3, fourteen cause buttons in rows 4 and 5, and info and back buttons, and finally
 * fills the remaining border slots with black glass panes. Every button handler writes its new
 * value to the CurseManager or the curse config and then calls open again, so the menu is rebuilt
 * from current state rather than patched in place. Each handler acts on the value captured when
 * the menu was built.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.curse.DeathCurse;
import com.github.calneria.deathpenalty.curse.DeathCurseType;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Only static methods and no fields; every call to open reads all settings again, so nothing is
 * cached between rebuilds.
 */
public class CurseGUI {

    /**
     * The whole build runs inside LanguageUtils.withContext for this player, and since each click
     * handler reopens through this method, every rebuild goes through the same wrapper.
     */
    public static void open(Player player) {
        LanguageUtils.withContext(player, () -> {
            // Non-premium editions get only a chat message and no menu is created.
            if (!Edition.isPremium()) {
                MessageUtils.sendMessage(player, "<gold>[DeathPenalty] <red>★ Death Curse System is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                return;
            }

            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            CurseManager cm = plugin.getCurseManager();
            // Stops before any slot method runs, because each of them dereferences cm without a
            // null check.
            if (cm == null) {
                MessageUtils.sendMessage(player, "<red>[DeathPenalty] CurseManager is not available.</red>");
                return;
            }

            // Six rows of nine slots; the setItem calls below address slots by row and column
            // counting from 1, so (6, 9) is the bottom-right corner.
            Gui gui = Gui.gui()
                    .title(MessageUtils.parse("<blue>Death Penalty - Death Curse System</blue>"))
                    .rows(6)
                    .create();

            // The master toggle fixes its own position at row 1, column 5, the one top-row column
            // that atas leaves empty.
            slotMasterToggle(gui, player, cm);
            slotSoulStabilityToggle(gui, player, cm, 2, 2);
            slotMoneyCleanseToggle(gui, player, cm, 2, 4);
            slotMilkCleanseToggle(gui, player, cm, 2, 6);
            slotActionBarToggle(gui, player, plugin, 2, 8);
            slotCommandCleanseToggle(gui, player, cm, 3, 2);
            slotDefaultCleanseCost(gui, player, cm, 3, 4);
            slotClericNPCStatus(gui, player, cm, 3, 6);
            slotMaxCurseLevel(gui, player, cm, 3, 8);
            setupCurseCauses(gui, cm, player);
            slotInfoButton(gui);

            // Column 9 of the bottom row is the slot bawah skips, so the back button is not
            // covered by a pane.
            SlotBuilder.backButton(gui, player, 6, 9);

            // The border fillers only target slots the content above does not use (row 1 except
            // column 5, row 6 except columns 5 and 9, and columns 1 and 9 of rows 2 to 5), so
            // running them last overwrites nothing.
            atas(gui);
            bawah(gui);
            samping(gui);

            // Cancels clicks on the menu so players cannot move items out of it.
            gui.setDefaultClickAction(event -> event.setCancelled(true));
            gui.open(player);
        });
    }

    /**
     * Placed at row 1, column 5 regardless of the row and column parameters the other slot methods
     * take.
     */
    private static void slotMasterToggle(Gui gui, Player player, CurseManager cm) {
        boolean enabled = cm.isEnabled();
        // Lime dye shows the system enabled and gray dye shows it disabled.
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(enabled ? org.bukkit.Material.LIME_DYE : org.bukkit.Material.GRAY_DYE);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Death Curse System</gold>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gold>Status : " + (enabled ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Penalizes resurrection based on cause of death.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        // The handler flips the value captured at build time rather than reading it again; for
        // example, a menu built with enabled true sets false on click, and the reopened menu draws
        // gray dye.
        GuiItem guiItem = ItemBuilder.from(item).asGuiItem(event -> {
            cm.setEnabled(!enabled);
            playClick(player);
            open(player);
        });
        gui.setItem(1, 5, guiItem);
    }

    /**
     * Nether star means integration on and ender pearl means off; the click flips the captured
     * value and rebuilds the menu.
     */
    private static void slotSoulStabilityToggle(Gui gui, Player player, CurseManager cm, int row, int col) {
        boolean current = cm.isSoulStabilityIntegration();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(current ? org.bukkit.Material.NETHER_STAR : org.bukkit.Material.ENDER_PEARL);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Soul Stability Integration</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>When Soul Stability is active, scales curse</gray>");
            lore.add("<gray>duration & amplifier dynamically per instability tier.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            cm.setSoulStabilityIntegration(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * The gold ingot icon stays the same in both states; only the status line in the lore changes.
     */
    private static void slotMoneyCleanseToggle(Gui gui, Player player, CurseManager cm, int row, int col) {
        boolean current = cm.isAllowCleanseWithMoney();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.GOLD_INGOT);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Vault Money Cleanse</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Allows players to cleanse active curses</gray>");
            lore.add("<gray>by paying Vault economy fee at Cleric / command.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            cm.setAllowCleanseWithMoney(!current);
            playClick(player);
            open(player);
        }));
    }

    private static void slotMilkCleanseToggle(Gui gui, Player player, CurseManager cm, int row, int col) {
        boolean current = cm.isAllowCleanseWithMilk();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.MILK_BUCKET);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Milk Bucket Cleanse</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            // Allowed is labelled Easy and blocked is labelled Balanced, matching the two lore
            // lines that explain the blocked case.
            lore.add("<gold>Status : " + (current ? "<green>Allowed (Easy)" : "<red>Blocked (Balanced)"));
            lore.add("<gray>If blocked, milk cannot wash away death curse,</gray>");
            lore.add("<gray>preventing players from bypassing consequences.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            cm.setAllowCleanseWithMilk(!current);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Reads the ShowActionBarAlert key straight from the curse config, treating a missing key as
     * true, instead of going through CurseManager like the other toggles.
     */
    private static void slotActionBarToggle(Gui gui, Player player, DeathPenaltyPlugin plugin, int row, int col) {
        boolean current = plugin.getCurseConfig().getBoolean("ShowActionBarAlert", true);
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(current ? org.bukkit.Material.LIME_DYE : org.bukkit.Material.GRAY_DYE);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Action Bar Alerts</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gold>Status : " + (current ? "<green>Enable" : "<red>Disable"));
            lore.add("<gray>Displays remaining curse countdown in action bar.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to toggle</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            plugin.getCurseConfig().set("ShowActionBarAlert", !current);
            // The key is saved right after it is set; the CurseManager setters used by the other
            // toggles are called here without any save call.
            plugin.saveCurseConfig();
            playClick(player);
            open(player);
        }));
    }

    private static void slotCommandCleanseToggle(Gui gui, Player player, CurseManager cm, int row, int col) {
        // True selects the command block icon and the lore for cleansing anywhere; false selects
        // the golden apple icon and the lore saying players must visit the Cleric NPC.
        boolean directAllowed = cm.isAllowDirectCommandCleanse();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(directAllowed ? org.bukkit.Material.COMMAND_BLOCK : org.bukkit.Material.ENCHANTED_GOLDEN_APPLE);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Cleanse Access Mode</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gold>Mode : " + (directAllowed ? "<green>Command & NPC Cleanse" : "<gold>NPC Cleric Only (Immersive)"));
            lore.add("");
            if (directAllowed) {
                lore.add("<gray>Players can use /dp curse cleanse anywhere.</gray>");
            } else {
                lore.add("<gray>Command is blocked for players.</gray>");
                lore.add("<gray>Players must visit the Cleric NPC to cleanse!</gray>");
            }
            lore.add("");
            lore.add("<yellow>▶ Click to toggle mode</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            cm.setAllowDirectCommandCleanse(!directAllowed);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Changes the base cleanse fee in steps of 25, with left and right clicks going in opposite
     * directions.
     */
    private static void slotDefaultCleanseCost(Gui gui, Player player, CurseManager cm, int row, int col) {
        double cost = cm.getDefaultCleanseCost();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.EMERALD);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Default Cleanse Cost</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            // Locale.ROOT keeps the decimal separator a dot whatever the server locale, so a cost
            // of 37.5 prints as $37.50.
            lore.add("<aqua>Cost : </aqua><yellow>$" + String.format(java.util.Locale.ROOT, "%.2f", cost) + "</yellow>");
            lore.add("<gray>Base fee to cleanse active curse.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Left-Click : +$25</yellow>");
            lore.add("<yellow>▶ Right-Click: -$25 (Min $0)</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            double newCost;
            // A right click lowers the cost by 25 and clamps at zero, so 60 becomes 35 and 10
            // becomes 0; every other click type adds 25, so 60 becomes 85, with no upper limit.
            if (event.isRightClick()) {
                newCost = Math.max(0.0, cost - 25.0);
            } else {
                newCost = cost + 25.0;
            }
            cm.setDefaultCleanseCost(newCost);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Shows a Manage or a Create entry depending on whether any clerics exist, taking the
     * material, name and lore from ClericAdminGUI helpers with the built-in values as fallbacks.
     */
    private static void slotClericNPCStatus(Gui gui, Player player, CurseManager cm, int row, int col) {
        int clericCount = cm.getClericNPCManager().getClerics().size();
        boolean hasClerics = clericCount > 0;
        org.bukkit.Material fallback = hasClerics ? org.bukkit.Material.PLAYER_HEAD : org.bukkit.Material.VILLAGER_SPAWN_EGG;
        org.bukkit.Material configured = ClericAdminGUI.material(
                hasClerics ? "GUI.ClericAdmin.Materials.Manage" : "GUI.ClericAdmin.Materials.Create",
                fallback);
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(configured);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = ClericAdminGUI.l(hasClerics ? "ClericAdmin.CurseEntry.Manage.Name" : "ClericAdmin.CurseEntry.Create.Name",
                    hasClerics ? "<gold>Manage Clerics</gold>" : "<green>Create First Cleric</green>");
            // Replaces %count% in the lore with the number of clerics, so with three clerics the
            // default first line reads Configured clerics: 3.
            java.util.List<String> lore = ClericAdminGUI.replace(
                    LanguageUtils.getStringList(
                            hasClerics ? "ClericAdmin.CurseEntry.Manage.Lore" : "ClericAdmin.CurseEntry.Create.Lore",
                            hasClerics ? java.util.List.of("<aqua>Configured clerics: <white>%count%</white></aqua>", "<yellow>▶ Click to open cleric administration</yellow>")
                                       : java.util.List.of("<gray>No clerics are configured.</gray>", "<yellow>▶ Click to create one here</yellow>")),
                    Map.of("%count%", String.valueOf(clericCount)));
            meta.displayName(MessageUtils.parseGui(name));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        // The branch is chosen by hasClerics as captured at build time.
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            playClick(player);
            if (!hasClerics) {
                // With no clerics, one is first created at the player's current location; a null
                // id counts as failure, sends a message and returns without opening the cleric
                // admin menu.
                String id = cm.getClericNPCManager().createCleric(player.getLocation());
                if (id == null) {
                    MessageUtils.sendMessage(player, ClericAdminGUI.l("ClericAdmin.Messages.CreateFailed", "<red>Could not create a cleric here.</red>"));
                    return;
                }
                MessageUtils.sendMessage(player, ClericAdminGUI.l("ClericAdmin.Messages.Created", "<green>Cleric created at your location.</green>"));
            }
            // Reached after a successful creation or when clerics already existed; unlike the
            // other buttons this opens ClericAdminGUI instead of rebuilding this menu.
            ClericAdminGUI.open(player);
        }));
    }

    /**
     * Cycles the level cap from 1 to 5.
     */
    private static void slotMaxCurseLevel(Gui gui, Player player, CurseManager cm, int row, int col) {
        int maxLvl = cm.getMaxCurseLevel();
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.EXPERIENCE_BOTTLE);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<light_purple>Max Curse Level</light_purple>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<aqua>Level Cap : </aqua><yellow>Tier " + maxLvl + "</yellow>");
            lore.add("<gray>Maximum curse potency if player dies repeatedly.</gray>");
            lore.add("");
            lore.add("<yellow>▶ Click to cycle (1 - 5)</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(row, col, ItemBuilder.from(item).asGuiItem(event -> {
            // Any value of 5 or more wraps to 1 and anything lower steps up by one, so 3 becomes 4
            // and 5 becomes 1.
            int next = maxLvl >= 5 ? 1 : maxLvl + 1;
            cm.setMaxCurseLevel(next);
            playClick(player);
            open(player);
        }));
    }

    /**
     * Lays out fourteen cause buttons in a fixed order: the first seven fill row 4 and the next
     * seven fill row 5.
     */
    private static void setupCurseCauses(Gui gui, CurseManager cm, Player player) {
        DeathCurseType[] types = {
                DeathCurseType.DROWNING, DeathCurseType.FALL, DeathCurseType.STARVATION,
                DeathCurseType.SUFFOCATION, DeathCurseType.FREEZE, DeathCurseType.FIRE,
                DeathCurseType.WITHER, DeathCurseType.VOID, DeathCurseType.MAGIC,
                DeathCurseType.SONIC_BOOM, DeathCurseType.ENTITY_ATTACK,
                DeathCurseType.PROJECTILE, DeathCurseType.EXPLOSION, DeathCurseType.LIGHTNING
        };

        // Index 0 to 6 maps to columns 2 to 8, leaving columns 1 and 9 free for the side border;
        // the loop bounds assume the array holds at least fourteen entries.
        for (int i = 0; i < 7; i++) {
            DeathCurseType type = types[i];
            gui.setItem(4, i + 2, createCauseItem(type, cm, player));
        }

        for (int i = 0; i < 7; i++) {
            // The offset of 7 reads the second half, so i = 0 puts SONIC_BOOM at (5, 2) and i = 6
            // puts LIGHTNING at (5, 8).
            DeathCurseType type = types[i + 7];
            gui.setItem(5, i + 2, createCauseItem(type, cm, player));
        }
    }

    /**
     * Builds one cause button; when no curse is configured for the type, the button shows the enum
     * name and only the Cause line, and clicking it does nothing.
     */
    private static GuiItem createCauseItem(DeathCurseType type, CurseManager cm, Player player) {
        Material mat = getMaterialForCause(type);
        DeathCurse curse = cm.getCurse(type);

        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(mat);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = curse != null ? curse.getDisplayName() : type.name();
            meta.displayName(MessageUtils.parseGui(name));

            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<aqua>Cause     : <yellow>" + type.name() + "</yellow></aqua>");
            if (curse != null) {
                // Only two states are shown: permanent, or the curse's normal duration.
                lore.add("<aqua>Duration  : " + (curse.isPermanent() ? "<red>PERMANENT</red>" : "<green>Normal Duration"));
                lore.add("<aqua>Cleanse   : <gold>$" + String.format(java.util.Locale.ROOT, "%.2f", curse.getCleanseCost()) + "</gold></aqua>");
                
                if (!curse.getPotionEffects().isEmpty()) {
                    lore.add("<light_purple>Potion Effects:</light_purple>");
                    // Each value array is read as duration seconds at index 0 and amplifier at
                    // index 1; the amplifier is shown plus one, so {30, 1} reads lv.2 (30s) and
                    // amplifier 0 reads lv.1.
                    for (Map.Entry<PotionEffectType, Integer[]> pe : curse.getPotionEffects().entrySet()) {
                        // For a permanent curse the word Permanent replaces the stored seconds for
                        // every effect.
                        String durStr = curse.isPermanent() ? "Permanent" : pe.getValue()[0] + "s";
                        lore.add("  <gray>• " + pe.getKey().getName() + " lv." + (pe.getValue()[1] + 1) + " (" + durStr + ")</gray>");
                    }
                }
                
                if (!curse.getModifiers().isEmpty()) {
                    lore.add("<light_purple>Special Modifiers:</light_purple>");
                    for (Map.Entry<String, Double> mod : curse.getModifiers().entrySet()) {
                        // Each modifier prints its key and raw double followed by x, so 1.5 shows
                        // as 1.5x.
                        lore.add("  <gray>• " + mod.getKey() + ": " + mod.getValue() + "x</gray>");
                    }
                }
                lore.add("");
                lore.add("<yellow>▶ Click to Configure & Edit (Duration & Price)</yellow>");
            }
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        return ItemBuilder.from(item).asGuiItem(event -> {
            // Causes without a configured curse have nothing to edit, so the click returns before
            // the sound plays.
            if (curse == null) return;
            playClick(player);
            CurseDetailGUI.open(player, type);
        });
    }

    /**
     * Maps a death cause to its icon; POISON has a mapping even though setupCurseCauses does not
     * list it, and any type without a case gets a bone.
     */
    public static org.bukkit.Material getMaterialForCause(DeathCurseType type) {
        switch (type) {
            case DROWNING: return org.bukkit.Material.WATER_BUCKET;
            case FALL: return org.bukkit.Material.FEATHER;
            case STARVATION: return org.bukkit.Material.ROTTEN_FLESH;
            case SUFFOCATION: return org.bukkit.Material.SAND;
            case FREEZE: return org.bukkit.Material.PACKED_ICE;
            case FIRE: return org.bukkit.Material.LAVA_BUCKET;
            case WITHER: return org.bukkit.Material.WITHER_ROSE;
            case VOID: return org.bukkit.Material.ENDER_EYE;
            case MAGIC: return org.bukkit.Material.DRAGON_BREATH;
            case SONIC_BOOM: 
                try {
                    // Looked up by name with valueOf, so a Material enum without this constant
                    // throws IllegalArgumentException and the catch falls back to sculk.
                    return org.bukkit.Material.valueOf("ECHO_SHARD");
                } catch (IllegalArgumentException e) {
                    return org.bukkit.Material.SCULK;
                }
            case ENTITY_ATTACK: return org.bukkit.Material.IRON_SWORD;
            case PROJECTILE: return org.bukkit.Material.ARROW;
            case EXPLOSION: return org.bukkit.Material.TNT;
            case LIGHTNING: 
                try {
                    // Same by-name lookup; a missing constant falls back to a blaze rod.
                    return org.bukkit.Material.valueOf("LIGHTNING_ROD");
                } catch (IllegalArgumentException e) {
                    return org.bukkit.Material.BLAZE_ROD;
                }
            case POISON: return org.bukkit.Material.SPIDER_EYE;
            default: return org.bukkit.Material.BONE;
        }
    }

    /**
     * The guide book sits at row 6, column 5, which bawah leaves free; its click only cancels the
     * event.
     */
    private static void slotInfoButton(Gui gui) {
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BOOK);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<gold>Death Curse & Cleric Guide</gold>"));
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add("<gray>Curses are applied dynamically when players respawn</gray>");
            lore.add("<gray>based on the specific damage cause that killed them.</gray>");
            lore.add("");
            lore.add("<aqua>Cleric NPC & Permanence:</aqua>");
            lore.add("<gray>• Curses can be set to PERMANENT (never expire).</gray>");
            lore.add("<gray>• Players visit the Cleric NPC to cleanse their soul.</gray>");
            lore.add("");
            lore.add("<green>Commands:</green>");
            lore.add("<yellow>• /dp curse cleric spawn <gray>- Summon Cleric NPC</yellow>");
            lore.add("<yellow>• /dp curse cleric tp <gray>- Teleport to Cleric NPC</yellow>");
            lore.add("<yellow>• /dp curse cleanse <gray>- Cleanse command (if enabled)</yellow>");
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(6, 5, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
    }

    /**
     * Any Throwable from playing the sound is swallowed, so a failure here does not stop the open
     * call that each handler makes right after.
     */
    private static void playClick(Player player) {
        try {
            player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } catch (Throwable ignored) {
        }
    }

    // Top border row, leaving column 5 for the master toggle
    private static void atas(Gui gui) {
        int[] slots = {1, 2, 3, 4, 6, 7, 8, 9};
        for (int column : slots) {
            org.bukkit.inventory.ItemStack pane = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
            org.bukkit.inventory.meta.ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                // A single-space name and an empty lore list make the pane show no visible text on
                // hover.
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new java.util.ArrayList<>());
                pane.setItemMeta(meta);
            }
            // A new pane stack and GuiItem is built for each column, so no item instance is shared
            // between slots.
            gui.setItem(1, column, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    // Bottom border row, leaving columns 5 and 9 for the info and back buttons
    private static void bawah(Gui gui) {
        int[] slots = {1, 2, 3, 4, 6, 7, 8};
        for (int column : slots) {
            org.bukkit.inventory.ItemStack pane = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
            org.bukkit.inventory.meta.ItemMeta meta = pane.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new java.util.ArrayList<>());
                pane.setItemMeta(meta);
            }
            // Placed in row 6, the last row of the six-row menu.
            gui.setItem(6, column, ItemBuilder.from(pane).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    // Left and right border columns for the middle rows
    private static void samping(Gui gui) {
        // Only rows 2 to 5 are covered here; the corner slots of rows 1 and 6 are handled by atas
        // and bawah.
        int[] rows = {2, 3, 4, 5};
        for (int r : rows) {
            org.bukkit.inventory.ItemStack paneLeft = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
            org.bukkit.inventory.meta.ItemMeta metaLeft = paneLeft.getItemMeta();
            if (metaLeft != null) {
                metaLeft.displayName(MessageUtils.parseGui(" "));
                metaLeft.lore(new java.util.ArrayList<>());
                paneLeft.setItemMeta(metaLeft);
            }
            gui.setItem(r, 1, ItemBuilder.from(paneLeft).asGuiItem(event -> event.setCancelled(true)));

            // The right pane is built separately from the left one, so the two slots hold
            // different stacks.
            org.bukkit.inventory.ItemStack paneRight = new org.bukkit.inventory.ItemStack(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
            org.bukkit.inventory.meta.ItemMeta metaRight = paneRight.getItemMeta();
            if (metaRight != null) {
                metaRight.displayName(MessageUtils.parseGui(" "));
                metaRight.lore(new java.util.ArrayList<>());
                paneRight.setItemMeta(metaRight);
            }
            gui.setItem(r, 9, ItemBuilder.from(paneRight).asGuiItem(event -> event.setCancelled(true)));
        }
    }
}

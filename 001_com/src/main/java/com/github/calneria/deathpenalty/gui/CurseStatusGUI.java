/*
 * Builds and opens a five-row, read-only chest menu that shows a player's current death curse.
 * open looks up the plugin, its curse manager and the player's active curse, any of which may be
 * missing. It then draws the border and either a single "no curse" item or four detail items:
 * summary, potion effects, modifiers and lore. A back button is always added. Every label comes
 * from the language file under the CurseStatusGUI. prefix through message and key, with the inline
 * English text as the default, and replace fills in the placeholders.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.curse.ActiveCurse;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.curse.DeathCurse;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

public final class CurseStatusGUI {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private CurseStatusGUI() { }

    public static void open(Player player) {
        // The whole build runs inside LanguageUtils.withContext for this player, so every message
        // and getStringList call below is made from within that block.
        LanguageUtils.withContext(player, () -> {
            DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
            // A null plugin or manager leaves active as null, so the menu shows the no-curse view
            // instead of throwing.
            CurseManager curseManager = plugin != null ? plugin.getCurseManager() : null;
            ActiveCurse active = curseManager != null ? curseManager.getActiveCurse(player.getUniqueId()) : null;

            Gui gui = Gui.gui()
                    .title(MessageUtils.parse(message("Title", "<red>Death Curse Details</red>")))
                    .rows(5)
                    .create();

            // The border goes in first; the items placed later go only into inner slots and (5,5),
            // which the border leaves free.
            addBorders(gui);

            if (active == null) {
                addNoActiveCurse(gui);
            } else {
                addActiveCurse(gui, active);
                addPotionEffects(gui, active);
                addModifiers(gui, active.getCurse());
                addCurseLore(gui, active.getCurse());
            }
            addBackButton(gui, player);

            // Cancels every click so that no item can be moved out of or into the menu.
            gui.setDefaultClickAction(e -> e.setCancelled(true));
            gui.open(player);
        });
    }

    private static void addActiveCurse(Gui gui, ActiveCurse active) {
        DeathCurse curse = active.getCurse();
        // The icon reuses CurseGUI's material mapping for the curse type, so both menus show the
        // same item for a given type.
        ItemStack item = new ItemStack(CurseGUI.getMaterialForCause(curse.getType()));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(replace(message("Active.Name", "<red>☠ %curse%</red>"),
                    "%curse%", curse.getDisplayName())));
            List<String> lore = new ArrayList<>();
            lore.add(message("Active.Status", "<aqua>Status      : </aqua><red>CURSED</red>"));
            lore.add(replace(message("Active.Type", "<aqua>Type        : </aqua><yellow>%type%</yellow>"),
                    "%type%", curse.getType().name()));
            lore.add(replace(message("Active.Level", "<aqua>Level       : </aqua><yellow>%level%</yellow>"),
                    "%level%", String.valueOf(active.getLevel())));
            // A permanent curse shows fixed text; otherwise the remaining seconds are inserted,
            // e.g. 45 gives "45 seconds remaining", and that text then fills %time% in the
            // Remaining line.
            String remaining = active.isPermanent()
                    ? message("Permanent", "<red>PERMANENT</red>")
                    : replace(message("SecondsRemaining", "<yellow>%seconds% seconds remaining</yellow>"),
                    "%seconds%", String.valueOf(active.getRemainingSeconds()));
            lore.add(replace(message("Active.Remaining", "<aqua>Remaining   : </aqua>%time%"),
                    "%time%", remaining));
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        // This is the same slot as the no-curse item; open writes only one of the two.
        gui.setItem(2, 5, ItemBuilder.from(item).asGuiItem());
    }

    private static void addNoActiveCurse(Gui gui) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(message("NoActive.Name", "<green>No Active Death Curse</green>")));
            meta.lore(MessageUtils.parseGuiList(LanguageUtils.getStringList(key("NoActive.Lore"), List.of(
                    "<gray>Your soul is not currently afflicted.</gray>",
                    "<aqua>Status: <green>Clear</green></aqua>"))));
            item.setItemMeta(meta);
        }
        gui.setItem(2, 5, ItemBuilder.from(item).asGuiItem());
    }

    private static void addPotionEffects(Gui gui, ActiveCurse active) {
        DeathCurse curse = active.getCurse();
        ItemStack item = new ItemStack(Material.POTION);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(message("PotionEffects.Name", "<light_purple>Potion Effects</light_purple>")));
            List<String> lore = new ArrayList<>();
            if (curse.getPotionEffects().isEmpty()) {
                lore.add(message("PotionEffects.None", "<gray>No potion effects.</gray>"));
            } else {
                for (Map.Entry<PotionEffectType, Integer[]> entry : curse.getPotionEffects().entrySet()) {
                    Integer[] values = entry.getValue();
                    // Only index 1 of the stored array is read here; an array of length 0 or 1
                    // counts as amplifier 0.
                    int amplifier = values.length > 1 ? values[1] : 0;
                    // The shown level adds the curse level to the amplifier, e.g. amplifier 1 at
                    // curse level 2 shows "Lv.3".
                    int shownLevel = amplifier + active.getLevel();
                    // Every effect line shows the curse's own remaining time rather than a
                    // per-effect duration, so all entries carry the same value.
                    String duration = active.isPermanent()
                            ? message("PermanentPlain", "Permanent")
                            : replace(message("Seconds", "%seconds%s"), "%seconds%",
                            String.valueOf(active.getRemainingSeconds()));
                    String line = message("PotionEffects.Entry",
                            "<gray>• <yellow>%effect%</yellow> Lv.%level% <dark_gray>(%duration%)</dark_gray></gray>");
                    lore.add(replace(line,
                            "%effect%", entry.getKey().getName(),
                            "%level%", String.valueOf(shownLevel),
                            "%duration%", duration));
                }
            }
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(3, 3, ItemBuilder.from(item).asGuiItem());
    }

    private static void addModifiers(Gui gui, DeathCurse curse) {
        ItemStack item = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(message("Modifiers.Name", "<light_purple>Modifiers</light_purple>")));
            List<String> lore = new ArrayList<>();
            if (curse.getModifiers().isEmpty()) {
                lore.add(message("Modifiers.None", "<gray>No special modifiers.</gray>"));
            } else {
                // Values are printed with Double's string form, so 1.5 shows as "1.5x" and 2 as
                // "2.0x".
                for (Map.Entry<String, Double> entry : curse.getModifiers().entrySet()) {
                    lore.add(replace(message("Modifiers.Entry",
                            "<gray>• <yellow>%modifier%</yellow>: <white>%value%x</white></gray>"),
                            "%modifier%", entry.getKey(),
                            "%value%", String.valueOf(entry.getValue())));
                }
            }
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(3, 5, ItemBuilder.from(item).asGuiItem());
    }

    private static void addCurseLore(Gui gui, DeathCurse curse) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(message("Lore.Name", "<gold>Curse Lore</gold>")));
            // Empty curse lore is replaced by a single placeholder line; otherwise the curse's
            // lines are copied into a new list as given.
            List<String> lore = curse.getLore().isEmpty()
                    ? List.of(message("Lore.None", "<gray>No lore is available.</gray>"))
                    : new ArrayList<>(curse.getLore());
            meta.lore(MessageUtils.parseGuiList(lore));
            item.setItemMeta(meta);
        }
        gui.setItem(3, 7, ItemBuilder.from(item).asGuiItem());
    }

    private static void addBackButton(Gui gui, Player player) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(message("Back.Name", "<red>← Back to Information</red>")));
            meta.lore(MessageUtils.parseGuiList(LanguageUtils.getStringList(key("Back.Lore"),
                    List.of("<gray>Return to the information menu.</gray>"))));
            item.setItemMeta(meta);
        }
        // Clicking hands the player to InfoGUI.setupInfo.
        gui.setItem(5, 5, ItemBuilder.from(item).asGuiItem(e -> InfoGUI.setupInfo(player)));
    }

    private static void addBorders(Gui gui) {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(" "));
            pane.setItemMeta(meta);
        }
        // Column 5 is skipped on the top and bottom rows, which leaves (1,5) empty and (5,5) free
        // for the back button.
        for (int c = 1; c <= 9; c++) {
            if (c != 5) {
                gui.setItem(1, c, ItemBuilder.from(pane).asGuiItem());
                gui.setItem(5, c, ItemBuilder.from(pane).asGuiItem());
            }
        }
        // These are the side columns of the middle rows; rows 1 and 5 were covered by the loop
        // above.
        for (int r = 2; r <= 4; r++) {
            gui.setItem(r, 1, ItemBuilder.from(pane).asGuiItem());
            gui.setItem(r, 9, ItemBuilder.from(pane).asGuiItem());
        }
    }

    /**
     * Looks up e.g. "Active.Name" as "CurseStatusGUI.Active.Name" and passes the inline English
     * text as the default.
     */
    private static String message(String path, String fallback) {
        return LanguageUtils.getMessage(key(path), fallback);
    }

    private static String key(String path) {
        return "CurseStatusGUI." + path;
    }

    /**
     * Takes placeholder/value pairs and applies them in order with String.replace, which replaces
     * every occurrence. The i + 1 bound ignores a trailing unpaired argument. Because the
     * replacements run one after another, a value that contains a later placeholder is replaced
     * too: the pairs (%a%, %b%) and (%b%, x) turn "%a%" into "x".
     */
    private static String replace(String value, String... replacements) {
        String result = value;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            result = result.replace(replacements[i], replacements[i + 1]);
        }
        return result;
    }
}

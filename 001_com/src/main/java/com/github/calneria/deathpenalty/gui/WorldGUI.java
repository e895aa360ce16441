/*
 * Builds and opens a six-row menu listing every world the server has loaded. Each world gets a
 * toggle from SlotBuilder.slotWorldBoolean in row 2. Row 1 gets black panes around an info star at
 * column 5, row 6 gets panes in columns 1 to 8, and SlotBuilder.backButton takes row 6, column 9.
 * Every click in the menu is cancelled by default, and each decoration item also cancels its own
 * click.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.utils.MessageUtils;
import dev.triumphteam.gui.builder.item.ItemBuilder;
import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class WorldGUI {

    public static void getWorldGUI(Player player) {

        Gui gui = Gui.gui()
                .title(MessageUtils.parse("<blue>Death Penalty - Worlds</blue>"))
                .rows(6)
                .create();

        // This counter sets the column for each world toggle. Worlds go into row 2 at columns 1,
        // 2, 3 and onward, in the order Bukkit.getWorlds returns them.
        int i = 1;
        List<World> worlds = Bukkit.getWorlds();

        for (World w : worlds) {
            SlotBuilder.slotWorldBoolean(gui, w.getName(), 2, i++);
        }

        // The back button goes to row 6, column 9, which bawah leaves empty, so neither overwrites
        // the other.
        SlotBuilder.backButton(gui, player, 6, 9);
        topicon(gui);
        atas(gui);
        bawah(gui);

        gui.setDefaultClickAction(event -> event.setCancelled(true));

        gui.open(player);
    }

    /**
     * Fills row 1 with black panes in every column except 5. Skipping that column keeps the
     * topicon item in place whatever order the two are called in.
     */
    private static void atas(Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 6, 7, 8, 9};

        for (int slot : slots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
            ItemMeta meta = typeItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                // The single-space name and empty lore list leave the pane with a blank name and
                // no lore lines.
                meta.lore(new ArrayList<>());
            }
            typeItem.setItemMeta(meta);
            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(1, slot, guiItem);
        }
    }


    private static void topicon(Gui gui) {

        ItemStack typeItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = typeItem.getItemMeta();
        
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui("<blue>Worlds Setting</blue>"));
            List<String> loreDesc = new ArrayList<>();
            loreDesc.add("<aqua>Enable or disable DeathPenalty</aqua>");
            loreDesc.add("<aqua>On specific world</aqua>");
            meta.lore(MessageUtils.parseGuiList(loreDesc));
        }

        typeItem.setItemMeta(meta);
        GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
        // The star sits at row 1, column 5, the one top-row column that atas skips.
        gui.setItem(1, 5, guiItem);
    }


    /**
     * Only columns 1 to 8 of row 6 are filled; column 9 is left for the back button.
     */
    private static void bawah(Gui gui) {
        int[] slots = new int[]{1, 2, 3, 4, 5, 6, 7, 8};

        for (int slot : slots) {
            ItemStack typeItem = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);

            ItemMeta meta = typeItem.getItemMeta();
            if (meta != null) {
                meta.displayName(MessageUtils.parseGui(" "));
                meta.lore(new ArrayList<>());
            }
            typeItem.setItemMeta(meta);

            GuiItem guiItem = ItemBuilder.from(typeItem).asGuiItem(event -> event.setCancelled(true));
            gui.setItem(6, slot, guiItem);
        }
    }
}

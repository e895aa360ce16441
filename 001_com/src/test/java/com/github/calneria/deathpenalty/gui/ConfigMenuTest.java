/*
 * Drives an admin's /dp config menus on one server shared by all tests, where Steve joins as
 * operator once. click sends clicks to whatever menu Steve has open, views it, and returns only
 * that output. saved reloads config.yml from disk, so each menu change is checked against what was
 * written. Tests change settings through config(...) and rely on the menu Steve is left in, so
 * each one reopens /dp config before clicking.
 */
package com.github.calneria.deathpenalty.gui;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.github.calneria.deathpenalty.ServerTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /dp config menus of an admin: each change lands in config.yml and the menus show it. */
class ConfigMenuTest extends ServerTest {

    /**
     * Runs once for the class, so the server, Steve and his operator rank carry over between
     * tests.
     */
    @BeforeAll
    static void startWithAdmin() {
        // start() runs the shared server with its default options.
        start();
        run("join Steve", "op Steve");
    }

    static YamlConfiguration saved() {
        // Loads the file each time, so the value is what the plug-in saved, not a copy held in
        // memory.
        return YamlConfiguration.loadConfiguration(new File(root, "plugins/DeathPenalty/config.yml"));
    }

    /** Clicks the slots of the open menu in turn, then views it. */
    static List<String> click(int... slots) {
        // With no slots, click only views the open menu.
        long mark = server.output().mark();
        for (int slot : slots) {
            server.line("click Steve " + slot);
        }
        server.line("view Steve");
        return server.output().since(mark);
    }

    @Test
    void mainMenuOpensEachSubMenuAndSavesItsChanges() {
        assertPrinted(run("as Steve dp config", "view Steve"), "\"Death Penalty v1.0.0 Free\" CHEST 45 slots");
        // Each row holds the main-menu slot, the submenu title and the slot leading back; the EXP
        // & Item Drop menu uses 44, the rest 53.
        String[][] subMenus = {{"10", "Death Penalty Config - GLOBAL", "53"}, {"12", "Death Penalty - Worlds", "53"},
                {"14", "Death Penalty - Permission", "53"}, {"16", "Death Penalty - Mobs", "53"},
                {"30", "Death Penalty - Money Drop", "53"}, {"32", "Death Penalty - EXP & Item Drop", "44"},
                {"34", "Death Penalty - Potions", "53"}};
        // Every pass returns to the main menu, so the next slot is clicked there.
        for (String[] menu : subMenus) {
            assertPrinted(click(Integer.parseInt(menu[0])), "\"" + menu[1] + "\"");
            assertPrinted(click(Integer.parseInt(menu[2])), "\"Death Penalty v1.0.0 Free\"");
        }

        // Slot 10 opens Global; slot 9 there flips IsPercent, and both lore and file then read
        // off.
        assertPrinted(click(10, 9), "slot 9: GRAY_DYE x1 \"Is Percent\" | Status : Disable");
        assertFalse(saved().getBoolean("IsPercent"));
        // Back, Worlds, then slot 10 turns off world_nether, leaving world and world_the_end in
        // the list.
        assertPrinted(click(53, 12, 10), "slot 10: GRAY_DYE x1 \"world_nether\" | Status : Disable");
        assertEquals(List.of("world", "world_the_end"), saved().getStringList("EnabledWorlds"));

        // Mob type from page 2 of the picker.
        assertPrinted(click(53, 16, 4, 20, 51, 0), "slot 20: WRITABLE_BOOK x1 \"Mob Name\" | Value : PILLAGER");
        assertEquals("PILLAGER", saved().getString("SpawnMobs.MobType"));
        // Back, EXP & Item Drop, slot 10, then 16 sets the keep-inventory action to drop.
        assertPrinted(click(53, 32, 10, 16), "\"KeepInventory Action\" | Value : drop");
        assertEquals("drop", saved().getString("RandomRemoveItem.OnKeepInventoryTrue"));

        // A respawn potion added from the effect list, then deleted after confirming.
        assertPrinted(click(44, 34, 4, 45, 1), "slot 10: POTION x1 \"Slow\" | Duration : 20 | Amplifier : 1");
        assertEquals(1, saved().getInt("RespawnPotionEffect.SLOW.Amplifier"));
        // Slot 10 picks Slow, 18 asks for confirmation in a dispenser view, and 3 below confirms
        // it.
        assertPrinted(click(10, 18), "\"Are you sure ?\" DISPENSER");
        List<String> deleted = click(3);
        assertPrinted(deleted, "\"Death Penalty - Potions\"");
        assertFalse(deleted.stream().anyMatch(line -> line.contains("\"Slow\"")));
        assertFalse(saved().contains("RespawnPotionEffect.SLOW"));

        // The drop item picker lists items only, air first of all left out.
        config("DropMoney.Enable", true);
        run("as Steve dp config", "click Steve 30", "click Steve 10", "click Steve 0");
        assertEquals("ACACIA_PLANKS", saved().getString("DropMoney.Item"));

        // The book in slot 36 of the main menu sends a chat line and closes the menu.
        List<String> book = click(53, 36);
        assertPrinted(book, "[Steve] chat: Join discord channel!");
        assertPrinted(book, "view: no menu open");
    }

    @Test
    void childSettingsAreRefusedWhileTheirParentIsOff() {
        // Both parents are off while one child is on, so the refusal shows even though the child's
        // stored value is true.
        config("ModifyFoodandHealth", false, "SpawnMobs.Enable", false, "SpawnMobs.WithHelmet", true);
        run("as Steve dp config");
        // Debuff Duration shows Disable and opens no input prompt while ModifyFoodandHealth is
        // off.
        List<String> global = click(10, 15);
        assertPrinted(global, "slot 15: BOOK x1 \"Debuff Duration\" | Status : Disable");
        assertFalse(global.stream().anyMatch(line -> line.contains("Input Setting")));

        // With Helmet reads Disable while its parent is off; the file keeps the true it had.
        assertPrinted(click(53, 16, 11), "slot 11: GRAY_DYE x1 \"With Helmet\" | Status : Disable");
        assertTrue(saved().getBoolean("SpawnMobs.WithHelmet"));
    }

    @Test
    void permissionGroupsAreAddedByPromptEditedAndDeletedAfterConfirming() {
        config("UserPerPermission", false);
        run("as Steve dp config");
        // Slot 14 opens Permission; slot 4 turns UserPerPermission on and shows the add button in
        // slot 45.
        assertPrinted(click(14, 4), "slot 45: SUNFLOWER x1 \"Add permission node\"");
        assertTrue(saved().getBoolean("UserPerPermission"));

        run("click Steve 45");
        // Each answer gets a tick to be handled; names with dots and an existing group are
        // refused, and the prompt stays open for the next.
        assertPrinted(run("chat Steve a.b", "wait 1"), "Invalid group name! Cannot contain dots or be empty.");
        assertPrinted(run("chat Steve VIP", "wait 1"), "Permission group already exists!");
        // Spaces become underscores and letters lower case: "Gold Members" is stored as
        // gold_members.
        assertPrinted(run("chat Steve Gold Members", "wait 1"), "Created new permission group: gold_members");
        assertPrinted(click(), "slot 11: LIME_DYE x1 \"Gold Members\" | Usage : deathpenalty.group.gold_members");
        // A new group starts with DeathMoneyMin at 100.
        assertEquals(100, saved().getInt("Group.gold_members.DeathMoneyMin"));

        // Slot 11 opens the group, slot 5 prompts for its EXP drop percent, and 40 is answered.
        run("click Steve 11", "click Steve 5", "chat Steve 40", "wait 1");
        assertPrinted(click(), "\"Permission : gold_members\"");
        assertEquals(40, saved().getInt("Group.gold_members.EXPDropPercent"));

        // Slot 5 of the confirmation goes back to the group, so nothing is deleted; slot 3 below
        // confirms.
        assertPrinted(click(18, 5), "\"Permission : gold_members\"");
        assertTrue(saved().contains("Group.gold_members"));
        List<String> list = click(18, 3);
        assertPrinted(list, "\"Death Penalty - Permission\"");
        assertFalse(list.stream().anyMatch(line -> line.contains("Gold Members")));
        assertFalse(saved().contains("Group.gold_members"));
    }
}

/*
 * Drives the plug-in's death penalties end to end by typing console lines into a test server, then
 * reading back what they print, the economy balances, the entities in the world and the rows of
 * the plug-in's SQLite file. The @BeforeEach step turns every penalty off in config.yml and
 * reloads, so each test switches on only the sections it checks. Each config call writes to the
 * file, so its values stay until the next reset. The helpers at the end turn printed entity lines
 * into item handles, count matching lines and flatten query results into strings that the
 * assertions compare.
 */
package com.github.calneria.deathpenalty;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInItem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Death penalties: a kill of a joined player, as on the console. */
class DeathPenaltyTest extends ServerTest {

    @BeforeAll
    static void startServer() {
        start();
    }

    /** Each test turns on what it needs. */
    @BeforeEach
    void penaltiesOff() {
        // MoneyLost 100 with IsPercent false is the flat loss every test starts from, so a balance
        // of 500 becomes 400 unless a test changes it.
        config("UserPerPermission", false, "IsPercent", false, "MoneyLost", 100, "DeathMoneyMin", 0,
                "DropMoney.Enable", false, "SpawnMobs.Enable", false, "RandomRemoveItem.Enable", false,
                "EXPDropModifier.Enable", false, "PlayerKilledCommand.Enable", false, "RunCommandWhenDeath.Enable", false,
                "EnabledWorlds", List.of("world", "world_nether", "world_the_end"));
        // keepInventory is reset here because the item and experience tests turn it on, and the
        // setting belongs to the world rather than to config.yml.
        run("gamerule world keepInventory false");
    }

    @Test
    void percentLossIsWithdrawnRecordedCountedAndClearedOnRespawn() throws SQLException {
        // 10 percent of the 1000 set below is 100, and 100 also meets DeathMoneyMin, so the
        // expected loss is 100 and the balance ends at 900.
        config("IsPercent", true, "MoneyLost", 10, "DeathMoneyMin", 100);
        String global = "SELECT %s FROM GlobalStatsDB WHERE world = 'world'";
        // The totals are read before the death so the later checks compare differences; number
        // yields 0 when the world has no stats row yet.
        double money = number(global.formatted("total_money")), deaths = number(global.formatted("total_death"));
        // The bounds on death_time keep rows from other deaths out of the lookup.
        long before = System.currentTimeMillis();
        run("join Ann", "eco set Ann 1000", "move Ann 5 70 -3", "kill Ann", "wait 2");
        assertPrinted(run("eco balance Ann"), "Ann has $900.00");
        String row = query("SELECT world_name, money_lost, x, y, z FROM DeathLocationDB WHERE player_name = 'Ann'"
                + " AND death_time BETWEEN ? AND ?", before, System.currentTimeMillis());
        // The row holds the world, the amount lost and the block the player was moved to before
        // the kill.
        assertEquals("world 100.0 5.0 70.0 -3.0", row);
        assertEquals("1 100.0", query("SELECT total_death, total_money_lost FROM PlayerStatsDB WHERE player_name = 'Ann'"));
        assertEquals(money + 100, number(global.formatted("total_money")));
        assertEquals(deaths + 1, number(global.formatted("total_death")));

        // After respawn the death location row is deleted, so the query finds no rows and returns
        // the empty string.
        run("respawn Ann", "wait 3");
        assertEquals("", query("SELECT id FROM DeathLocationDB WHERE player_name = 'Ann'"));
    }

    @Test
    void moneyRules() {
        run("join Bea");
        // 150 percent of 400 is 600, more than the balance, and the expected balance is 0, so the
        // loss stops at what the player has.
        config("IsPercent", true, "MoneyLost", 150);
        assertPrinted(die("Bea", 400), "Bea has $0.00");
        // A flat 500 against a balance of 300 likewise ends at 0 and not below.
        config("IsPercent", false, "MoneyLost", 500);
        assertPrinted(die("Bea", 300), "Bea has $0.00");
        // With DeathMoneyMin 100, a balance of 80 is below the minimum, so nothing is taken even
        // though 50 would fit.
        config("MoneyLost", 50, "DeathMoneyMin", 100);
        assertPrinted(die("Bea", 80), "Bea has $80.00");
        // With per-permission groups the player holds both default (3) and vip (7). The expected
        // drop from 100 to 93 shows the vip amount is taken, still as a flat sum because IsPercent
        // stayed false.
        config("UserPerPermission", true, "Group.default.MoneyLost", 3, "Group.default.DeathMoneyMin", 0,
                "Group.vip.MoneyLost", 7, "Group.vip.DeathMoneyMin", 0);
        run("perm Bea deathpenalty.group.default", "perm Bea deathpenalty.group.vip");
        assertPrinted(die("Bea", 100), "Bea has $93.00");
    }

    @Test
    void bypassesOtherWorldsAndDeniedRegionsLoseNothing() {
        // The region covers x and z from 90 to 110 at every height. Deaths before the move happen
        // outside it, so the first death still loses the flat 100.
        run("join Cid", "rg define calm world 90 0 90 110 255 110");
        assertPrinted(die("Cid", 500), "Cid has $400.00");
        // Each bypass node is granted, checked and revoked again, so the next case starts without
        // it.
        for (String node : List.of("deathpenalty.bypassMoney", "deathpenalty.bypassALL")) {
            run("perm Cid " + node);
            assertPrinted(die("Cid", 500), "Cid has $500.00");
            run("perm Cid " + node + " false");
        }
        run("op Cid");
        assertPrinted(die("Cid", 500), "Cid has $500.00");
        run("deop Cid");
        // A world list that leaves out world turns penalties off there.
        config("EnabledWorlds", List.of("world_nether"));
        assertPrinted(die("Cid", 500), "Cid has $500.00");
        config("EnabledWorlds", List.of("world"));
        // The move into the region comes with world enabled again, so only the deny flag accounts
        // for the unchanged balance.
        run("move Cid 100 64 100", "rg flag calm death-penalty deny");
        assertPrinted(die("Cid", 500), "Cid has $500.00");
    }

    @Test
    void droppedMoneyGoesOnceToAPlayerNotToAMobWhateverTheLocale() {
        // Losing 200 with DropMoney at 50 percent drops 100, the amount in the item's name below.
        // With PickupMoneyDecimal the pickup message shows it as $100.0.
        config("DropMoney.Enable", true, "DropMoney.Percent", 50, "MoneyLost", 200);
        setAndReload("lang/en_US.yml", "PickupMoneyDecimal", true);
        // The second name on kill is the killer, as the mob name in the ghost test shows. A third
        // player stays at 0 to show the drop is paid only once.
        run("join Dee", "join Eve", "join Fox", "eco set Dee 1000", "eco set Eve 0", "eco set Fox 0", "kill Dee Eve", "wait 2");
        StandInItem money = item("\"Dee's Money: $100\" item GOLD_NUGGET x1");
        // A zombie's pickup is cancelled, and the item stays in the world.
        assertPrinted(mobPickup(money), "pickup: " + money.getEntityId() + " GOLD_NUGGET x1 | ");
        assertTrue(money.isValid());
        Locale locale = Locale.getDefault();
        // The default locale is switched to one that writes decimals with a comma while the
        // players pick up, and restored in finally so a failure cannot leak it into later tests.
        // The expected $100.0 shows the message still uses a dot.
        Locale.setDefault(Locale.GERMANY);
        List<String> out;
        try {
            // Both pickups target the same entity. The first pays and removes it, so the second
            // reports no entity and that player's balance stays 0.
            out = run("pickup Eve " + money.getEntityId(), "pickup Fox " + money.getEntityId(), "wait 1");
        } finally {
            Locale.setDefault(locale);
        }
        assertPrinted(out, "[Eve] chat: You picked up: $100.0!");
        assertPrinted(out, "error: no entity " + money.getEntityId());
        out = run("eco balance Eve", "eco balance Fox");
        assertPrinted(out, "Eve has $100.00");
        assertPrinted(out, "Fox has $0.00");
        assertFalse(money.isValid());
    }

    @Test
    void ghostMobSpawnsNamedAndDropsNothing() {
        // The name template mixes a colour tag with four placeholders. The expected name has the
        // tag gone and the placeholders filled with victim, killer, world and mob type.
        config("SpawnMobs.Enable", true, "SpawnMobs.MobType", "skeleton", "SpawnMobs.WithName.Enable", true,
                "SpawnMobs.WithName.PrefixName", "<red>%player% by %killer% in %world% (%mob%)",
                "SpawnMobs.WithHelmet", true, "SpawnMobs.CustomMobsHealth.Enable", true,
                "SpawnMobs.CustomMobsHealth.MaxHealth", 40, "SpawnMobs.DisableMobsDrop", true);
        run("join Fay", "join Gus", "kill Fay Gus");
        List<String> out = run("entities world");
        // The mob stands where the player died, with the configured 40 health and a leather
        // helmet, and carries a persistent data entry under the plug-in's namespace.
        assertPrinted(out, "SKELETON at 0.0 64.0 0.0 \"Fay by Gus in world (SKELETON)\" health 40.0/40.0"
                + " helmet LEATHER_HELMET data deathpenalty:bungul=deathpenaltymonster");
        // entityId finds the mob by its name; with DisableMobsDrop its death gives no items and no
        // experience.
        assertPrinted(run("mobdeath " + entityId(out, "Fay by Gus")), "died, drops 0, exp 0");

        // An unknown type falls back to ZOMBIE with a console warning, and a death with no killing
        // player fills %killer% with Environment.
        config("SpawnMobs.MobType", "GHOSTY");
        out = run("respawn Fay", "wait 8", "kill Fay", "entities world");
        assertPrinted(out, "Invalid MobType in config.yml: GHOSTY, defaulting to ZOMBIE");
        assertPrinted(out, "ZOMBIE at 0.0 64.0 0.0 \"Fay by Environment in world (ZOMBIE)\"");
    }

    @Test
    void randomItemsAreTakenFromDropsOrInventoryButNotSoulbound() {
        // RemoveSlot 2 and StackItemRemove 2 take two from the emerald stack; OnKeepInventoryTrue
        // only matters once keepInventory is turned on further down.
        config("RandomRemoveItem.Enable", true, "RandomRemoveItem.RemoveSlot", 2,
                "RandomRemoveItem.StackItemRemove", 2, "RandomRemoveItem.OnKeepInventoryTrue", "drop");
        run("join Hal", "give Hal EMERALD 5");
        // The soulbound stick gives the player a second slot, which must come through each death
        // unchanged.
        soulbound("Hal");
        // Two drops: the emerald stack, down to 3 after 2 are removed, and the stick.
        assertPrinted(run("kill Hal"), "drops 2");
        List<String> ground = run("entities world");
        assertPrinted(ground, "item EMERALD x3");
        assertPrinted(ground, "item STICK x1 \"Soulbound Stick\"");

        // With keepInventory on, drop mode keeps 3 emeralds in the inventory and puts 2 on the
        // ground. The 3 left on the ground by the first death are still there, so the count of x2
        // lines is what shows the new drop.
        run("respawn Hal", "wait 8", "gamerule world keepInventory true", "give Hal EMERALD 5");
        soulbound("Hal");
        run("kill Hal");
        List<String> status = run("status Hal");
        assertPrinted(status, "EMERALD x3");
        assertPrinted(status, "STICK x1 \"Soulbound Stick\"");
        assertEquals(1, count(run("entities world"), "item EMERALD x2"));

        // In delete mode the next death takes 2 of the remaining 3, and the count of x2 lines
        // stays at 1, so nothing new reaches the ground.
        config("RandomRemoveItem.OnKeepInventoryTrue", "delete");
        run("respawn Hal", "wait 8", "kill Hal");
        assertPrinted(run("status Hal"), "EMERALD x1");
        assertEquals(1, count(run("entities world"), "item EMERALD x2"));
    }

    @Test
    void expTokenKeepsTheRestAndGoesToAPlayerNotToAMob() {
        // 10 percent of 100 points makes a 10-point token, and KeepRemainingExp lets the player
        // respawn with the other 90.
        config("EXPDropModifier.Enable", true, "EXPDropModifier.Action", "drop", "EXPDropModifier.EXPDropPercent", 10,
                "EXPDropModifier.KeepRemainingExp", true, "EXPDropModifier.DropAsItem.Enable", true);
        run("join Ivy", "join Jon", "xp Ivy 100", "kill Ivy");
        StandInItem token = item("\"Ivy's XP: 10 Points\" item EXPERIENCE_BOTTLE");
        // Levels 0 to 5 use 72 points (7+9+11+13+15+17). That leaves 18 of the 19 that level 6
        // needs, and 18/19 rounds to 0.95.
        assertPrinted(run("respawn Ivy", "wait 8", "status Ivy"), "level 6, exp 0.95");
        assertPrinted(mobPickup(token), "EXPERIENCE_BOTTLE x1 | ");
        assertTrue(token.isValid());
        // The other player picks up first and gets the 10 points, so the victim's later try finds
        // no entity.
        List<String> out = run("pickup Jon " + token.getEntityId(), "pickup Ivy " + token.getEntityId(), "wait 1",
                "status Jon");
        assertPrinted(out, "error: no entity " + token.getEntityId());
        assertPrinted(out, "[Jon] chat: [DP] You picked up: 10 XP!");
        // 10 points is level 1 (7 points) plus 3 of the next 9, shown as 0.33.
        assertPrinted(out, "level 1, exp 0.33, total 10");
        assertFalse(token.isValid());
    }

    @Test
    void expIsDeletedOrDroppedAsOrbs() {
        config("EXPDropModifier.Enable", true, "EXPDropModifier.Action", "delete", "EXPDropModifier.EXPDropPercent", 10,
                "EXPDropModifier.KeepRemainingExp", false, "EXPDropModifier.DropAsItem.Enable", false);
        run("join Kim", "xp Kim 100");
        // The death drops no orbs, yet the respawned player is back at 90 points (level 6, 0.95),
        // so delete removes only the 10 percent.
        assertPrinted(run("kill Kim"), "exp 0");
        assertPrinted(run("respawn Kim", "wait 8", "status Kim"), "level 6, exp 0.95");

        config("EXPDropModifier.Action", "drop");
        run("join Lou", "xp Lou 100");
        // In drop mode without keepInventory the 10 points fall as orbs and the rest is lost,
        // leaving level 0.
        assertPrinted(run("kill Lou"), "drops 0, exp 10");
        assertPrinted(run("respawn Lou", "wait 8", "status Lou"), "level 0, exp 0.00");

        // With keepInventory the player keeps what is not dropped, not all of it.
        run("gamerule world keepInventory true", "join Max", "xp Max 100");
        assertPrinted(run("kill Max"), "drops 0, exp 10");
        assertPrinted(run("respawn Max", "wait 8", "status Max"), "level 6, exp 0.95");
    }

    @Test
    void consoleRunsDeathAndKillerCommands() {
        // Each command list uses its own placeholders, %player% and %killer% for the killer
        // commands and %victim% for the death commands, and both also fill display names.
        config("PlayerKilledCommand.Enable", true,
                "PlayerKilledCommand.ServerCommand", List.of("say %player% was killed by %killer% (%displayname%, %killer_displayname%)"),
                "RunCommandWhenDeath.Enable", true, "RunCommandWhenDeath.ServerCommand", List.of("say %victim% died (%displayname%)"));
        List<String> out = run("join Max", "join Ned", "kill Max Ned", "wait 1");
        // The console runs both commands, so each say line is printed with the console as sender.
        assertPrinted(out, "[CONSOLE] [Server] Max was killed by Ned (Max, Ned)");
        assertPrinted(out, "[CONSOLE] [Server] Max died (Max)");
    }

    /** Sets the balance, kills and respawns the player; returns what that printed and the balance. */
    private static List<String> die(String name, double balance) {
        // The balance is read only after the respawn and both waits, so the result includes
        // whatever happens between death and respawn.
        return run("eco set " + name + " " + balance, "kill " + name, "wait 2", "respawn " + name, "wait 8",
                "eco balance " + name);
    }

    /**
     * Adds a stick named Soulbound Stick, which the random removal test expects never to be taken
     * or changed.
     */
    private static void soulbound(String name) {
        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        meta.setDisplayName("Soulbound Stick");
        stick.setItemMeta(meta);
        server.player(name).getInventory().addItem(stick);
    }

    /** A zombie tries to pick the item up; returns what that printed. */
    private static List<String> mobPickup(StandInItem item) {
        // Spawns a zombie on the item and fires its pickup directly, keeping only the output
        // printed after the mark. It fails the calling test unless the pickup prints cancelled.
        LivingEntity zombie = (LivingEntity) item.getWorld().spawnEntity(item.getLocation(), EntityType.ZOMBIE);
        long mark = server.output().mark();
        server.actions().pickup(zombie, item);
        List<String> out = server.output().since(mark);
        assertPrinted(out, "cancelled");
        return out;
    }

    /** The item whose line in "entities world" shows this text. */
    private static StandInItem item(String text) {
        // Looks the id up in the current entity list of world and fetches that entity from the
        // same world.
        return (StandInItem) server.getWorld("world").getEntity(Integer.parseInt(entityId(run("entities world"), text)));
    }

    /**
     * Takes the last line containing the text and throws when none matches. The id is the first
     * word after "entity: ", so "entity: 42 ..." gives "42".
     */
    private static String entityId(List<String> entities, String text) {
        String line = entities.stream().filter(l -> l.contains(text)).reduce((a, b) -> b).orElseThrow();
        return line.substring(line.indexOf("entity: ") + 8).split(" ")[0];
    }

    private static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    /**
     * An empty result, such as a world with no stats row yet, reads as 0.
     */
    private static double number(String sql) throws SQLException {
        String value = query(sql);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    /** The rows of a query with these parameters on the plug-in's SQLite file, columns joined by spaces, rows by "; ". */
    private static String query(String sql, Object... params) throws SQLException {
        // Opens a new connection to the database file in the server folder on each call and binds
        // parameters by 1-based index. No rows give the empty string, and a SQL NULL column shows
        // up as "null" after String.join.
        String url = "jdbc:sqlite:" + new File(root, "plugins/DeathPenalty/database.db");
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rs = statement.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        }
        return String.join("; ", rows);
    }
}

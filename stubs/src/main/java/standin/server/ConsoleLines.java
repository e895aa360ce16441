// Stand-in of the Paper server (not the real one): the console line interpreter.
package standin.server;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import standin.plugins.StandInEconomy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * One console line: a host line (join, quit, op, deop, perm, as, chat, tab, give, xp, eco, kill, respawn, heal,
 * feed, move, gamerule, view, click, close, status, entities, pickup, mobdeath, rg, papi, wait, stop) or else a
 * command run as the console. Answers print as {@code [server] kind: text}; a wrong line prints
 * {@code [server] error: ...}. Empty lines and lines starting with {@code #} are skipped.
 */
final class ConsoleLines {
    private static final Set<String> HOST = Set.of("join", "quit", "op", "deop", "perm", "as", "chat", "tab", "give",
            "xp", "eco", "kill", "respawn", "heal", "feed", "move", "gamerule", "view", "click", "close", "status",
            "entities", "pickup", "mobdeath", "rg", "papi", "wait", "stop");

    private final StandInServer server;

    ConsoleLines(StandInServer server) {
        this.server = server;
    }

    boolean isHostLine(String word) {
        return HOST.contains(word.toLowerCase(Locale.ROOT));
    }

    void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] a = text.split("\\s+");
        if (!isHostLine(a[0])) {
            server.dispatchCommand(server.getConsoleSender(), text);
            return;
        }
        try {
            host(a[0].toLowerCase(Locale.ROOT), a, line);
        } catch (IllegalArgumentException ex) {
            answer("error", ex.getMessage());
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + text, ex);
        }
    }

    /** {@code line} is the line as typed: tab completes after its trailing space. */
    private void host(String word, String[] a, String line) {
        Actions actions = server.actions();
        switch (word) {
            case "join" -> {
                need(a, 2, "join <player>");
                if (server.player(a[1]) != null) {
                    throw new IllegalArgumentException(a[1] + " is already online");
                }
                actions.join(a[1]);
            }
            case "quit" -> actions.quit(online(a, "quit <player>"));
            case "op", "deop" -> {
                need(a, 2, word + " <player>");
                OfflinePlayer player = server.getOfflinePlayer(a[1]);
                server.permissions().setOp(player.getUniqueId(), word.equals("op"));
                answer(null, word.equals("op") ? "Made " + a[1] + " a server operator"
                        : "Made " + a[1] + " no longer a server operator");
            }
            case "perm" -> {
                need(a, 3, "perm <player> <node> [true|false]");
                boolean value = a.length < 4 || bool(a[3]);
                server.permissions().set(server.getOfflinePlayer(a[1]).getUniqueId(), a[2], value);
                answer("perm", a[1] + " " + a[2] + " = " + value);
            }
            case "as" -> {
                StandInPlayer player = online(a, "as <player> <command>");
                need(a, 3, "as <player> <command>");
                server.dispatchCommand(player, rest(a, 2));
            }
            case "chat" -> {
                StandInPlayer player = online(a, "chat <player> <text>");
                need(a, 3, "chat <player> <text>");
                chat(player, rest(a, 2));
            }
            case "tab" -> {
                need(a, 3, "tab <player|console> <line>");
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.getConsoleSender()
                        : online(a, "tab <player|console> <line>");
                List<String> completions = server.tabComplete(sender, line.stripLeading().split("\\s+", 3)[2]);
                if (completions == null) {
                    throw new IllegalArgumentException("no plug-in command " + a[2]);
                }
                answer("tab", String.join(" ", completions));
            }
            case "give" -> {
                StandInPlayer player = online(a, "give <player> <material> [n]");
                need(a, 3, "give <player> <material> [n]");
                Material material = Material.matchMaterial(a[2]);
                if (material == null) {
                    throw new IllegalArgumentException("unknown material " + a[2]);
                }
                actions.give(player, material, a.length > 3 ? Integer.parseInt(a[3]) : 1);
            }
            case "xp" -> {
                StandInPlayer player = online(a, "xp <player> <points>");
                need(a, 3, "xp <player> <points>");
                actions.xp(player, Integer.parseInt(a[2]));
            }
            case "eco" -> eco(a);
            case "kill" -> actions.kill(online(a, "kill <player> [<killer player>|<mob type>]"), a.length > 2 ? a[2] : null);
            case "respawn" -> actions.respawn(online(a, "respawn <player>"));
            case "heal" -> {
                StandInPlayer player = online(a, "heal <player> <amount>");
                need(a, 3, "heal <player> <amount>");
                actions.heal(player, Double.parseDouble(a[2]));
            }
            case "feed" -> {
                StandInPlayer player = online(a, "feed <player> <food level>");
                need(a, 3, "feed <player> <food level>");
                actions.feed(player, Integer.parseInt(a[2]));
            }
            case "move" -> {
                StandInPlayer player = online(a, "move <player> <x> <y> <z> [world]");
                need(a, 5, "move <player> <x> <y> <z> [world]");
                actions.move(player, a.length > 5 ? world(a[5]) : player.getWorld(),
                        Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            }
            case "gamerule" -> {
                need(a, 4, "gamerule <world> <rule> <value>");
                StandInWorld world = world(a[1]);
                GameRule<?> rule = GameRule.getByName(a[2]);
                if (rule == null) {
                    throw new IllegalArgumentException("unknown game rule " + a[2]);
                }
                answer("gamerule", a[2] + " in " + world.getName() + " = " + setRule(world, rule, a[3]));
            }
            case "view" -> actions.view(online(a, "view <player>"));
            case "click" -> {
                String usage = "click <player> <slot> [left|right|shift_left|shift_right]";
                StandInPlayer player = online(a, usage);
                need(a, 3, usage);
                actions.click(player, Integer.parseInt(a[2]),
                        a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            }
            case "close" -> actions.close(online(a, "close <player>"));
            case "status" -> actions.status(online(a, "status <player>"));
            case "entities" -> {
                need(a, 2, "entities <world>");
                actions.entities(world(a[1]));
            }
            case "pickup" -> {
                String usage = "pickup <player|entity id> <entity id>";
                need(a, 3, usage);
                LivingEntity taker = a[1].chars().allMatch(Character::isDigit) ? living(a[1]) : online(a, usage);
                if (!(entity(a[2]) instanceof Item item)) {
                    throw new IllegalArgumentException("entity " + a[2] + " is not a dropped item");
                }
                actions.pickup(taker, item);
            }
            case "mobdeath" -> {
                need(a, 2, "mobdeath <entity id>");
                actions.mobDeath(living(a[1]));
            }
            case "rg" -> regions(a);
            case "papi" -> {
                need(a, 4, "papi parse <player> <text>");
                if (!a[1].equalsIgnoreCase("parse") || !server.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    throw new IllegalArgumentException("usage: papi parse <player> <text> (with PlaceholderAPI enabled)");
                }
                answer("papi", PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(a[2]), rest(a, 3)));
            }
            case "wait" -> {
                need(a, 2, "wait <ticks>");
                server.waitTicks(Integer.parseInt(a[1]));
            }
            case "stop" -> server.stop();
            default -> throw new IllegalStateException(word);
        }
    }

    /** The async chat events (Paper's, then the legacy one with its cancel state); broadcast unless cancelled. */
    private void chat(StandInPlayer player, String text) {
        try {
            server.getScheduler().submit(() -> {
                AsyncChatEvent paper = new AsyncChatEvent(true, player, Component.text(text));
                server.getPluginManager().callEvent(paper);
                AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text);
                legacy.setCancelled(paper.isCancelled());
                server.getPluginManager().callEvent(legacy);
                if (!legacy.isCancelled()) {
                    server.broadcast("<" + player.getDisplayName() + "> " + text);
                }
            }).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException ex) {
            server.getLogger().log(Level.SEVERE, "Chat of " + player.getName() + " failed", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void eco(String[] a) {
        StandInEconomy economy = server.economy();
        if (economy == null) {
            throw new IllegalArgumentException("no economy (Vault or its economy is left out)");
        }
        boolean balance = a.length == 3 && a[1].equalsIgnoreCase("balance");
        if (!balance && a.length != 4) {
            throw new IllegalArgumentException("usage: eco give|take|set <player> <amount> | eco balance <player>");
        }
        OfflinePlayer player = server.getOfflinePlayer(a[2]);
        if (!balance) {
            double amount = Double.parseDouble(a[3]);
            EconomyResponse response = switch (a[1].toLowerCase(Locale.ROOT)) {
                case "give" -> economy.depositPlayer(player, amount);
                case "take" -> economy.withdrawPlayer(player, amount);
                case "set" -> {
                    economy.setBalance(player, amount);
                    yield null;
                }
                default -> throw new IllegalArgumentException("usage: eco give|take|set <player> <amount>");
            };
            if (response != null && !response.transactionSuccess()) {
                answer("eco", "failed: " + response.errorMessage);
            }
        }
        answer("eco", a[2] + " has " + economy.format(economy.getBalance(player)));
    }

    /** rg define <name> <world> <x1> <y1> <z1> <x2> <y2> <z2> | rg flag [-w <world>] <region> <flag> [value] */
    private void regions(String[] a) {
        if (!server.getPluginManager().isPluginEnabled("WorldGuard")) {
            throw new IllegalArgumentException("WorldGuard is not enabled");
        }
        RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
        if (a.length == 10 && a[1].equalsIgnoreCase("define")) {
            World world = world(a[3]);
            ProtectedRegion region = new ProtectedCuboidRegion(a[2],
                    BlockVector3.at(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6])),
                    BlockVector3.at(Integer.parseInt(a[7]), Integer.parseInt(a[8]), Integer.parseInt(a[9])));
            container.get(BukkitAdapter.adapt(world)).addRegion(region);
            answer("rg", "defined " + region.getId() + " in " + world.getName());
            return;
        }
        int i = a.length > 3 && a[2].equals("-w") ? 4 : 2;
        if (!a[1].equalsIgnoreCase("flag") || a.length < i + 2) {
            throw new IllegalArgumentException("usage: rg define <name> <world> <x1> <y1> <z1> <x2> <y2> <z2>"
                    + " | rg flag [-w <world>] <region> <flag> [value]");
        }
        Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(a[i + 1]);
        if (flag == null) {
            throw new IllegalArgumentException("unknown flag " + a[i + 1]);
        }
        ProtectedRegion region = null;
        for (World world : i == 4 ? List.<World>of(world(a[3])) : server.getWorlds()) {
            RegionManager manager = container.get(BukkitAdapter.adapt(world));
            region = manager.getRegion(a[i]);
            if (region == null && a[i].equalsIgnoreCase(ProtectedRegion.GLOBAL_REGION) && (i == 4 || world.getName().equals("world"))) {
                region = new GlobalProtectedRegion(ProtectedRegion.GLOBAL_REGION);
                manager.addRegion(region);
            }
            if (region != null) {
                break;
            }
        }
        if (region == null) {
            throw new IllegalArgumentException("no region " + a[i]);
        }
        Object value = setFlag(region, flag, a.length > i + 2 ? rest(a, i + 2) : null);
        answer("rg", region.getId() + " " + flag.getName() + " = " + (value == null ? "none" : value));
    }

    private static <V> V setFlag(ProtectedRegion region, Flag<V> flag, String text) {
        V value = text == null ? null : flag.unmarshal(text);
        if (text != null && value == null) {
            throw new IllegalArgumentException("not a value of " + flag.getName() + ": " + text);
        }
        region.setFlag(flag, value);
        return value;
    }

    private static <T> T setRule(StandInWorld world, GameRule<T> rule, String text) {
        // Only true or false gets past bool, so a number rule (a GameRule<Integer>) fails the cast
        // with a ClassCastException, which run logs as a failed console line; the server's own
        // gamerule command also accepts numbers for such rules.
        T value = rule.getType().cast(bool(text));
        world.setGameRule(rule, value);
        return value;
    }

    private StandInPlayer online(String[] a, String usage) {
        need(a, 2, usage);
        StandInPlayer player = server.player(a[1]);
        if (player == null) {
            throw new IllegalArgumentException(a[1] + " is not online");
        }
        return player;
    }

    private StandInWorld world(String name) {
        StandInWorld world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private Object entity(String id) {
        int number = Integer.parseInt(id);
        for (World world : server.getWorlds()) {
            Object entity = ((StandInWorld) world).getEntity(number);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private LivingEntity living(String id) {
        if (!(entity(id) instanceof LivingEntity living)) {
            throw new IllegalArgumentException("entity " + id + " is not a living entity");
        }
        return living;
    }

    private static boolean bool(String text) {
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("not true or false: " + text);
        }
        return Boolean.parseBoolean(text);
    }

    private static void need(String[] a, int count, String usage) {
        if (a.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private void answer(String kind, String text) {
        server.output().print("server", kind, text);
    }
}

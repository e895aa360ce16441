// Stand-in of the Paper server (not the real one): the server that holds everything.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.PlaceholderApiPlugin;
import standin.plugins.StandInEconomy;
import standin.plugins.VaultPlugin;
import standin.server.inventory.StandInInventory;
import standin.server.inventory.StandInItemFactory;
import standin.web.WebReplacement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The stand-in server: worlds, online players, plug-ins, scheduler, console. A run ({@link Main})
 * ticks 20 times a second and runs queued console lines between ticks; a test starts it with
 * {@link #startForTests} on its own thread, which then is the main thread and steps the ticks.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final File root;
    private final File pluginsFolder;
    private final TestOptions options;
    private final boolean testMode;
    private final Output output = new Output(System.out);
    private final Logger logger = Logger.getAnonymousLogger();
    private final Handler logHandler = new LogHandler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Permissions permissions = new Permissions(pluginManager);
    private final StandInConsole console = new StandInConsole(output);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final ConsoleLines lines = new ConsoleLines(this);
    private Actions actions;
    private VaultPlugin vault;
    private WebReplacement web;
    private volatile boolean running;
    private boolean stopped;
    private long holdUntil;

    private StandInServer(File root, TestOptions options, boolean testMode) {
        this.root = root;
        this.pluginsFolder = new File(root, "plugins");
        this.options = options;
        this.testMode = testMode;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logHandler.setLevel(Level.INFO);
        logger.addHandler(logHandler);
    }

    /**
     * Starts a server in {@code root} (a fresh folder) on the calling thread, which becomes the main
     * thread: the plug-in under test is found as {@code plugin.yml} on the class path and loaded from
     * there (a missing hard dependency does not stop it, so it can report it itself).
     */
    public static StandInServer startForTests(File root, TestOptions options) {
        StandInServer server = new StandInServer(root, options, true);
        server.start();
        return server;
    }

    /** Starts a real run in {@code root}: plug-ins from {@code plugins/*.jar}; then call {@link #run()}. */
    static StandInServer startRun(File root, TestOptions options) {
        StandInServer server = new StandInServer(root, options, false);
        Logger global = Logger.getLogger("");
        for (Handler handler : global.getHandlers()) {
            global.removeHandler(handler);
        }
        global.addHandler(server.logHandler);
        server.start();
        return server;
    }

    private void start() {
        Bukkit.setServer(this);
        running = true;
        logger.info("Starting " + getName() + " version " + getVersion() + " (API " + getBukkitVersion() + ")");
        try {
            Files.createDirectories(pluginsFolder.toPath());
            if (options.config != null) {
                File folder = new File(pluginsFolder, "DeathPenalty");
                Files.createDirectories(folder.toPath());
                Files.writeString(new File(folder, "config.yml").toPath(), options.config, StandardCharsets.UTF_8);
            }
            File metrics = new File(pluginsFolder, "bStats/config.yml");
            if (!options.web && !metrics.exists()) {
                // Nothing answers for bStats without the web replacement: keep it from trying.
                Files.createDirectories(metrics.getParentFile().toPath());
                Files.writeString(metrics.toPath(), "enabled: false\n", StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot prepare " + pluginsFolder, ex);
        }
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInWorld(this, name));
        }
        actions = new Actions(this);
        if (options.web) {
            web = WebReplacement.start(root, output, logger);
        }
        List<StandInPluginManager.Candidate> candidates = builtIns();
        candidates.addAll(testMode ? classPathPlugins() : pluginManager.jarsIn(pluginsFolder));
        List<JavaPlugin> loaded = pluginManager.load(candidates, testMode);
        if (pluginManager.getPlugin("Vault") instanceof VaultPlugin plugin) {
            vault = plugin;
            vault.provide(options.economy ? new StandInEconomy() : null, options.permissionProvider);
        }
        loaded.forEach(pluginManager::enablePlugin);
        logger.info("Done! Type a console line (e.g. \"dp\", \"join Steve\", \"stop\").");
    }

    private List<StandInPluginManager.Candidate> builtIns() {
        List<StandInPluginManager.Candidate> builtIns = new ArrayList<>();
        File file;
        try {
            file = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        ClassLoader loader = StandInServer.class.getClassLoader();
        if (options.vault) {
            builtIns.add(new StandInPluginManager.Candidate(
                    new PluginDescriptionFile("Vault", "1.7.3-standin", VaultPlugin.class.getName()), file, loader));
        }
        if (options.worldGuard) {
            builtIns.add(new StandInPluginManager.Candidate(new PluginDescriptionFile("WorldGuard", "7.0.12-standin",
                    "com.sk89q.worldguard.bukkit.WorldGuardPlugin"), file, loader));
        }
        if (options.placeholderApi) {
            builtIns.add(new StandInPluginManager.Candidate(new PluginDescriptionFile("PlaceholderAPI", "2.11.6-standin",
                    PlaceholderApiPlugin.class.getName()), file, loader));
        }
        return builtIns;
    }

    /** Every plugin.yml on the class path, loaded with the class path's own loader. */
    private List<StandInPluginManager.Candidate> classPathPlugins() {
        List<StandInPluginManager.Candidate> found = new ArrayList<>();
        ClassLoader loader = StandInServer.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources("plugin.yml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URLConnection connection = url.openConnection();
                File file = connection instanceof JarURLConnection jar
                        ? new File(jar.getJarFileURL().toURI()) : new File(url.toURI()).getParentFile();
                try (InputStream in = url.openStream()) {
                    found.add(new StandInPluginManager.Candidate(new PluginDescriptionFile(in), file, loader));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read plugin.yml from the class path", ex);
        }
        return found;
    }

    /** The main loop of a run: console lines between ticks, 20 ticks a second, until {@code stop}. */
    void run() {
        long next = System.nanoTime();
        while (running) {
            String line;
            while (running && scheduler.currentTick() >= holdUntil && (line = input.poll()) != null) {
                line(line);
            }
            if (!running) {
                break;
            }
            scheduler.heartbeat();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException ex) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        shutdown();
    }

    /** Queues a console line for the main thread (the console reader of a run). */
    void queue(String line) {
        input.add(line);
    }

    // --- test harness ---

    /** Runs a console line now, exactly as typed in the console (on the main thread). */
    public void line(String line) {
        lines.run(line);
    }

    /** Steps {@code n} ticks; pending async work finishes before each tick and after the last. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.awaitAsync();
            scheduler.heartbeat();
        }
        scheduler.awaitAsync();
    }

    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    /** The online player with this name (ignoring case), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Output output() {
        return output;
    }

    public Actions actions() {
        return actions;
    }

    public Permissions permissions() {
        return permissions;
    }

    /** The command's completions for a typed line (without the slash), or null when no plug-in command matches. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(parts[0]);
        return command == null ? null : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Disables the plug-ins (last first), stops the scheduler and the web replacement, clears Bukkit's server. */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        logger.info("Stopping server");
        pluginManager.disablePlugins();
        scheduler.shutdown();
        if (web != null) {
            web.stop();
        }
        Logger.getLogger("").removeHandler(logHandler);
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    /** The {@code stop} line: a test's server stops now, a run's after the current tick. */
    void stop() {
        if (testMode) {
            shutdown();
        } else {
            running = false;
        }
    }

    /** The {@code wait} line: a test steps the ticks now; a run holds back the next lines that long. */
    void waitTicks(int ticks) {
        if (testMode) {
            tick(ticks);
        } else {
            holdUntil = scheduler.currentTick() + ticks;
        }
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    // --- for the world side ---

    public boolean hasPermission(StandInPlayer player, String node) {
        return permissions.has(player.getUniqueId(), node);
    }

    public void addPlayer(StandInPlayer player) {
        players.add(player);
        names.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(StandInPlayer player) {
        players.remove(player);
    }

    /** A chat line to every online player and the console. */
    public void broadcast(String message) {
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    /** The built-in Vault economy, or null when left out. */
    public StandInEconomy economy() {
        return vault == null ? null : vault.economy();
    }

    public File pluginsFolder() {
        return pluginsFolder;
    }

    /** The UUID an offline-mode server gives this name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The online player, else an offline one with the name's offline-mode UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer online = player(name);
        return online != null ? online : getOfflinePlayer(offlineId(name), name);
    }

    private OfflinePlayer getOfflinePlayer(UUID id, String name) {
        if (name != null) {
            names.putIfAbsent(id, name);
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return names.get(id);
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public Player getPlayer() {
                return StandInServer.this.getPlayer(id);
            }
        };
    }

    // --- org.bukkit.Server ---

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin-1.21.4 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return StandInItemFactory.INSTANCE;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /**
     * Runs a plug-in command; else {@code say}; else, for the console, a console line of the host
     * (give, eco, ...), as a real server runs its own commands.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) {
            if (parts[0].equalsIgnoreCase("say") && parts.length > 1) {
                broadcast("[" + (sender instanceof ConsoleCommandSender ? "Server" : sender.getName()) + "] "
                        + line.substring(4));
                return true;
            }
            if (sender instanceof ConsoleCommandSender && lines.isHostLine(parts[0])) {
                lines.run(line);
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public StandInWorld getWorld(String name) {
        // The name is matched exactly in this stub. CraftBukkit looks worlds up lower-cased, so
        // "World" finds "world" there but gives null here.
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a snapshot copy, whereas Bukkit returns an unmodifiable live view that
        // reflects later joins and quits.
        return List.copyOf(players);
    }

    /** The player with this name, else the one whose name starts with it most closely (as Bukkit). */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer found = player(name);
        if (found != null) {
            return found;
        }
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : players) {
            if (player.getName().regionMatches(true, 0, name, 0, name.length())
                    && player.getName().length() - name.length() < delta) {
                found = player;
                delta = player.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : getOfflinePlayer(id, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return createInventory(owner, size, LegacyComponentSerializer.legacySection().serialize(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags argument is ignored in this stub, whereas Bukkit creates the bar with those
        // flags set.
        return new StandInBossBar(this, title, color, style);
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        // Paper provides working implementations of the region, global and async schedulers. This
        // stub throws for each of the three.
        throw new UnsupportedOperationException("Folia's region scheduler: this stand-in is a Paper server, not Folia");
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("Folia's global scheduler: this stand-in is a Paper server, not Folia");
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("Folia's async scheduler: this stand-in is a Paper server, not Folia");
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(players);
        all.add(0, console);
        return all;
    }

    /** Log records as {@code [LEVEL] message}, followed by the stack trace of a thrown record. */
    private final class LogHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            output.line("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                trace.toString().lines().forEach(output::line);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
            flush();
        }
    }
}

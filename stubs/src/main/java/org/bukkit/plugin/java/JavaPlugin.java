// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin.java;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of a plug-in's main class. The stand-in's loader calls {@link #prepare} right before it
 * instantiates the main class, so the constructor (and field initialisers of the subclass) already
 * know the server, description, data folder and jar.
 */
public abstract class JavaPlugin extends PluginBase {
    private static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    private record Setup(Server server, PluginDescriptionFile description, File dataFolder, File file,
                         ClassLoader classLoader) {
    }

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final ClassLoader classLoader;
    private final File configFile;
    private final Logger logger;
    private boolean isEnabled = false;
    private FileConfiguration newConfig = null;
    private Map<String, PluginCommand> commands;

    public JavaPlugin() {
        Setup setup = PENDING.get();
        if (setup == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plug-in loader (JavaPlugin.prepare)");
        }
        PENDING.remove();
        this.server = setup.server();
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.file = setup.file();
        this.classLoader = setup.classLoader() != null ? setup.classLoader() : getClass().getClassLoader();
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
    }

    /**
     * Plumbing for the stand-in's loader: the next JavaPlugin constructed on this thread takes these
     * values. {@code classLoader} is the loader of the plug-in's jar (its resources come from there).
     */
    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder, File file,
                               ClassLoader classLoader) {
        PENDING.set(new Setup(server, description, dataFolder, file, classLoader));
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Plumbing for the stand-in's PluginManager (protected in Bukkit): flips the state and runs
     * {@link #onEnable()} or {@link #onDisable()} when it changes.
     */
    public final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** {@code config.yml} of the data folder, with the bundled config.yml as defaults; loaded on first use. */
    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    /** Copies the bundled config.yml into the data folder unless a config.yml is already there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a bundled file to the same relative path in the data folder; an existing file is kept unless {@code replace}. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** A file from this plug-in's own jar or class path, or null when absent. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        // A jar's own loader is asked first-hand so a plug-in never reads another jar's file.
        URL url = classLoader instanceof URLClassLoader jarLoader
                ? jarLoader.findResource(filename) : classLoader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The command declared under this name in plugin.yml (case-insensitive), or null; the server maps its aliases. */
    public PluginCommand getCommand(String name) {
        if (commands == null) {
            commands = new LinkedHashMap<>();
            description.getCommands().forEach((key, properties) ->
                    commands.putIfAbsent(key.toLowerCase(Locale.ROOT), createCommand(key, properties)));
        }
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    private PluginCommand createCommand(String name, Map<String, Object> properties) {
        PluginCommand command = new PluginCommand(name, this);
        Object usage = properties.get("usage");
        Object aliases = properties.get("aliases");
        if (usage != null) {
            command.setUsage(usage.toString());
        }
        List<String> aliasList = new ArrayList<>();
        if (aliases instanceof Iterable<?> list) {
            list.forEach(alias -> aliasList.add(String.valueOf(alias)));
        } else if (aliases != null) {
            aliasList.add(aliases.toString());
        }
        command.setAliases(aliasList);
        return command;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    /**
     * The plug-in whose main class was loaded by the same class loader as {@code clazz} (a library
     * shaded into a plug-in's jar resolves to that plug-in). When several share the loader (one
     * class path, as in tests), a plug-in that is not built into the stand-in is preferred, then an
     * enabled one.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Null class cannot have a plugin");
        }
        JavaPlugin best = null;
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin candidate
                    && candidate.getClass().getClassLoader() == clazz.getClassLoader()
                    && (best == null || rank(candidate) > rank(best))) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        }
        return best;
    }

    private static int rank(JavaPlugin plugin) {
        String main = plugin.getClass().getName();
        boolean builtIn = main.startsWith("standin.") || main.startsWith("com.sk89q.")
                || main.startsWith("net.milkbowl.") || main.startsWith("me.clip.");
        return (builtIn ? 0 : 2) + (plugin.isEnabled() ? 1 : 0);
    }
}

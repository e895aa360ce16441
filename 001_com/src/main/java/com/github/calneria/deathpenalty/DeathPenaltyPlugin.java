/*
 * Main plugin class that wires the death-penalty features into the server. onLoad registers
 * WorldGuard flags when the WorldGuard classes can be loaded. onEnable stores the static instance
 * and stops through noPlugin if Vault, an economy provider or a non-SuperPerms permission provider
 * is missing. It then registers commands, listeners and metrics, brings the YAML files up to date
 * (the premium files only in that edition), and builds the database, recovery and premium services
 * only after those files are reloaded. reloadCommand pushes new settings into running parts,
 * onDisable shuts everything down in dependency order, and each extra YAML file has its own load,
 * reload, get and save helpers.
 */
package com.github.calneria.deathpenalty;

import com.github.calneria.deathpenalty.command.DeathPenaltyCommand;
import com.github.calneria.deathpenalty.command.TabCompleted;
import com.github.calneria.deathpenalty.curse.CurseListener;
import com.github.calneria.deathpenalty.curse.CurseManager;
import com.github.calneria.deathpenalty.database.DatabaseManager;
import com.github.calneria.deathpenalty.database.cleric.ClericTransactionRepository;
import com.github.calneria.deathpenalty.debuff.DebuffManager;
import com.github.calneria.deathpenalty.debug.FoodLevel;
import com.github.calneria.deathpenalty.gui.InputGUI;
import com.github.calneria.deathpenalty.insurance.InsuranceListener;
import com.github.calneria.deathpenalty.insurance.InsuranceManager;
import com.github.calneria.deathpenalty.insurance.InsuranceService;
import com.github.calneria.deathpenalty.listener.EntityDeathListener;
import com.github.calneria.deathpenalty.listener.PickUpListener;
import com.github.calneria.deathpenalty.listener.PlayerDeathListener;
import com.github.calneria.deathpenalty.listener.PlayerJoinListener;
import com.github.calneria.deathpenalty.listener.PlayerRespawnListener;
import com.github.calneria.deathpenalty.misc.ConsoleUpdate;
import com.github.calneria.deathpenalty.placeholder.PlayerStats;
import com.github.calneria.deathpenalty.recovery.RecoveryListener;
import com.github.calneria.deathpenalty.recovery.RecoveryService;
import com.github.calneria.deathpenalty.recovery.RecoveryServiceLoader;
import com.github.calneria.deathpenalty.scheduler.PluginScheduler;
import com.github.calneria.deathpenalty.stability.StabilityListener;
import com.github.calneria.deathpenalty.stability.StabilityManager;
import com.github.calneria.deathpenalty.stability.StabilityService;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.github.calneria.deathpenalty.worldguard.WorldGuardManager;
import com.tchristofferson.configupdater.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathPenaltyPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable. BStatsMetrics and debug()
     * reach the plugin through getInstance, so they only work between those two points.
     */
    private static DeathPenaltyPlugin instance;

    public static DeathPenaltyPlugin getInstance() {
        return instance;
    }

    private Economy eco;
    private Permission perms;
    private ConsoleUpdate consoleUpdate;
    private DatabaseManager databaseManager;
    private ClericTransactionRepository clericTransactionRepository;
    private PlayerStats placeholderExpansion;
    private RecoveryService recoveryService;
    private PluginScheduler scheduler;
    private PlayerRespawnListener playerRespawnListener;
    private RecoveryListener recoveryListener;
    private CurseListener curseListener;

    private InsuranceService insuranceService;

    public RecoveryService getRecoveryService() {
        return recoveryService;
    }

    /** Same as {@link #getRecoveryService()}. */
    public RecoveryService getRecoveryManager() {
        return recoveryService;
    }

    public PluginScheduler getPluginScheduler() {
        return scheduler;
    }

    public InsuranceService getInsuranceService() {
        return insuranceService;
    }

    @SuppressWarnings("deprecation")
    public CurseManager getCurseManager() {
        return curseManager;
    }

    public StabilityService getStabilityService() {
        return stabilityService;
    }

    /**
     * Static so debug() can test it without an instance; it is refreshed from the Debug key in
     * onEnable and in reloadCommand.
     */
    private static boolean debug = false;
    /**
     * Read from the bStats key; charts are only registered inside onEnable, when this is true.
     */
    private static boolean metrics = false;

    private FileConfiguration messagesConfig;
    private FileConfiguration insuranceConfig;
    private FileConfiguration curseConfig;
    private FileConfiguration stabilityConfig;
    FileConfiguration config = getConfig();
    /**
     * These file handles stay null until the matching load or reload method creates them, and the
     * save methods do nothing while they are null.
     */
    private File messagesConfigFile = null;
    private File insuranceConfigFile = null;
    private File curseConfigFile = null;
    private File stabilityConfigFile = null;

    @SuppressWarnings("deprecation")
    private CurseManager curseManager;

    private StabilityService stabilityService;
    private StabilityListener stabilityListener;

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ClericTransactionRepository getClericTransactionRepository() {
        return clericTransactionRepository;
    }

    /**
     * Passed to ConfigUpdater as sections it should not rewrite from the bundled defaults, so
     * entries users add under these keys survive an update.
     */
    private static final List<String> configSection = Arrays.asList(
            "Group", "RespawnPotionEffect", "Database", "Limits",
            "RecoverySystem");

    private static final List<String> configSectionMSG = Arrays.asList("OnCommand");

    @Override
    public void onLoad() {
        // WorldGuard auto-detection: only register flags when WorldGuard is present.
        try {
            // Loading the WorldGuard entry class is the presence test. Flags are registered here
            // in onLoad because WorldGuard only accepts new flags before it enables. Catching
            // Throwable also covers linkage errors such as NoClassDefFoundError.
            Class.forName("com.sk89q.worldguard.WorldGuard");
            WorldGuardManager.getInstance().registerFlags();
        } catch (Throwable ignored) {
            // WorldGuard not installed — skip integration silently
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onEnable() {
        // Assigned first because objects built below, such as BStatsMetrics, look the plugin up
        // through getInstance().
        instance = this;

        scheduler = new PluginScheduler(this);

        // Each failed dependency check calls noPlugin, which disables the plugin, and then returns
        // at once so nothing below is registered.
        if (!(checkVault())) {
            noPlugin("Vault");
            return;
        }

        if (!(setupEconomy())) {
            noPlugin("Economy");
            return;
        }

        // The check fails when there is no permission provider and also when the provider is named
        // SuperPerms. When setupPermissions succeeds perms is non-null, so the null test only
        // guards the name comparison.
        if (!(setupPermissions()) || perms != null && Objects.equals(perms.getName(), "SuperPerms")) {
            noPlugin("Permission");
            return;
        }

        // Startup banner: the version comes from plugin.yml through getDescription, and the
        // edition tag comes from Edition.
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+-------------------------------------------+");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(),
            "          <blue>Death<light_purple>Penalty: <gold>v" + getDescription().getVersion() + " " + Edition.getEditionTitle());
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "                <green>Enabling");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> <blue>Loading Core Dependency!");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>   - <gold>Vault : <green>Success");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(),
                "<white>   - <gold>" + (perms != null ? perms.getName() : "Unknown") + " : <green>Success");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(),
                "<white>   - <gold>" + checkEconomyName() + " : <green>Success");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> <aqua>Loading Soft Dependency!");
        checkForDependencyMessage("WorldGuard");
        checkForDependencyMessage("PlaceholderAPI");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+-------------------------------------------+");

        // Register PlaceholderAPI expansion if available
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Kept in a field so onDisable can unregister the expansion.
            placeholderExpansion = new PlayerStats(this);
            placeholderExpansion.register();
            debug("PlaceholderAPI expansion registered successfully.");
        }

        // Kept so reloadCommand can restart the periodic check and onDisable can stop it.
        consoleUpdate = new ConsoleUpdate(this);
        consoleUpdate.consoleMessage(94788);
        consoleUpdate.checkEveryXHours();

        // requireNonNull fails fast with a NullPointerException if the deathpenalty command is not
        // declared in plugin.yml, because getCommand returns null in that case.
        Objects.requireNonNull(getCommand("deathpenalty")).setTabCompleter(new TabCompleted());
        Objects.requireNonNull(getCommand("deathpenalty")).setExecutor(new DeathPenaltyCommand(this));

        // These listeners register themselves in their constructors. Only the respawn listener is
        // kept, because onDisable must call its shutdown.
        new PlayerDeathListener(this);
        playerRespawnListener = new PlayerRespawnListener(this);
        new PlayerJoinListener(this);
        new EntityDeathListener(this);
        new PickUpListener(this);
        new DebuffManager(this);
        new FoodLevel(this);

        // Register InputGUI as a listener
        getServer().getPluginManager().registerEvents(new InputGUI(), this);

        // This read happens before saveDefaultConfig and the updater below, so it uses the
        // configuration as JavaPlugin first loaded it.
        metrics = getConfig().getBoolean("bStats");
        if (metrics) {
            new BStatsMetrics().registerMetrics();
        }

        // saveDefaultConfig and loadMessageConfig copy the bundled files only when none exist, so
        // ConfigUpdater always has a file on disk to merge new default keys into.
        saveDefaultConfig();
        loadMessageConfig();
        File configFile = new File(getDataFolder(), "config.yml");
        File messageFile = new File(getDataFolder(), "messages.yml");
        try {
            // If any update throws IOException, every later update in this block is skipped,
            // including the premium files. The reload calls after the catch still run.
            ConfigUpdater.update(this, "config.yml", configFile, configSection);
            ConfigUpdater.update(this, "messages.yml", messageFile, Collections.emptyList());

            // Each premium file takes the same three steps: copy the default if it is absent,
            // update it against the bundled copy, then reload it after the block. Items,
            // ClericNPC.Clerics and Curses are the sections the updater leaves alone.
            if (Edition.isPremium()) {
                loadInsuranceConfig();
                File insuranceFile = new File(getDataFolder(), "insurance.yml");
                ConfigUpdater.update(this, "insurance.yml", insuranceFile, List.of("Items"));

                loadCurseConfig();
                File curseFile = new File(getDataFolder(), "curses.yml");
                ConfigUpdater.update(this, "curses.yml", curseFile, List.of("ClericNPC.Clerics", "Curses"));

                loadStabilityConfig();
                File stabilityFile = new File(getDataFolder(), "stability.yml");
                ConfigUpdater.update(this, "stability.yml", stabilityFile, Collections.emptyList());
            }

            getLogger().fine("Config update");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reloading after the update makes getConfig() and the message configuration show the
        // merged files, not the copies read before the update.
        reloadConfig();
        messageConfig();

        if (Edition.isPremium()) {
            reloadInsuranceConfig();
            reloadCurseConfig();
            reloadStabilityConfig();
        }

        // Everything from here on is built after all files are reloaded, so the constructors read
        // the updated settings.
        debug = getConfig().getBoolean("Debug");
        databaseManager = new DatabaseManager(this);
        // The repository is built from both the database manager and the scheduler. That is why
        // onDisable closes it before cancelling the scheduler and closing the database.
        clericTransactionRepository = new ClericTransactionRepository(databaseManager, scheduler);
        // RecoveryServiceLoader chooses the recovery implementation. The same class also answers
        // Edition.isPremium().
        recoveryService = RecoveryServiceLoader.load(this);
        recoveryListener = new RecoveryListener(this, recoveryService);

        // Premium features — only set up when the premium module is present
        if (Edition.isPremium()) {
            // In the free edition these three services stay null, so getInsuranceService,
            // getCurseManager and getStabilityService return null and callers must check for it.
            insuranceService = new InsuranceManager(this);
            new InsuranceListener(this, insuranceService);

            curseManager = new CurseManager(this);
            curseListener = new CurseListener(this, curseManager);

            stabilityService = new StabilityManager(this);
            // The listener needs the concrete StabilityManager, and the cast holds because the
            // line above assigns one.
            stabilityListener = new StabilityListener(this, (StabilityManager) stabilityService);
        }

        // language support
        String defaultLang = config.getString("lang");
        // The language is handed to LanguageUtils here; reloadCommand sets it again and onDisable
        // clears its cache.
        LanguageUtils.setLang(defaultLang);
    }

    public Economy getEco() {
        return eco;
    }

    private boolean checkVault() {
        return getServer().getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * Returns false when no economy is registered with the services manager. On success eco holds
     * the provider that getEco returns.
     */
    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        eco = rsp.getProvider();
        return eco != null;
    }

    /**
     * Same lookup as setupEconomy, but for the permission service; it fills perms for the
     * SuperPerms check and the banner.
     */
    private boolean setupPermissions() {
        RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
        if (rsp == null) {
            return false;
        }
        perms = rsp.getProvider();
        return perms != null;
    }

    /**
     * Used only for the banner. If eco is null it looks the provider up again, and it prints
     * Unknown when there is none.
     */
    private String checkEconomyName() {
        if (eco != null) {
            return eco.getName();
        }
        // Try to get the name if eco is null but provider exists
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        return (rsp != null && rsp.getProvider() != null) ? rsp.getProvider().getName() : "Unknown";
    }

    /**
     * Reports Success only when the plugin is both installed and enabled; otherwise the console
     * lists it as optional.
     */
    public void checkForDependencyMessage(String pluginName) {
        Plugin dependencyPlugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (dependencyPlugin != null && dependencyPlugin.isEnabled()) {
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>   - <gold>" + pluginName + " : <green>Success");
        } else {
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>   - <gold>" + pluginName + " : <gray>Not Found / Disabled (Optional)");
        }
    }

    /**
     * Logs at warning level only while the static debug flag is on. It goes through getInstance(),
     * so it needs a live instance.
     */
    public static void debug(String text) {
        if (debug) {
            getInstance().getLogger().warning("[DEBUG] " + text);
        }
    }

    /**
     * Prints the failure banner and disables this plugin. Callers return right after it, so the
     * rest of onEnable does not run.
     */
    protected void noPlugin(String pluginName) {
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+-------------------------------------------+");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "             <blue>Death<light_purple>Penalty");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "              <red>Disabling");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(),
                "<white>-> <red>Can't find " + pluginName + " Plugin's!");
        MessageUtils.sendMessage(Bukkit.getConsoleSender(),
                "<dark_gray>+-------------------------------------------+");
        // Disabling here makes the server call onDisable, whose null checks cover the services
        // that were never built.
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Re-reads config.yml and messages.yml and pushes the new values into the running parts. No
     * service or listener is rebuilt, and new bStats charts are not added.
     */
    public void reloadCommand() {
        reloadConfig();
        debug = getConfig().getBoolean("Debug");
        metrics = getConfig().getBoolean("bStats");
        reloadMessageConfig();

        // Always reload language cache
        String defaultLang = getConfig().getString("lang");
        debug(defaultLang);
        LanguageUtils.setLang(defaultLang);

        // Restart periodic console update check
        if (consoleUpdate != null) {
            // Restarts the periodic update check so it follows the reloaded settings.
            consoleUpdate.checkEveryXHours();
        }

        // The premium files are reloaded before the curse and stability managers read them, and
        // the stability tasks restart last so they run with the new settings.
        if (Edition.isPremium()) {
            reloadInsuranceConfig();
            reloadCurseConfig();
            reloadStabilityConfig();
            if (curseManager != null) curseManager.loadConfig();
            if (stabilityService instanceof StabilityManager sm) sm.loadConfig();
            if (stabilityListener != null) stabilityListener.restartAllTasks();
        }
    }

    @Override
    public void onDisable() {
        // The stability tasks are cancelled before the final saveAll(true).
        if (stabilityListener != null) stabilityListener.cancelAllTasks();
        if (stabilityService != null) stabilityService.saveAll(true);
        if (playerRespawnListener != null) {
            playerRespawnListener.shutdown();
        }
        if (recoveryListener != null) {
            recoveryListener.shutdown();
        }
        if (curseListener != null) {
            curseListener.shutdown();
        }
        if (curseManager != null) {
            curseManager.shutdown();
        }
        // DebuffManager, InputGUI and LanguageUtils are reset through static calls, because the
        // plugin keeps no instance of them.
        DebuffManager.cancelAll();
        if (consoleUpdate != null) {
            consoleUpdate.stop();
        }
        if (recoveryService != null) recoveryService.clearAll();
        InputGUI.clearPrompts();
        LanguageUtils.clearCache();
        // Set to null after closing, so the null check keeps a second onDisable from closing it
        // twice.
        if (clericTransactionRepository != null) {
            clericTransactionRepository.close();
            clericTransactionRepository = null;
        }
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        if (placeholderExpansion != null) {
            try {
                placeholderExpansion.unregister();
            } catch (Throwable ignored) {
                // PlaceholderAPI may already be unloaded during its own shutdown
            }
            placeholderExpansion = null;
        }
        // The database closes after the repository that was built on it.
        if (databaseManager != null) {
            databaseManager.close();
        }
        scheduler = null;
        // From here on getInstance() returns null, so any code still calling it, including debug,
        // must not run after disable.
        instance = null;
    }

    /**
     * Returns the YAML loaded by messageConfig or reloadMessageConfig, and stays null until one of
     * them runs.
     */
    public FileConfiguration getMsgConfig() {
        return messagesConfig;
    }

    public FileConfiguration getCustomConfig() {
        return messagesConfig;
    }

    /**
     * On a read or parse failure the trace is printed and messagesConfig stays an empty
     * configuration.
     */
    public void messageConfig() {
        // The leading slash does no harm: File resolves the child name under the data folder.
        File messagesConfigFile = new File(getDataFolder(), "/messages.yml");

        messagesConfig = new YamlConfiguration();
        try {
            messagesConfig.load(messagesConfigFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    public void reloadMessageConfig() {
        File messagesConfigFile = new File(getDataFolder(), "/messages.yml");

        // On a read or parse failure the trace is printed, messagesConfig stays empty and messages.yml
        // is left as it is; otherwise it is saved back and loaded again.
        messagesConfig = new YamlConfiguration();
        try {
            messagesConfig.load(messagesConfigFile);
            // Saving between the two loads rewrites messages.yml in YamlConfiguration's own layout
            // before the file is read again.
            messagesConfig.save(messagesConfigFile);
            messagesConfig.load(messagesConfigFile);
        } catch (IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only creates messages.yml from the bundled resource when it is missing; it does not read the
     * file.
     */
    public void loadMessageConfig() {
        if (messagesConfigFile == null) {
            messagesConfigFile = new File(getDataFolder(), "/messages.yml");
        }

        if (!messagesConfigFile.exists()) {
            saveResource("messages.yml", false);
        }
    }

    // Insurance Config
    public FileConfiguration getInsuranceConfig() {
        // Lazy: if onEnable has not loaded insurance.yml yet, the first call reads it from disk.
        if (insuranceConfig == null) reloadInsuranceConfig();
        return insuranceConfig;
    }

    public void saveInsuranceConfig() {
        // Does nothing until a reload has set both the file and the configuration. An IOException
        // is logged, not thrown.
        if (insuranceConfig == null || insuranceConfigFile == null) return;
        try { insuranceConfig.save(insuranceConfigFile); }
        catch (IOException e) { getLogger().severe("Could not save insurance.yml to " + insuranceConfigFile); }
    }

    public void reloadInsuranceConfig() {
        if (insuranceConfigFile == null) insuranceConfigFile = new File(getDataFolder(), "insurance.yml");
        // loadConfiguration returns an empty configuration instead of throwing when the file is
        // missing or cannot be parsed.
        insuranceConfig = YamlConfiguration.loadConfiguration(insuranceConfigFile);
    }

    public void loadInsuranceConfig() {
        if (insuranceConfigFile == null) insuranceConfigFile = new File(getDataFolder(), "insurance.yml");
        // Because replace is false, saveResource leaves an existing user file alone.
        if (!insuranceConfigFile.exists()) saveResource("insurance.yml", false);
    }

    // Curse Config
    public FileConfiguration getCurseConfig() {
        // Lazy loading, the same as getInsuranceConfig, but for curses.yml.
        if (curseConfig == null) reloadCurseConfig();
        return curseConfig;
    }

    /**
     * No-op until reloadCurseConfig has run. A failed write is logged and not thrown.
     */
    public void saveCurseConfig() {
        if (curseConfig == null || curseConfigFile == null) return;
        try { curseConfig.save(curseConfigFile); }
        catch (IOException e) { getLogger().severe("Could not save curses.yml to " + curseConfigFile); }
    }

    public void reloadCurseConfig() {
        if (curseConfigFile == null) curseConfigFile = new File(getDataFolder(), "curses.yml");
        // A missing or broken curses.yml loads as an empty configuration.
        curseConfig = YamlConfiguration.loadConfiguration(curseConfigFile);
    }

    public void loadCurseConfig() {
        if (curseConfigFile == null) curseConfigFile = new File(getDataFolder(), "curses.yml");
        // Copies the bundled curses.yml only when the file does not exist yet.
        if (!curseConfigFile.exists()) saveResource("curses.yml", false);
    }

    // Stability Config
    public FileConfiguration getStabilityConfig() {
        // Lazy loading, the same as the insurance and curse getters, but for stability.yml.
        if (stabilityConfig == null) reloadStabilityConfig();
        return stabilityConfig;
    }

    /**
     * No-op until reloadStabilityConfig has run. A failed write is logged and not thrown.
     */
    public void saveStabilityConfig() {
        if (stabilityConfig == null || stabilityConfigFile == null) return;
        try { stabilityConfig.save(stabilityConfigFile); }
        catch (IOException e) { getLogger().severe("Could not save stability.yml to " + stabilityConfigFile); }
    }

    public void reloadStabilityConfig() {
        if (stabilityConfigFile == null) stabilityConfigFile = new File(getDataFolder(), "stability.yml");
        // A missing or broken stability.yml loads as an empty configuration.
        stabilityConfig = YamlConfiguration.loadConfiguration(stabilityConfigFile);
    }

    public void loadStabilityConfig() {
        if (stabilityConfigFile == null) stabilityConfigFile = new File(getDataFolder(), "stability.yml");
        // Copies the bundled stability.yml only when the file does not exist yet.
        if (!stabilityConfigFile.exists()) saveResource("stability.yml", false);
    }

    /**
     * Null outside the premium edition, because the listener is only created in onEnable's premium
     * branch.
     */
    public StabilityListener getStabilityListener() { return stabilityListener; }

}

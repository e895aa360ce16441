package com.github.calneria.deathpenalty.utils;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import dev.triumphteam.gui.guis.GuiItem;
import com.tchristofferson.configupdater.ConfigUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class LanguageUtils {

    private static FileConfiguration langConfig;
    private static FileConfiguration jarFallbackConfig;
    /**
     * Passed to ConfigUpdater.update as the list of sections to leave alone. It is empty and
     * cannot be modified.
     */
    private static final List<String> configSectionMSG = Collections.emptyList();
    
    /**
     * The array order is the order the selector cycles through. Each code must match a bundled
     * lang/<code>.yml resource.
     */
    public static final String[] SUPPORTED_LANGUAGES = { 
        "en_US", "id_ID", "zh_CN", "ja_JP", "es_ES", 
        "it_IT", "ar_SA", "de_DE", "fr_FR", "ru_RU" 
    };

    /**
     * Volatile because async tasks read it while the main thread may change it.
     */
    private static volatile String serverDefaultLanguage = "en_US";
    private static final Map<String, FileConfiguration> LANGUAGE_CONFIGS = new ConcurrentHashMap<>();
    
    private static final Map<UUID, String> PLAYER_LANG_CACHE = new ConcurrentHashMap<>();
    private static final Set<UUID> LOADING_PLAYERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, TaskHandle> PENDING_DB_SAVES = new ConcurrentHashMap<>();
    
    /** Per-thread active language set by withContext. */
    private static final ThreadLocal<String> ACTIVE_LANG_CONTEXT = new ThreadLocal<>();

    /**
     * Executes action with player language context active for this thread.
     */
    public static void withContext(Player player, Runnable action) {
        String lang = (player != null) ? getPlayerLanguage(player) : serverDefaultLanguage;
        withContext(lang, action);
    }

    /**
     * Executes action with language context active for this thread.
     */
    public static void withContext(String langCode, Runnable action) {
        String prev = ACTIVE_LANG_CONTEXT.get();
        ACTIVE_LANG_CONTEXT.set(langCode != null ? langCode : serverDefaultLanguage);
        try {
            if (action != null) action.run();
        } finally {
            // The previous value is restored so nested calls return to the outer language. When
            // there was none, the value is removed so it does not stay on a reused thread.
            if (prev != null) ACTIVE_LANG_CONTEXT.set(prev);
            else ACTIVE_LANG_CONTEXT.remove();
        }
    }

    /**
     * Executes supplier with player language context active for this thread and returns the result.
     */
    public static <T> T withContext(Player player, java.util.function.Supplier<T> supplier) {
        String lang = (player != null) ? getPlayerLanguage(player) : serverDefaultLanguage;
        return withContext(lang, supplier);
    }

    /**
     * Executes supplier with language context active for this thread and returns the result.
     */
    public static <T> T withContext(String langCode, java.util.function.Supplier<T> supplier) {
        String prev = ACTIVE_LANG_CONTEXT.get();
        ACTIVE_LANG_CONTEXT.set(langCode != null ? langCode : serverDefaultLanguage);
        try {
            if (supplier != null) return supplier.get();
            // A null supplier still sets and clears the context and then yields null.
            return null;
        } finally {
            if (prev != null) ACTIVE_LANG_CONTEXT.set(prev);
            else ACTIVE_LANG_CONTEXT.remove();
        }
    }

    /**
     * Sets the server language by reloading the language files.
     */
    public static void setLang(String language) {
        loadLanguageFile(language);
    }

    /**
     * Returns the server default language tag.
     */
    public static String getServerDefaultLanguage() {
        return serverDefaultLanguage;
    }

    public static String normalizeLanguageCode(String rawLanguage) {
        if (rawLanguage == null || rawLanguage.trim().isEmpty()) {
            return serverDefaultLanguage;
        }

        String lang = rawLanguage.trim();
        // The suffix check ignores case. For example, " JP.yml" becomes "JP" and then "ja_JP". A
        // bare ".yml" becomes the empty string, which is why callers still guard against empty
        // results.
        if (lang.toLowerCase().endsWith(".yml")) {
            lang = lang.substring(0, lang.length() - 4);
        }

        if (lang.equalsIgnoreCase("id") || lang.equalsIgnoreCase("id_id")) return "id_ID";
        if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("en_us")) return "en_US";
        if (lang.equalsIgnoreCase("zh") || lang.equalsIgnoreCase("zh_cn") || lang.equalsIgnoreCase("cn")) return "zh_CN";
        if (lang.equalsIgnoreCase("ja") || lang.equalsIgnoreCase("ja_jp") || lang.equalsIgnoreCase("jp")) return "ja_JP";
        if (lang.equalsIgnoreCase("es") || lang.equalsIgnoreCase("es_es")) return "es_ES";
        if (lang.equalsIgnoreCase("it") || lang.equalsIgnoreCase("it_it")) return "it_IT";
        if (lang.equalsIgnoreCase("ar") || lang.equalsIgnoreCase("ar_sa")) return "ar_SA";
        if (lang.equalsIgnoreCase("de") || lang.equalsIgnoreCase("de_de")) return "de_DE";
        if (lang.equalsIgnoreCase("fr") || lang.equalsIgnoreCase("fr_fr")) return "fr_FR";
        if (lang.equalsIgnoreCase("ru") || lang.equalsIgnoreCase("ru_ru")) return "ru_RU";

        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.equalsIgnoreCase(lang)) return supported;
        }
        // An unknown code is returned trimmed but with its case unchanged. For example, "pt_br"
        // stays "pt_br" and is looked up as lang/pt_br.yml.
        return lang;
    }

    /**
     * Copies all default language files from the JAR to lang folder if they don't exist.
     */
    public static void saveDefaultLanguages() {
        com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin = 
                com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
        if (plugin == null) return;

        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        for (String lang : SUPPORTED_LANGUAGES) {
            File f = new File(langFolder, lang + ".yml");
            if (!f.exists()) {
                try {
                    // With replace set to false, existing user files are never overwritten. A code
                    // with no bundled resource makes Bukkit throw, and that is ignored.
                    plugin.saveResource("lang/" + lang + ".yml", false);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Loads all standard language files and keeps them in memory.
     */
    public static void loadLanguageFile(String rawLanguage) {
        com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin = 
                com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();

        // Initialize and save default languages from JAR to folder
        saveDefaultLanguages();

        // Determine server default language
        serverDefaultLanguage = normalizeLanguageCode(rawLanguage);
        // normalizeLanguageCode can return "" for the input ".yml", so this guard still applies.
        if (serverDefaultLanguage == null || serverDefaultLanguage.isEmpty()) {
            serverDefaultLanguage = "en_US";
        }

        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Load and update all supported language configurations
        for (String langCode : SUPPORTED_LANGUAGES) {
            File targetFile = new File(langFolder, langCode + ".yml");
            if (!targetFile.exists()) {
                try {
                    plugin.saveResource("lang/" + langCode + ".yml", false);
                } catch (Exception ignored) {}
            }

            // Update file from JAR while preserving user translations
            try (java.io.InputStream defaultLangStream = plugin.getResource("lang/" + langCode + ".yml")) {
                // The file is only updated when the JAR bundles a copy. A custom language file
                // without a bundled copy is left as it is.
                if (defaultLangStream != null) {
                    ConfigUpdater.update(plugin, "lang/" + langCode + ".yml", targetFile, configSectionMSG);
                }
            } catch (IOException e) {
                DeathPenaltyPlugin.debug("Error updating language file " + langCode + ": " + e.getMessage());
            }

            // Bukkit returns an empty configuration when the file is missing or unreadable, so
            // every supported code still gets an entry.
            FileConfiguration loaded = YamlConfiguration.loadConfiguration(targetFile);
            // Entries are replaced per code but the map is never cleared, so a custom language
            // loaded by an earlier call stays available.
            LANGUAGE_CONFIGS.put(langCode, loaded);
        }

        // Also load custom configured server language file if not included in SUPPORTED_LANGUAGES
        if (!LANGUAGE_CONFIGS.containsKey(serverDefaultLanguage)) {
            File customFile = new File(langFolder, serverDefaultLanguage + ".yml");
            if (customFile.exists()) {
                FileConfiguration loaded = YamlConfiguration.loadConfiguration(customFile);
                LANGUAGE_CONFIGS.put(serverDefaultLanguage, loaded);
            }
        }

        langConfig = LANGUAGE_CONFIGS.get(serverDefaultLanguage);
        // With no file for the server language, the English file is used as the server fallback.
        if (langConfig == null) {
            langConfig = LANGUAGE_CONFIGS.get("en_US");
        }

        // Cache the server language from the JAR as fallback, then English, then the default file
        java.io.InputStream jarStream = plugin.getResource("lang/" + serverDefaultLanguage + ".yml");
        // The JAR fallback is tried for the server language, then en_US, then default_lang.yml.
        if (jarStream == null) {
            jarStream = plugin.getResource("lang/en_US.yml");
        }
        if (jarStream == null) {
            jarStream = plugin.getResource("default_lang.yml");
        }
        // When no resource is found, the fallback from an earlier load is kept.
        if (jarStream != null) {
            jarFallbackConfig = YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(jarStream, java.nio.charset.StandardCharsets.UTF_8)
            );
        }
    }

    public static FileConfiguration getActiveLanguageConfig() {
        String ctxLang = ACTIVE_LANG_CONTEXT.get();
        if (ctxLang != null) {
            FileConfiguration cfg = LANGUAGE_CONFIGS.get(ctxLang);
            if (cfg != null) return cfg;
        }
        // The order is the thread's context language, then the server language, then English, then
        // the plugin's message config. The result can be null.
        if (langConfig != null) return langConfig;
        FileConfiguration enConfig = LANGUAGE_CONFIGS.get("en_US");
        if (enConfig != null) return enConfig;
        return (DeathPenaltyPlugin.getInstance() != null) ? 
                DeathPenaltyPlugin.getInstance().getMsgConfig() : null;
    }

    /**
     * Gets the language configuration for a specific language code.
     */
    public static FileConfiguration getLanguageConfig(String langCode) {
        // A null code means the thread's context language rather than the server default.
        if (langCode == null) return getActiveLanguageConfig();
        String normalized = normalizeLanguageCode(langCode);
        FileConfiguration cfg = LANGUAGE_CONFIGS.get(normalized);
        if (cfg != null) return cfg;
        if (langConfig != null) return langConfig;
        return LANGUAGE_CONFIGS.get("en_US");
    }

    /**
     * Returns the player's language. Returns default server lang if not loaded yet.
     */
    public static String getPlayerLanguage(Player player) {
        if (player == null) return serverDefaultLanguage;
        return getPlayerLanguage(player.getUniqueId(), player.getName());
    }

    /**
     * Returns the player's language by UUID.
     */
    public static String getPlayerLanguage(UUID uuid) {
        return getPlayerLanguage(uuid, null);
    }

    /**
     * Resolves a player's language by UUID, prefetching it if not cached yet.
     */
    public static String getPlayerLanguage(UUID uuid, String playerName) {
        if (uuid == null) return serverDefaultLanguage;

        // Try in-memory cache first (thread-safe, lock-free)
        String lang = PLAYER_LANG_CACHE.get(uuid);
        if (lang != null) {
            return lang;
        }

        // Trigger async prefetch if absent
        prefetchPlayerLanguage(uuid, playerName);

        // Fallback to default while loading
        return serverDefaultLanguage;
    }

    /**
     * Prefetches player's language from DB into memory cache asynchronously.
     * Safe to call on main thread; DB queries run off-thread.
     */
    public static void prefetchPlayerLanguage(UUID uuid, String playerName) {
        if (uuid == null || PLAYER_LANG_CACHE.containsKey(uuid)) return;

        // Prevent multiple simultaneous loads from the DB for the same player
        if (LOADING_PLAYERS.add(uuid)) {
            com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin = 
                    com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
            if (plugin == null || plugin.getPluginScheduler() == null) {
                // The marker is removed so that a later lookup can try again once a scheduler
                // exists.
                LOADING_PLAYERS.remove(uuid);
                return;
            }

            plugin.getPluginScheduler().runAsync(() -> {
                try {
                    ProcessDB db = new ProcessDB(plugin);
                    String lang = db.getPlayerLanguage(uuid);
                    // A blank or missing stored value leaves the player uncached. Each later
                    // lookup then schedules another query and returns the server language. A
                    // choice the player made while the query ran is kept.
                    if (lang != null && !lang.trim().isEmpty()) {
                        PLAYER_LANG_CACHE.putIfAbsent(uuid, normalizeLanguageCode(lang));
                    }
                } catch (Exception e) {
                    DeathPenaltyPlugin.debug("Error prefetching language for " + uuid + ": " + e.getMessage());
                } finally {
                    // The marker is cleared even on failure, so an error does not block later
                    // attempts.
                    LOADING_PLAYERS.remove(uuid);
                }
            });
        }
    }

    /**
     * Sets player's language, updates cache, and schedules an asynchronous database save.
     */
    public static void setPlayerLanguage(Player player, String rawLang) {
        if (player == null) return;
        setPlayerLanguage(player.getUniqueId(), player.getName(), rawLang);
    }

    /**
     * Sets player's language by UUID.
     */
    public static void setPlayerLanguage(UUID uuid, String playerName, String rawLang) {
        if (uuid == null) return;
        
        String normalized = normalizeLanguageCode(rawLang);
        // Synchronously update cache FIRST so GUI shifts instantly, no lag
        PLAYER_LANG_CACHE.put(uuid, normalized);

        // Cancel any pending database save task (debounce) during rapid cycling
        TaskHandle oldTask = PENDING_DB_SAVES.remove(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin = 
                com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
        if (plugin != null && plugin.getPluginScheduler() != null) {
            // Schedule database save of the FINAL chosen language after 20 ticks of inactivity
            TaskHandle newTask = plugin.getPluginScheduler().runGlobalLater(20L, () -> {
                // The task drops its own handle before saving, so a quit or flush that runs
                // afterwards finds nothing pending and does not write the same choice twice.
                PENDING_DB_SAVES.remove(uuid);
                // The cache is read when the task runs, not when it was scheduled, so after
                // several rapid changes only the last choice reaches the database.
                String currentChoice = PLAYER_LANG_CACHE.get(uuid);
                if (currentChoice != null) {
                    // Save to database asynchronously
                    plugin.getPluginScheduler().runAsync(() -> {
                        try {
                            ProcessDB db = new ProcessDB(plugin);
                            db.savePlayerLanguage(uuid, playerName, currentChoice);
                        } catch (Exception e) {
                            DeathPenaltyPlugin.debug("Error saving player language to DB: " + e.getMessage());
                        }
                    });
                }
            });
            PENDING_DB_SAVES.put(uuid, newTask);
        }
    }

    /**
     * Flushes any pending debounced language save for a player and resets the
     * player's cached language data (called on quit).
     */
    public static void onPlayerQuit(UUID uuid, String playerName) {
        if (uuid == null) return;
        // A database write happens here only while a debounced save is still pending. If there is
        // none, the choice was already written or never changed.
        TaskHandle pending = PENDING_DB_SAVES.remove(uuid);
        if (pending != null) {
            try { pending.cancel(); } catch (Exception ignored) {}
            // Immediately write the final language choice so it is not lost
            String current = PLAYER_LANG_CACHE.get(uuid);
            if (current != null) {
                com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin =
                        com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
                if (plugin != null && plugin.getPluginScheduler() != null) {
                    plugin.getPluginScheduler().runAsync(() -> {
                        try {
                            new ProcessDB(plugin).savePlayerLanguage(uuid,
                                    playerName != null ? playerName : "Player", current);
                        } catch (Exception ignored) {}
                    });
                }
            }
        }
        LOADING_PLAYERS.remove(uuid);
        // Dropping the cached entry makes the next lookup for this player load the language from
        // the database again.
        PLAYER_LANG_CACHE.remove(uuid);
    }

    /**
     * Cycles player language forward or backward and returns new code.
     */
    public static String cyclePlayerLanguage(Player player, boolean forward) {
        if (player == null) return serverDefaultLanguage;

        String current = getPlayerLanguage(player);
        // A code outside SUPPORTED_LANGUAGES leaves the index at -1. Forward then goes to index 0
        // (en_US), and backward goes to (-1 - 1 + 10) % 10 = 8 (fr_FR).
        int currentIndex = -1;
        for (int i = 0; i < SUPPORTED_LANGUAGES.length; i++) {
            if (SUPPORTED_LANGUAGES[i].equalsIgnoreCase(current)) {
                currentIndex = i;
                break;
            }
        }

        int nextIndex;
        if (forward) {
            nextIndex = (currentIndex + 1) % SUPPORTED_LANGUAGES.length;
        } else {
            // Adding the array length keeps the result non-negative. For example, going back from
            // en_US at index 0 gives (0 - 1 + 10) % 10 = 9, which is ru_RU.
            nextIndex = (currentIndex - 1 + SUPPORTED_LANGUAGES.length) % SUPPORTED_LANGUAGES.length;
        }

        String newLang = SUPPORTED_LANGUAGES[nextIndex];
        setPlayerLanguage(player, newLang);
        return newLang;
    }

    /**
     * Gets the native display name of a language code.
     */
    public static String getLanguageDisplayName(String langCode) {
        if (langCode == null) return "Unknown";
        // The match is exact and case-sensitive. Any other code is shown as the code itself.
        switch (langCode) {
            case "id_ID": return "Bahasa Indonesia";
            case "en_US": return "English";
            case "zh_CN": return "简体中文";
            case "ja_JP": return "日本語";
            case "es_ES": return "Español";
            case "it_IT": return "Italiano";
            case "ar_SA": return "العربية";
            case "de_DE": return "Deutsch";
            case "fr_FR": return "Français";
            case "ru_RU": return "Русский";
            default: return langCode;
        }
    }

    /**
     * Gets localized selector title based on target language code.
     */
    public static String getLangSelectorTitle(String lang) {
        // A null code and an unknown code both get the English title.
        if (lang == null) return "<gold><bold>🌐 Language</bold></gold>";
        switch (lang) {
            case "id_ID": return "<gold><bold>🌐 Bahasa</bold></gold>";
            case "zh_CN": return "<gold><bold>🌐 语言设置</bold></gold>";
            case "ja_JP": return "<gold><bold>🌐 言語設定</bold></gold>";
            case "es_ES": return "<gold><bold>🌐 Idioma</bold></gold>";
            case "it_IT": return "<gold><bold>🌐 Lingua</bold></gold>";
            case "ar_SA": return "<gold><bold>🌐 اللغة</bold></gold>";
            case "de_DE": return "<gold><bold>🌐 Sprache</bold></gold>";
            case "fr_FR": return "<gold><bold>🌐 Langue</bold></gold>";
            case "ru_RU": return "<gold><bold>🌐 Язык</bold></gold>";
            default: return "<gold><bold>🌐 Language</bold></gold>";
        }
    }

    /**
     * Gets localized active lore string based on target language code.
     */
    public static String getLangSelectorActive(String lang) {
        // %lang_name% and %lang_code% are filled in by createLanguageSelectorItem.
        if (lang == null) return "<gray>Active: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
        switch (lang) {
            case "id_ID": return "<gray>Aktif: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "zh_CN": return "<gray>当前: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "ja_JP": return "<gray>現在: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "es_ES": return "<gray>Activo: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "it_IT": return "<gray>Attivo: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "ar_SA": return "<gray>الحالي: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "de_DE": return "<gray>Aktiv: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "fr_FR": return "<gray>Actif: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            case "ru_RU": return "<gray>Активно: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
            default: return "<gray>Active: <green>🟢 %lang_name% <dark_gray>(%lang_code%)</dark_gray></green></gray>";
        }
    }

    /**
     * Gets localized selector click instruction string based on target language code.
     */
    public static String getLangSelectorClick(String lang) {
        if (lang == null) return "<yellow>▶ Left-Click  : Change Language</yellow>";
        switch (lang) {
            case "id_ID": return "<yellow>▶ Klik Kiri  : Ganti Bahasa</yellow>";
            case "zh_CN": return "<yellow>▶ 左键点击  : 切换语言</yellow>";
            case "ja_JP": return "<yellow>▶ 左クリック : 言語を変更</yellow>";
            case "es_ES": return "<yellow>▶ Clic Izquierdo : Cambiar Idioma</yellow>";
            case "it_IT": return "<yellow>▶ Clic Sinistro : Cambia Lingua</yellow>";
            case "ar_SA": return "<yellow>▶ النقر بالزر الأيسر : تغيير اللغة</yellow>";
            case "de_DE": return "<yellow>▶ Linksklick : Sprache ändern</yellow>";
            case "fr_FR": return "<yellow>▶ Clic Gauche : Changer de Langue</yellow>";
            case "ru_RU": return "<yellow>▶ ЛКМ : Сменить Язык</yellow>";
            default: return "<yellow>▶ Left-Click  : Change Language</yellow>";
        }
    }

    private static final java.util.Map<UUID, Long> LAST_LANG_CLICK = new ConcurrentHashMap<>();

    public static void setServerDefaultLanguage(String lang) {
        // Blank input is ignored, so the current server language stays.
        if (lang == null || lang.trim().isEmpty()) return;
        serverDefaultLanguage = normalizeLanguageCode(lang);
        // Files are not reloaded here. If the new code has no loaded file, langConfig keeps its
        // previous value.
        FileConfiguration cfg = LANGUAGE_CONFIGS.get(serverDefaultLanguage);
        if (cfg != null) langConfig = cfg;
    }

    /**
     * Creates a GuiItem for language selection in player menus.
     * @param player The player viewing the menu.
     * @param refreshAction Action to refresh the GUI inventory.
     * @return GuiItem representation.
     */
    public static GuiItem createLanguageSelectorItem(Player player, Runnable refreshAction) {
        String currentLang = getPlayerLanguage(player);
        String langDisplay = getLanguageDisplayName(currentLang);

        // Retrieve dynamically translated strings using localized defaults
        String title      = getMessage(player, "LanguageSelector.Title",
                getMessage(player, "InfoGUI.Language.Title",
                        getLangSelectorTitle(currentLang)));
        String activeFmt  = getMessage(player, "LanguageSelector.Active",
                getMessage(player, "InfoGUI.Language.Active",
                        getLangSelectorActive(currentLang)));
        String clickFmt   = getMessage(player, "LanguageSelector.Click",
                getMessage(player, "InfoGUI.Language.Click",
                        getLangSelectorClick(currentLang)));

        ItemStack item = new ItemStack(Material.MAP);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageUtils.parseGui(title));

            List<String> lore = new ArrayList<>();
            // Header Information
            lore.add(activeFmt.replace("%lang_name%", langDisplay).replace("%lang_code%", currentLang));

            // Availability / Interactions directions
            lore.add(clickFmt);

            meta.lore(MessageUtils.parseGuiList(lore));

            item.setItemMeta(meta);
        }

        return dev.triumphteam.gui.builder.item.ItemBuilder.from(item)
                .asGuiItem(event -> {
                    // Cancelling the event keeps the map item from being taken out of the menu.
                    event.setCancelled(true);
                    long now = System.currentTimeMillis();
                    Long lastClick = LAST_LANG_CLICK.get(player.getUniqueId());
                    // Clicks from the same player less than 250 ms apart are ignored.
                    if (lastClick != null && now - lastClick < 250) {
                        return;
                    }
                    LAST_LANG_CLICK.put(player.getUniqueId(), now);
                    
                    // Left-click goes forward, Right-click goes backward
                    boolean forward = !event.isRightClick();
                    cyclePlayerLanguage(player, forward);
                    
                    // Click sound feedback
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
                    
                    // Chain dynamic GUI reload
                    if (refreshAction != null) {
                        // The lore was built from the language at creation time, so the new choice
                        // shows only after the refresh rebuilds the item.
                        refreshAction.run();
                    }
                });
    }

    /**
     * Get localized message for a player. Falls back progressively.
     */
    public static String getMessage(Player player, String key) {
        // When no tier has the key, the caller gets "Unknown: " followed by the key.
        return getMessage(player, key, "Unknown: " + key);
    }

    /**
     * Get localized message for a player, with default custom fallback.
     */
    public static String getMessage(Player player, String key, String def) {
        if (key == null) return def;
        // The player's own language is used here even inside withContext. Only the key-only
        // overloads read the thread context.
        String lang = (player != null) ? getPlayerLanguage(player) : serverDefaultLanguage;
        return getMessageByLang(lang, key, def);
    }

    /**
     * Gets localized message string for a specific language code.
     */
    public static String getMessageByLang(String lang, String key, String def) {
        if (key == null) return def;

        // Language specific config
        FileConfiguration playerConfig = LANGUAGE_CONFIGS.get(lang);
        // A key that is set in a higher tier wins, even if a lower tier has a different value.
        if (playerConfig != null && playerConfig.isSet(key)) {
            return playerConfig.getString(key, def);
        }

        // Fallback to langConfig
        if (langConfig != null && langConfig.isSet(key)) {
            return langConfig.getString(key, def);
        }

        // English config
        FileConfiguration enConfig = LANGUAGE_CONFIGS.get("en_US");
        if (enConfig != null && enConfig.isSet(key)) {
            return enConfig.getString(key, def);
        }

        // Fallback to internal JAR config
        if (jarFallbackConfig != null && jarFallbackConfig.isSet(key)) {
            return jarFallbackConfig.getString(key, def);
        }

        // Fallback to legacy main msg config
        if (com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance() != null && 
            com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance().getMsgConfig() != null) {
            FileConfiguration msg = com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance().getMsgConfig();
            if (msg.isSet(key)) return msg.getString(key, def);
        }

        return def;
    }

    public static List<String> getStringList(Player player, String key) {
        return getStringList(player, key, Collections.emptyList());
    }

    public static List<String> getStringList(Player player, String key, List<String> def) {
        if (key == null) return def;
        String lang = (player != null) ? getPlayerLanguage(player) : serverDefaultLanguage;
        return getStringListByLang(lang, key, def);
    }

    /**
     * Gets localized string list for a specific language code.
     */
    public static List<String> getStringListByLang(String lang, String key, List<String> def) {
        if (key == null) return def;

        FileConfiguration playerConfig = LANGUAGE_CONFIGS.get(lang);
        if (playerConfig != null && playerConfig.isSet(key)) {
            List<String> list = playerConfig.getStringList(key);
            // Unlike single messages, an empty list in one tier falls through to the next tier.
            if (!list.isEmpty()) return list;
        }

        if (langConfig != null && langConfig.isSet(key)) {
            List<String> list = langConfig.getStringList(key);
            if (!list.isEmpty()) return list;
        }

        FileConfiguration enConfig = LANGUAGE_CONFIGS.get("en_US");
        if (enConfig != null && enConfig.isSet(key)) {
            List<String> list = enConfig.getStringList(key);
            if (!list.isEmpty()) return list;
        }

        if (jarFallbackConfig != null && jarFallbackConfig.isSet(key)) {
            List<String> list = jarFallbackConfig.getStringList(key);
            if (!list.isEmpty()) return list;
        }

        if (com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance() != null && 
            com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance().getMsgConfig() != null) {
            FileConfiguration msg = com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance().getMsgConfig();
            if (msg.isSet(key)) {
                List<String> list = msg.getStringList(key);
                if (!list.isEmpty()) return list;
            }
        }

        return def;
    }

    /**
     * Gets a message in the thread's context language or the server language.
     */
    public static String getMessage(String key) {
        return getMessage(key, "Unknown: " + key);
    }

    public static String getMessage(String key, String def) {
        // Use per-thread context language if set (by withContext)
        String ctxLang = ACTIVE_LANG_CONTEXT.get();
        // Inside withContext the context language wins. Outside it, the server language is used,
        // never a player's.
        if (ctxLang != null) {
            return getMessageByLang(ctxLang, key, def);
        }
        return getMessage((Player) null, key, def);
    }

    /**
     * Gets a string list in the thread's context language or the server language.
     */
    public static List<String> getStringList(String key) {
        return getStringList(key, Collections.emptyList());
    }

    public static List<String> getStringList(String key, List<String> def) {
        String ctxLang = ACTIVE_LANG_CONTEXT.get();
        if (ctxLang != null) {
            return getStringListByLang(ctxLang, key, def);
        }
        return getStringList((Player) null, key, def);
    }

    public static void clearCache() {
        // Flush all pending DB saves synchronously before clearing
        flushPendingSaves();
        PLAYER_LANG_CACHE.clear();
        LOADING_PLAYERS.clear();
        // This clears the context only for the calling thread. Other threads keep their own
        // values.
        ACTIVE_LANG_CONTEXT.remove();
    }

    /**
     * Immediately saves all pending debounced player language choices to the database.
     */
    public static void flushPendingSaves() {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        if (plugin == null) return;

        ProcessDB db = new ProcessDB(plugin);
        // The writes run on the calling thread and block it until every pending player has been
        // saved. The stored name is "Player" for each of them.
        for (Map.Entry<UUID, TaskHandle> entry : PENDING_DB_SAVES.entrySet()) {
            UUID uuid = entry.getKey();
            TaskHandle handle = entry.getValue();
            if (handle != null) {
                try {
                    handle.cancel();
                } catch (Exception ignored) {}
            }

            // Save immediately on this thread
            String lang = PLAYER_LANG_CACHE.get(uuid);
            if (lang != null) {
                try {
                    db.savePlayerLanguage(uuid, "Player", lang);
                } catch (Exception ignored) {}
            }
        }
        PENDING_DB_SAVES.clear();
    }
}

/*
 * Collects one typed value from a player through chat in place of an inventory menu, validates it
 * and writes it into the settings or insurance config. Each public input method builds a
 * PromptHandler and passes it to prompt, which stores it in PENDING_PROMPTS under the player's
 * UUID and schedules an expiry. The player's next chat message is taken out of the map by a chat
 * listener, cancelled so it isn't broadcast, and handed to the handler on the player's scheduler
 * task. A handler that rejects the input puts itself back to wait again; on success or cancel it
 * reopens a menu.
 */
package com.github.calneria.deathpenalty.gui;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.config.SettingsGUI;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The static prompt API and this listener share one static map, so an instance of this class has
 * to be registered as a Bukkit listener before any prompt can receive input.
 */
public class InputGUI implements Listener {

    /**
     * Holds at most one waiting handler per player, so a new prompt for the same UUID replaces the
     * old one. A concurrent map is used because the chat events that read it fire off the main
     * thread, while prompts and expiry tasks write to it from scheduler tasks.
     */
    private static final Map<UUID, PromptHandler> PENDING_PROMPTS = new ConcurrentHashMap<>();

    /**
     * Receives the trimmed plain chat text on the player's scheduler task. Its map entry has
     * already been removed by then, so to keep waiting it must put itself back.
     */
    @FunctionalInterface
    public interface PromptHandler {
        void handle(Player player, String input);
    }

    /**
     * Drops every pending handler. Any expiry task still scheduled then finds no matching entry
     * and sends nothing.
     */
    public static void clearPrompts() {
        PENDING_PROMPTS.clear();
    }

    /**
     * Case-insensitive match of the two abort words, with null counting as not cancelled. Callers
     * pass already-trimmed text, so " cancel " also aborts.
     */
    public static boolean isCancel(String input) {
        return input != null && (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("batal"));
    }

    /**
     * Closes the inventory, registers the handler, prints framed instructions, shows the action
     * bar and plays the sound, then schedules the expiry. The handler is registered before any
     * messaging, so a failure in the later steps can't leave the player without a live prompt.
     * Here range only affects the text shown; enforcing it is left to the handler.
     */
    public static void prompt(Player player, String title, String currentValue, int range, PromptHandler handler) {
        LanguageUtils.withContext(player, () -> {
            // Closing the inventory first lets the player reach the chat box.
            player.closeInventory();

            UUID uuid = player.getUniqueId();
            // Replaces any earlier prompt for this player. That prompt's expiry task will later
            // see a different handler and leave this one alone.
            PENDING_PROMPTS.put(uuid, handler);

            MessageUtils.sendMessage(player,
                    "<dark_gray>+---------------------------------------------------+</dark_gray>");
            String titlePattern = LanguageUtils.getMessage(player, "InputGUI.SettingTitle",
                    "<gold>[DeathPenalty] <yellow>Input Setting: <aqua>%title%</aqua></yellow></gold>");
            MessageUtils.sendMessage(player, titlePattern.replace("%title%", title));

            // A null or empty currentValue prints no current-value line at all.
            if (currentValue != null && !currentValue.isEmpty()) {
                // A range from 1 to 999998 is shown as bounds: range 100 prints "(Min: 0, Max:
                // 100)". A range of -1, 0, or 999999 and above prints the value alone.
                if (range > 0 && range < 999999) {
                    String valRange = LanguageUtils.getMessage(player, "InputGUI.CurrentValueRange",
                            "<gray>Current value: <white>%val%</white> <yellow>(Min: 0, Max: %range%)</yellow></gray>");
                    MessageUtils.sendMessage(player,
                            valRange.replace("%val%", currentValue).replace("%range%", String.valueOf(range)));
                } else {
                    String valStr = LanguageUtils.getMessage(player, "InputGUI.CurrentValue",
                            "<gray>Current value: <white>%val%</white></gray>");
                    MessageUtils.sendMessage(player, valStr.replace("%val%", currentValue));
                }
            }

            MessageUtils.sendMessage(player, LanguageUtils.getMessage(player, "InputGUI.TypeInChat",
                    "<yellow>Please type the new value in chat.</yellow>"));
            MessageUtils.sendMessage(player, LanguageUtils.getMessage(player, "InputGUI.CancelNotice",
                    "<gray>(Type <red>cancel</red> in chat to abort)</gray>"));
            MessageUtils.sendMessage(player,
                    "<dark_gray>+---------------------------------------------------+</dark_gray>");

            // Action bar and sound are best-effort. Any Throwable is swallowed so the expiry below
            // is still scheduled.
            try {
                if (range > 0 && range < 999999) {
                    String abRange = LanguageUtils.getMessage(player, "InputGUI.ActionBarPromptRange",
                            "<yellow>Type new value in chat <gray>(Min: 0, Max: %range%) or <red>cancel</red></gray></yellow>");
                    MessageUtils.sendActionBar(player, abRange.replace("%range%", String.valueOf(range)));
                } else {
                    MessageUtils.sendActionBar(player, LanguageUtils.getMessage(player, "InputGUI.ActionBarPrompt",
                            "<yellow>Type new value in chat <gray>(or <red>cancel</red>)</gray></yellow>"));
                }
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
            } catch (Throwable ignored) {
            }

            // Expire the prompt after 1200 ticks if it is still the active one
            DeathPenaltyPlugin.getInstance().getPluginScheduler().runEntityLater(player, 1200L, () -> {
                // The identity check expires the prompt only if the entry is still this exact
                // handler. Handlers that reject input put back the same object, so a retry doesn't
                // restart the timer: the prompt still ends 1200 ticks after it was first opened. A
                // newer prompt, which holds a different handler, is left untouched.
                PromptHandler active = PENDING_PROMPTS.get(player.getUniqueId());
                if (active == handler) {
                    PENDING_PROMPTS.remove(player.getUniqueId());
                    // The entry is removed either way; the cancel notice goes only to a player who
                    // is still online.
                    if (player.isOnline()) {
                        LanguageUtils.withContext(player, () -> {
                            MessageUtils.sendMessage(player, LanguageUtils.getMessage(player, "InputGUI.Cancelled",
                                    "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                        });
                    }
                }
            });
        });
    }

    /**
     * Maps the configname string back to the menu the edit came from. An unrecognised name reopens
     * nothing, leaving the player with no menu open.
     */
    private static void reopenMenu(Player caster, String configname) {
        if ("monsterConfig".equals(configname)) {
            MobsGUI.mobConfig(caster);
        } else if ("globalConfig".equals(configname)) {
            GlobalGUI.globalGUI(caster);
        } else if ("dropMoney".equals(configname)) {
            DropGUI.itemDropGUI(caster);
        } else if ("expInvConfig".equals(configname)) {
            ExpInvGUI.expInvGUI(caster);
        } else if ("recoveryConfig".equals(configname)) {
            RecoveryGUI.recoveryGUI(caster);
        }
    }

    /**
     * Integer editor that returns to one of the reopenMenu menus and accepts values from 0 to
     * range inclusive. With range 100, "100" is saved, while "101" and "-5" are rejected and the
     * prompt is re-armed. "abc", or "9999999999" (which overflows int), throws
     * NumberFormatException and also re-arms the prompt.
     */
    public static void intInput(Player caster, String config, String title, String currentValue, int range,
            String configname) {
        prompt(caster, title, currentValue, range, new PromptHandler() {
            @Override
            public void handle(Player player, String input) {
                // Cancel reopens the source menu without touching the setting.
                if (InputGUI.isCancel(input)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.Cancelled",
                            "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                    reopenMenu(player, configname);
                    return;
                }
                try {
                    int inputNumber = Integer.parseInt(input.trim());
                    if (inputNumber < 0) {
                        MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.MinInputZero",
                                "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                        // Re-arming with this same instance keeps the identity that the expiry
                        // task compares against.
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    if (inputNumber > range) {
                        String maxMsg = LanguageUtils.getMessage("InputGUI.MaxInputExceeded",
                                "<red>[DeathPenalty] Max input is %range%. Please try again or type 'cancel':</red>");
                        MessageUtils.sendMessage(player, maxMsg.replace("%range%", String.valueOf(range)));
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    // Reached only after both bound checks pass, so the stored number lies within
                    // 0..range.
                    SettingsGUI.setNumber(config, inputNumber);
                    String updatedMsg = LanguageUtils.getMessage("InputGUI.SettingUpdated",
                            "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                    MessageUtils.sendMessage(player, updatedMsg.replace("%val%", String.valueOf(inputNumber)));
                    try {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    } catch (Throwable ignored) {
                    }
                    // The menu is reopened only on success or cancel; every rejection leaves the
                    // player typing in chat.
                    reopenMenu(player, configname);
                } catch (NumberFormatException ex) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.NumbersOnly",
                            "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                    InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                }
            }
        });
    }

    /**
     * Applies the same validation as intInput. Only the destination differs: both cancel and
     * success return to PermissionGUI.perPermGUI for the group named in configname, not through
     * reopenMenu.
     */
    public static void intInputPerPerm(Player caster, String config, String title, String currentValue, int range,
            String configname) {
        prompt(caster, title, currentValue, range, new PromptHandler() {
            @Override
            public void handle(Player player, String input) {
                if (InputGUI.isCancel(input)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.Cancelled",
                            "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                    PermissionGUI.perPermGUI(player, configname);
                    return;
                }
                try {
                    int inputNumber = Integer.parseInt(input.trim());
                    if (inputNumber < 0) {
                        MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.MinInputZero",
                                "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    if (inputNumber > range) {
                        String maxMsg = LanguageUtils.getMessage("InputGUI.MaxInputExceeded",
                                "<red>[DeathPenalty] Max input is %range%. Please try again or type 'cancel':</red>");
                        MessageUtils.sendMessage(player, maxMsg.replace("%range%", String.valueOf(range)));
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    SettingsGUI.setNumber(config, inputNumber);
                    String updatedMsg = LanguageUtils.getMessage("InputGUI.SettingUpdated",
                            "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                    MessageUtils.sendMessage(player, updatedMsg.replace("%val%", String.valueOf(inputNumber)));
                    try {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    } catch (Throwable ignored) {
                    }
                    PermissionGUI.perPermGUI(player, configname);
                } catch (NumberFormatException ex) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.NumbersOnly",
                            "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                    InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                }
            }
        });
    }

    /**
     * Applies the same validation as intInput. Both cancel and success return to
     * PotionGUI.perPotionGUI for configname.
     */
    public static void intInputPerPotion(Player caster, String config, String title, String currentValue, int range,
            String configname) {
        prompt(caster, title, currentValue, range, new PromptHandler() {
            @Override
            public void handle(Player player, String input) {
                if (InputGUI.isCancel(input)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.Cancelled",
                            "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                    PotionGUI.perPotionGUI(player, configname);
                    return;
                }
                try {
                    int inputNumber = Integer.parseInt(input.trim());
                    if (inputNumber < 0) {
                        MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.MinInputZero",
                                "<red>[DeathPenalty] Min input is 0. Please try again or type 'cancel':</red>"));
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    if (inputNumber > range) {
                        String maxMsg = LanguageUtils.getMessage("InputGUI.MaxInputExceeded",
                                "<red>[DeathPenalty] Max input is %range%. Please try again or type 'cancel':</red>");
                        MessageUtils.sendMessage(player, maxMsg.replace("%range%", String.valueOf(range)));
                        InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                        return;
                    }
                    SettingsGUI.setNumber(config, inputNumber);
                    String updatedMsg = LanguageUtils.getMessage("InputGUI.SettingUpdated",
                            "<green>[DeathPenalty] Value updated to: <white>%val%</white></green>");
                    MessageUtils.sendMessage(player, updatedMsg.replace("%val%", String.valueOf(inputNumber)));
                    try {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    } catch (Throwable ignored) {
                    }
                    PotionGUI.perPotionGUI(player, configname);
                } catch (NumberFormatException ex) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.NumbersOnly",
                            "<red>[DeathPenalty] Numbers only! Please enter a valid number or type 'cancel':</red>"));
                    InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                }
            }
        });
    }

    /**
     * Free-text editor. A range of -1 suppresses the bounds text in prompt, and any non-cancel
     * message is stored after trimming with no further checks, so this handler never re-arms
     * itself.
     */
    public static void stringInput(Player caster, String config, String title, String currentValue, String configname,
            ArrayList<String> lore) {
        prompt(caster, title, currentValue, -1, new PromptHandler() {
            @Override
            public void handle(Player player, String input) {
                if (InputGUI.isCancel(input)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.Cancelled",
                            "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                    reopenMenu(player, configname);
                    return;
                }
                String cleanText = input.trim();
                SettingsGUI.setString(config, cleanText);
                String updatedMsg = LanguageUtils.getMessage("InputGUI.SettingUpdated",
                        "<green>[DeathPenalty] Setting updated to: <white>%val%</white></green>");
                MessageUtils.sendMessage(player, updatedMsg.replace("%val%", cleanText));
                try {
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                } catch (Throwable ignored) {
                }
                reopenMenu(player, configname);
            }
        });
    }

    /**
     * Creates a permission group from a typed name. The existing group keys are read once, when
     * the prompt opens, so the duplicate check compares against that snapshot, not the config at
     * answer time. A missing Group section yields an empty set.
     */
    public static void addPerm(Player caster, String title, String currentValue) {
        ConfigurationSection groupSec = Settings.getConfig().getConfigurationSection("Group");
        Set<String> keys = (groupSec != null) ? groupSec.getKeys(false) : Collections.emptySet();

        prompt(caster, title, currentValue, -1, new PromptHandler() {
            @Override
            public void handle(Player player, String input) {
                if (InputGUI.isCancel(input)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.Cancelled",
                            "<yellow>[DeathPenalty] Input cancelled.</yellow>"));
                    PermissionGUI.getPermGui(player);
                    return;
                }
                String cleanText = input.trim();
                // Dots are rejected because Bukkit configuration paths use "." as the separator,
                // so a dotted name would be read as nested sections.
                if (cleanText.isEmpty() || cleanText.contains(".")) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.GroupInvalid",
                            "<red>[DeathPenalty] Invalid group name! Cannot contain dots or be empty. Try again or type 'cancel':</red>"));
                    InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                    return;
                }
                // Normalises the key so that "VIP Plus" becomes "vip_plus"; only spaces are
                // replaced, and other characters pass through. The duplicate check runs on this
                // form, so "Vip Plus" also collides with an existing "vip_plus".
                String formattedName = cleanText.toLowerCase(Locale.ROOT).replace(" ", "_");
                if (keys.contains(formattedName)) {
                    MessageUtils.sendMessage(player, LanguageUtils.getMessage("InputGUI.GroupExists",
                            "<red>[DeathPenalty] Permission group already exists! Try a different name or type 'cancel':</red>"));
                    InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                    return;
                }
                // Group creation is delegated to SettingsGUI; this handler only chooses the key
                // and reports it.
                SettingsGUI.insertPermSection(formattedName);
                String createdMsg = LanguageUtils.getMessage("InputGUI.GroupCreated",
                        "<green>[DeathPenalty] Created new permission group: <white>%group%</white></green>");
                MessageUtils.sendMessage(player, createdMsg.replace("%group%", formattedName));
                try {
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                } catch (Throwable ignored) {
                }
                PermissionGUI.getPermGui(player);
            }
        });
    }

    /**
     * Creates an insurance item entry with default values and opens its editor. As in addPerm, the
     * existing Items keys are captured when the prompt opens. A null config or a missing Items
     * section gives an empty set.
     */
    public static void addInsuranceItem(Player caster) {
        DeathPenaltyPlugin plugin = DeathPenaltyPlugin.getInstance();
        FileConfiguration cfg = plugin.getInsuranceConfig();
        ConfigurationSection itemsSec = (cfg != null) ? cfg.getConfigurationSection("Items") : null;
        Set<String> keys = (itemsSec != null) ? itemsSec.getKeys(false) : Collections.emptySet();

        prompt(caster,
                LanguageUtils.getMessage("InputGUI.AddInsuranceTitle", "Add Insurance Item"), "",
                -1, new PromptHandler() {
                    @Override
                    public void handle(Player player, String input) {
                        if (InputGUI.isCancel(input)) {
                            MessageUtils.sendMessage(player,
                                    LanguageUtils.getMessage("InputGUI.Cancelled",
                                            "<yellow>[DeathPenalty] Item creation cancelled.</yellow>"));
                            InsuranceConfigItemGUI.open(player);
                            return;
                        }

                        String cleanText = input.trim();
                        // Spaces are rejected here instead of being replaced as for group names.
                        // Dots are rejected for the same path-separator reason.
                        if (cleanText.isEmpty() || cleanText.contains(".") || cleanText.contains(" ")) {
                            MessageUtils.sendMessage(player,
                                    LanguageUtils.getMessage("InputGUI.ItemIdInvalid",
                                            "<red>[DeathPenalty] Invalid item ID! No spaces or dots allowed. Try again or type 'cancel':</red>"));
                            InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                            return;
                        }

                        // Lowercased before the duplicate check, so "Gold" and "gold" are the same
                        // ID.
                        String itemKey = cleanText.toLowerCase(Locale.ROOT);
                        if (keys.contains(itemKey)) {
                            MessageUtils.sendMessage(player,
                                    LanguageUtils.getMessage("InputGUI.ItemIdExists",
                                            "<red>[DeathPenalty] Insurance item with this ID already exists! Try a different ID or type 'cancel':</red>"));
                            InputGUI.PENDING_PROMPTS.put(player.getUniqueId(), this);
                            return;
                        }

                        String path = "Items." + itemKey + ".";
                        // The display name capitalises the first letter of the key: "gold" gives
                        // "<aqua><bold>Gold Insurance", and a one-character key "x" gives "X
                        // Insurance". charAt(0) always has a character because empty input was
                        // rejected above.
                        cfg.set(path + "Name", "<aqua><bold>"
                                + Character.toUpperCase(itemKey.charAt(0))
                                + (itemKey.length() > 1 ? itemKey.substring(1) : "")
                                + " Insurance");
                        cfg.set(path + "Material", "PAPER");
                        cfg.set(path + "ShopSlot", 10);
                        cfg.set(path + "Claims", 1);
                        cfg.set(path + "BaseShopPrice", 150.0);
                        cfg.set(path + "CoveragePercent", 50);
                        cfg.set(path + "Coverage.ProtectMoney", true);
                        cfg.set(path + "Coverage.ProtectExp", true);
                        cfg.set(path + "Coverage.ProtectItems", false);
                        cfg.set(path + "Coverage.PreventMonsters", true);
                        cfg.set(path + "EnchantGlint", true);
                        cfg.set(path + "Lore", Arrays.asList(
                                "<#555555><strikethrough>--------------------------------",
                                "<#F1C40F>Protection: <#A8E6CF>%percent%% Penalty Relief",
                                "<#F1C40F>Claims Included: <#FFD93D>%claims%x",
                                "<#7F8C8D>Coverage Details:",
                                " &#a✔ <gray>Money Penalty (-%percent%%)",
                                " &#a✔ <gray>EXP Loss (-%percent%%)",
                                " &#c✖ <gray>Inventory Items Protected",
                                "",
                                "<#7F8C8D>Right-click to claim insurance policy,",
                                "<#7F8C8D>or hold in inventory for auto-protection!",
                                "<#555555><strikethrough>--------------------------------"));

                        // All defaults are written in memory first and then persisted in one save,
                        // before the editor opens on the new key.
                        plugin.saveInsuranceConfig();

                        String createdItemMsg = LanguageUtils.getMessage("InputGUI.ItemCreated",
                                "<green>[DeathPenalty] Created new insurance item: <white>%item%</white></green>");
                        MessageUtils.sendMessage(player, createdItemMsg.replace("%item%", itemKey));
                        try {
                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                        } catch (Throwable ignored) {
                        }

                        // On success the player goes to the new item's edit screen, not back to
                        // the item list.
                        InsuranceConfigItemGUI.openItemEditGUI(player, itemKey);
                    }
                });
    }

    /**
     * LOWEST priority runs this before other listeners of the event, so later listeners see it
     * already cancelled. The remove call both reads and clears the entry in one step. Whichever of
     * the two chat listeners runs first for a message takes the handler and the other sees null,
     * so one message is never handled twice.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPaperChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        PromptHandler handler = PENDING_PROMPTS.remove(player.getUniqueId());
        if (handler != null) {
            event.setCancelled(true);
            // Plain-text serialisation drops the component's formatting, leaving only the typed
            // characters.
            String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
            // Dispatching to the player's scheduler task keeps the handler's menu, sound and
            // config calls off the asynchronous chat thread.
            DeathPenaltyPlugin.getInstance().getPluginScheduler().runEntity(player, () -> {
                LanguageUtils.withContext(player, () -> {
                    handler.handle(player, input);
                });
            });
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        PromptHandler handler = PENDING_PROMPTS.remove(player.getUniqueId());
        if (handler != null) {
            event.setCancelled(true);
            String input = event.getMessage().trim();
            DeathPenaltyPlugin.getInstance().getPluginScheduler().runEntity(player, () -> {
                LanguageUtils.withContext(player, () -> {
                    handler.handle(player, input);
                });
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PENDING_PROMPTS.remove(event.getPlayer().getUniqueId());
    }
}

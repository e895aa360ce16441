package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles creation, detection, and data reading of Insurance tagged items.
 *
 * <p>Each insurance item carries the following PDC keys:</p>
 * <ul>
 *   <li>{@code insurance_item}       — presence flag (string "true")</li>
 *   <li>{@code insurance_claims}     — number of claims this item represents</li>
 *   <li>{@code insurance_type}       — legacy item type (scroll/book) for backward compat</li>
 *   <li>{@code insurance_item_id}    — config item key (e.g. "scroll", "book")</li>
 *   <li>{@code insurance_percent}    — coverage percent</li>
 *   <li>{@code insurance_protect_money}   — 1/0 whether money is protected</li>
 *   <li>{@code insurance_protect_exp}     — 1/0 whether EXP is protected</li>
 *   <li>{@code insurance_protect_items}   — 1/0 whether inventory items are protected</li>
 *   <li>{@code insurance_prevent_monsters} — 1/0 whether monsters are prevented</li>
 * </ul>
 */
public class InsuranceItem {

    private final DeathPenaltyPlugin plugin;

    /** Key flagging that the item is an insurance item. */
    private final NamespacedKey itemKey;

    /** Key for number of claims integer. */
    private final NamespacedKey claimsKey;

    /** Key for the type string (legacy compat: scroll/book). */
    private final NamespacedKey typeKey;

    /** Key for config item identifier. */
    private final NamespacedKey itemIdKey;

    /** Key for coverage percent property. */
    private final NamespacedKey percentKey;

    /** Key to check if it protects money. */
    private final NamespacedKey protectMoneyKey;

    /** Key to check if it protects EXP. */
    private final NamespacedKey protectExpKey;

    /** Key to check if it protects items from being lost on death. */
    private final NamespacedKey protectItemsKey;

    /** Key to check if it prevents monsters. */
    private final NamespacedKey preventMonstersKey;

    /**
     * Constructs a new InsuranceItem instance bound to the given plugin.
     *
     * @param plugin The plugin instance
     */
    public InsuranceItem(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.itemKey            = new NamespacedKey(plugin, "insurance_item");
        this.claimsKey          = new NamespacedKey(plugin, "insurance_claims");
        this.typeKey            = new NamespacedKey(plugin, "insurance_type");
        this.itemIdKey          = new NamespacedKey(plugin, "insurance_item_id");
        this.percentKey         = new NamespacedKey(plugin, "insurance_percent");
        this.protectMoneyKey    = new NamespacedKey(plugin, "insurance_protect_money");
        this.protectExpKey      = new NamespacedKey(plugin, "insurance_protect_exp");
        this.protectItemsKey    = new NamespacedKey(plugin, "insurance_protect_items");
        this.preventMonstersKey = new NamespacedKey(plugin, "insurance_prevent_monsters");
    }

    // ──────────────────────────────────────────────
    // Dynamic Item Registration
    // ──────────────────────────────────────────────

    /**
     * Gets dynamically registered insurance item identifiers (keys from Items section).
     *
     * @return List of custom item IDs (e.g. "scroll", "book")
     */
    public List<String> getRegisteredItemKeys() {
        FileConfiguration config = plugin.getInsuranceConfig();
        if (config.isConfigurationSection("Items")) {
            // When an Items section exists, its top-level keys are the only IDs returned, and the
            // legacy Scroll and Book sections are ignored.
            return new ArrayList<>(Objects.requireNonNull(config.getConfigurationSection("Items")).getKeys(false));
        }
        // Without an Items section, the list is built from the legacy sections and is empty when
        // neither exists.
        List<String> list = new ArrayList<>();
        if (config.isConfigurationSection("Scroll")) list.add("scroll");
        if (config.isConfigurationSection("Book")) list.add("book");
        return list;
    }

    // ──────────────────────────────────────────────
    // Item Creation
    // ──────────────────────────────────────────────

    /**
     * Creates an insurance item stack of the given legacy type and claim count.
     *
     * @param type   The insurance item type (SCROLL or BOOK)
     * @param claims Number of death claims stored in this item (minimum 1)
     * @return The fully configured, PDC-tagged ItemStack
     */
    public ItemStack create(InsuranceItemType type, int claims) {
        // Enum names are lowercased, so SCROLL resolves to "Items.scroll" and is stored as
        // "scroll".
        return create(type.name().toLowerCase(Locale.ROOT), claims);
    }

    /**
     * Creates an insurance item stack based on a config item ID.
     *
     * @param rawItemKey Config item key (e.g. "scroll", "book", or a custom key)
     * @param claims    Number of death claims stored in this item (minimum 1)
     * @return The fully configured, PDC-tagged ItemStack
     */
    public ItemStack create(String rawItemKey, int claims) {
        // A claim count of zero or less is raised to 1, so every created item holds at least one
        // claim.
        claims = Math.max(1, claims);
        // The Items entry is looked up by the key as given, so an entry written with capitals
        // still matches. The lowercased key picks the defaults and is what the item stores.
        String key = rawItemKey.toLowerCase(Locale.ROOT);
        FileConfiguration config = plugin.getInsuranceConfig();
        String section = "Items." + rawItemKey;

        // Keys containing "book" use the Book section if present, and other keys use Scroll. A
        // book-like key with no Book section also lands on Scroll. If neither legacy section
        // exists, the section stays "Items.<key>" and every value below takes its default.
        if (!config.isConfigurationSection(section)) {
            if (key.contains("book") && config.isConfigurationSection("Book")) {
                section = "Book";
            } else if (config.isConfigurationSection("Scroll")) {
                section = "Scroll";
            }
        }

        // Defaults depend only on whether the key contains "book", so a key like "spellbook" gets
        // book defaults (ENCHANTED_BOOK, 100%, items protected).
        String defaultMat = key.contains("book") ? "ENCHANTED_BOOK" : "PAPER";
        String matName = config.getString(section + ".Material", defaultMat);
        Material material;
        // An unknown material name falls back to the default material, with PAPER as the last
        // resort.
        try {
            material = Material.valueOf(matName.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            material = Material.matchMaterial(defaultMat);
            if (material == null) material = Material.PAPER;
        }

        // The percent is read without clamping, so config values outside 0..100 are stored as
        // given.
        int percent = config.getInt(section + ".CoveragePercent", key.contains("book") ? 100 : 50);
        boolean protectMoney = config.getBoolean(section + ".Coverage.ProtectMoney", true);
        boolean protectExp = config.getBoolean(section + ".Coverage.ProtectExp", true);
        boolean protectItems = config.getBoolean(section + ".Coverage.ProtectItems", key.contains("book"));
        boolean preventMonsters = config.getBoolean(section + ".Coverage.PreventMonsters", true);

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // With no meta, the stack gets no PDC tags at all, and isInsuranceItem reports false for
        // it.
        if (meta != null) {
            String defaultName = key.contains("book") 
                ? "<#E67E22><bold>★ <#F39C12><bold>DEATH INSURANCE POLICY <#E67E22><bold>★" 
                : "<#F39C12><bold>★ <#F1C40F><bold>DEATH INSURANCE SCROLL <#F39C12><bold>★";
            
            String displayName = config.getString(section + ".Name", defaultName);
            meta.displayName(MessageUtils.parseGui(displayName));

            // Only the inventory-items line reflects its flag. The money and EXP lines always
            // appear with the percent.
            List<String> defaultLore = new ArrayList<>();
            defaultLore.add("<#555555><strikethrough>--------------------------------");
            defaultLore.add("<#F1C40F>Protection: <#A8E6CF>" + percent + "% Penalty Relief");
            defaultLore.add("<#F1C40F>Claims Included: <#FFD93D>" + claims + "x");
            defaultLore.add("<#7F8C8D>Coverage Details:");
            defaultLore.add(" &#a✔ <gray>Money Penalty (-" + percent + "%)");
            defaultLore.add(" &#a✔ <gray>EXP Loss (-" + percent + "%)");
            defaultLore.add(" " + (protectItems ? "&#a✔ <gray>Inventory Items Protected" : "&#c✖ <gray>Inventory Items Protected"));
            defaultLore.add("");
            defaultLore.add("<#7F8C8D>Right-click to claim insurance policy,");
            defaultLore.add("<#7F8C8D>or hold in inventory for auto-protection!");
            defaultLore.add("<#555555><strikethrough>--------------------------------");

            List<String> configLore = config.getStringList(section + ".Lore");
            List<String> finalLore = new ArrayList<>();
            List<String> sourceLore = configLore.isEmpty() ? defaultLore : configLore;
            
            // Legacy markers are normalized first, then placeholders are filled. %type% becomes
            // the lowercased key.
            for (String line : sourceLore) {
                finalLore.add(normalizeLegacyLore(line)
                    .replace("%claims%", String.valueOf(claims))
                    .replace("%percent%", String.valueOf(percent))
                    .replace("%type%", key));
            }
            meta.lore(MessageUtils.parseGuiList(finalLore));

            boolean glint = config.getBoolean(section + ".EnchantGlint", true);
            // The glint comes from a hidden Unbreaking I. It is skipped for ENCHANTED_* materials
            // because they already render a glint.
            if (glint && !material.name().contains("ENCHANTED")) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // Zero or a negative value leaves custom model data unset.
            int cmd = config.getInt(section + ".CustomModelData", 0);
            if (cmd > 0) {
                meta.setCustomModelData(cmd);
            }

            // Coverage values are snapshotted from config at creation. getCoverageResult prefers
            // them, so later config edits don't change items that already exist. The type and item
            // ID keys get the same value, so readers of either key agree.
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(itemKey, PersistentDataType.STRING, "true");
            pdc.set(claimsKey, PersistentDataType.INTEGER, claims);
            pdc.set(typeKey, PersistentDataType.STRING, key);
            pdc.set(itemIdKey, PersistentDataType.STRING, key);
            pdc.set(percentKey, PersistentDataType.INTEGER, percent);
            // Booleans are stored as byte 1 or 0, and readers treat only 1 as true.
            pdc.set(protectMoneyKey, PersistentDataType.BYTE, (byte) (protectMoney ? 1 : 0));
            pdc.set(protectExpKey, PersistentDataType.BYTE, (byte) (protectExp ? 1 : 0));
            pdc.set(protectItemsKey, PersistentDataType.BYTE, (byte) (protectItems ? 1 : 0));
            pdc.set(preventMonstersKey, PersistentDataType.BYTE, (byte) (preventMonsters ? 1 : 0));

            // Changes to meta reach the stack only once it is set back here.
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Rewrites the "&#a+" and "&#c-" markers, in either letter case, and the "&#a✔" and "&#c✖"
     * markers of the default lore into MiniMessage check and cross tags, and leaves all other text
     * unchanged.
     */
    private static String normalizeLegacyLore(String line) {
        return line
            .replace("&#a+", "<green>✔</green>")
            .replace("&#A+", "<green>✔</green>")
            .replace("&#a✔", "<green>✔</green>")
            .replace("&#c-", "<red>✖</red>")
            .replace("&#C-", "<red>✖</red>")
            .replace("&#c✖", "<red>✖</red>");
    }

    // ──────────────────────────────────────────────
    // Item Detection & Reading
    // ──────────────────────────────────────────────

    public boolean isInsuranceItem(ItemStack item) {
        // Detection looks only for the presence of the string flag key. Its value and the other
        // keys are not checked.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(itemKey, PersistentDataType.STRING);
    }

    /**
     * Reads the number of claims stored on the item.
     *
     * @param item The item to read
     * @return Number of claims, minimum 1, or 0 if the item is not an insurance item
     */
    public int getClaims(ItemStack item) {
        if (!isInsuranceItem(item)) return 0;
        Integer storedClaims = item.getItemMeta()
            .getPersistentDataContainer()
            .get(claimsKey, PersistentDataType.INTEGER);
        // A missing claims key reads as 1, and stored values below 1 are raised to 1.
        return storedClaims != null ? Math.max(1, storedClaims) : 1;
    }

    /**
     * Reads the item identifier stored on the item (or its legacy fallback).
     *
     * @param item The item to read
     * @return Custom identifier string
     */
    public String getItemId(ItemStack item) {
        // Non-insurance items report "scroll". The item ID key is preferred, then the legacy type
        // key lowercased.
        if (!isInsuranceItem(item)) return "scroll";
        String id = item.getItemMeta()
            .getPersistentDataContainer()
            .get(itemIdKey, PersistentDataType.STRING);
        if (id != null) return id;
        String legacyType = item.getItemMeta()
            .getPersistentDataContainer()
            .get(typeKey, PersistentDataType.STRING);
        return legacyType != null ? legacyType.toLowerCase(Locale.ROOT) : "scroll";
    }

    /**
     * Reads the legacy insurance item type stored on the item.
     *
     * @param item The item to read
     * @return Resolved InsuranceItemType
     */
    public InsuranceItemType getType(ItemStack item) {
        // Custom config IDs that are not enum names resolve to SCROLL.
        return InsuranceItemType.fromString(getItemId(item));
    }

    /**
     * Builds a coverage result from the data stored on the item,
     * falling back to config values for anything missing.
     *
     * @param item             The insurance item
     * @param remainingClaims  Total claims in possession
     * @return The coverage result
     */
    public InsuranceCoverageResult getCoverageResult(ItemStack item, int remainingClaims) {
        if (!isInsuranceItem(item)) {
            return InsuranceCoverageResult.none();
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        Integer percent = pdc.get(percentKey, PersistentDataType.INTEGER);
        Byte pMoney = pdc.get(protectMoneyKey, PersistentDataType.BYTE);
        Byte pExp = pdc.get(protectExpKey, PersistentDataType.BYTE);
        Byte pItems = pdc.get(protectItemsKey, PersistentDataType.BYTE);
        Byte pMonsters = pdc.get(preventMonstersKey, PersistentDataType.BYTE);

        String id = getItemId(item);
        FileConfiguration config = plugin.getInsuranceConfig();
        String section = "Items." + id;
        // This fallback picks Book or Scroll by name without checking that the section exists.
        // Unlike create, the defaults below don't vary by key: percent defaults to 100, not 50,
        // and ProtectItems to true.
        if (!config.isConfigurationSection(section)) {
            section = id.contains("book") ? "Book" : "Scroll";
        }

        // For each field the value stored on the item wins. Config only fills keys the item lacks,
        // such as on items tagged before that key existed.
        int finalPercent = percent != null ? percent : config.getInt(section + ".CoveragePercent", 100);
        boolean finalMoney = pMoney != null ? pMoney == 1 : config.getBoolean(section + ".Coverage.ProtectMoney", true);
        boolean finalExp = pExp != null ? pExp == 1 : config.getBoolean(section + ".Coverage.ProtectExp", true);
        boolean finalItems = pItems != null ? pItems == 1 : config.getBoolean(section + ".Coverage.ProtectItems", true);
        boolean finalMonsters = pMonsters != null ? pMonsters == 1 : config.getBoolean(section + ".Coverage.PreventMonsters", true);

        return new InsuranceCoverageResult(
                true,
                finalPercent,
                finalMoney,
                finalExp,
                finalItems,
                finalMonsters,
                true,
                remainingClaims
        );
    }
}

/*
 * Models a death-insurance policy and moves it between three forms: a config entry, a physical
 * insurance item tagged with insurance_* persistent data keys, and a GUI item tagged with policy_*
 * keys. fromConfig and fromItemStack build new policies with a fresh random id. fromGuiItem reads
 * back the id that toGuiItem wrote, so a policy survives a trip through an inventory as the same
 * instance. The ten-argument constructor, which every factory and copy use, lower-cases the key,
 * upper-cases the material and clamps the percent to 0..100; the setters store values unchanged.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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
 * ============================================================================
 *
 *  <bold><aqua>Death Insurance: </aqua></bold>Policy model class and generator.
 *  <gray>Builds policies from config, insurance items and GUI items, and renders them as GUI items.</gray>
 *
 * ============================================================================
 */
public class InsurancePolicy {
    /**
     * Random UUID string per instance; toGuiItem writes it under policy_instance_id and
     * fromGuiItem restores it, which is how a GUI item is matched back to its policy.
     */
    private String id;
    /**
     * Stored lower-case by the constructor; toGuiItem shows it upper-case as the type label.
     */
    private String itemKey;
    private String name;
    private String material;
    /**
     * Within 0..100 only when set through the constructor; setPercent stores any value as given.
     */
    private int percent;
    private boolean protectMoney;
    private boolean protectExp;
    private boolean protectItems;
    private boolean preventMonsters;
    private boolean enchantGlint;
    private int customModelData;
    /**
     * Epoch milliseconds at creation. No item form stores it, so a policy rebuilt by fromGuiItem
     * or fromItemStack gets the current time.
     */
    private long addedTime;

    /**
     * Leaves every field except id and addedTime at its Java default: null strings, 0 and false.
     */
    public InsurancePolicy() {
        this.id = UUID.randomUUID().toString();
        this.addedTime = System.currentTimeMillis();
    }

    public InsurancePolicy(String itemKey, String name, String material, int percent,
                           boolean protectMoney, boolean protectExp, boolean protectItems,
                           boolean preventMonsters, boolean enchantGlint, int customModelData) {
        this.id = UUID.randomUUID().toString();
        // A null key becomes "standard"; otherwise case is folded, e.g. "Gold" becomes "gold".
        this.itemKey = itemKey != null ? itemKey.toLowerCase(Locale.ROOT) : "standard";
        this.name = name;
        // Upper-cased so Material.valueOf in toGuiItem can match enum names, e.g. "paper" becomes
        // "PAPER"; a null material becomes ENCHANTED_BOOK.
        this.material = material != null ? material.toUpperCase(Locale.ROOT) : "ENCHANTED_BOOK";
        // Clamps into 0..100: 150 becomes 100 and -5 becomes 0.
        this.percent = Math.max(0, Math.min(100, percent));
        this.protectMoney = protectMoney;
        this.protectExp = protectExp;
        this.protectItems = protectItems;
        this.preventMonsters = preventMonsters;
        this.enchantGlint = enchantGlint;
        this.customModelData = customModelData;
        this.addedTime = System.currentTimeMillis();
    }

    /** Generates a new policy blueprint from configuration settings. */
    public static InsurancePolicy fromConfig(DeathPenaltyPlugin plugin, String key) {
        FileConfiguration config = plugin.getInsuranceConfig();
        String section = "Items." + key;

        // Any key without an Items section, including an unknown one, yields the account-coverage
        // policy with key "account", a fixed name, ENCHANTED_BOOK, glint on and no custom model
        // data, whatever key was asked for.
        if (!config.isConfigurationSection(section)) {
            // Fall back to the account coverage settings
            int pct = config.getInt("AccountCoverage.CoveragePercent", 100);
            boolean pm = config.getBoolean("AccountCoverage.Coverage.ProtectMoney", true);
            boolean pe = config.getBoolean("AccountCoverage.Coverage.ProtectExp", true);
            boolean pi = config.getBoolean("AccountCoverage.Coverage.ProtectItems", true);
            boolean pmon = config.getBoolean("AccountCoverage.Coverage.PreventMonsters", true);
            return new InsurancePolicy("account", "<#F39C12><bold>★ <#F1C40F><bold>DEATH INSURANCE POLICY <#F39C12><bold>★",
                    "ENCHANTED_BOOK", pct, pm, pe, pi, pmon, true, 0);
        }

        String name = config.getString(section + ".Name", "<#E67E22><bold>★ DEATH INSURANCE");
        String mat = config.getString(section + ".Material", "PAPER");
        int percent = config.getInt(section + ".CoveragePercent", 100);
        boolean protectMoney = config.getBoolean(section + ".Coverage.ProtectMoney", true);
        boolean protectExp = config.getBoolean(section + ".Coverage.ProtectExp", true);
        // Unlike the other three coverage flags, item protection defaults to off when the config
        // omits it.
        boolean protectItems = config.getBoolean(section + ".Coverage.ProtectItems", false);
        boolean preventMonsters = config.getBoolean(section + ".Coverage.PreventMonsters", true);
        boolean glint = config.getBoolean(section + ".EnchantGlint", true);
        int cmd = config.getInt(section + ".CustomModelData", 0);

        // The constructor folds the key to lower case, so "Items.Gold" is read but the policy's
        // key becomes "gold".
        return new InsurancePolicy(key, name, mat, percent, protectMoney, protectExp, protectItems, preventMonsters, glint, cmd);
    }

    /** Attempts to recover a policy blueprint from an existing inventory insurance ItemStack. */
    public static InsurancePolicy fromItemStack(DeathPenaltyPlugin plugin, ItemStack item) {
        // A null result means the stack is not an insurance item; callers must check for it.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        NamespacedKey itemKeyNs = new NamespacedKey(plugin, "insurance_item");
        // Only the presence of this string marks an insurance item; every other key below is
        // optional and falls back to config.
        if (!pdc.has(itemKeyNs, PersistentDataType.STRING)) {
            return null; // Not an insurance item
        }

        NamespacedKey typeKey = new NamespacedKey(plugin, "insurance_type");
        NamespacedKey percentKey = new NamespacedKey(plugin, "insurance_percent");
        NamespacedKey protectMoneyKey = new NamespacedKey(plugin, "insurance_protect_money");
        NamespacedKey protectExpKey = new NamespacedKey(plugin, "insurance_protect_exp");
        NamespacedKey protectItemsKey = new NamespacedKey(plugin, "insurance_protect_items");
        NamespacedKey preventMonstersKey = new NamespacedKey(plugin, "insurance_prevent_monsters");

        // An item with no stored type is treated as "scroll".
        String key = pdc.getOrDefault(typeKey, PersistentDataType.STRING, "scroll");
        FileConfiguration config = plugin.getInsuranceConfig();
        String section = "Items." + key;

        if (!config.isConfigurationSection(section)) {
            // When the type has no Items section, falls back to the top-level Book or Scroll
            // section, chosen by whether the key contains "book"; e.g. "rare_book" with no
            // Items.rare_book reads from "Book".
            section = key.contains("book") ? "Book" : "Scroll";
        }

        Integer pctVal = pdc.get(percentKey, PersistentDataType.INTEGER);
        // A percent stored on the item wins over config. Without either, book keys default to 100
        // and all others to 50.
        int pct = (pctVal != null) ? pctVal : config.getInt(section + ".CoveragePercent", key.contains("book") ? 100 : 50);

        Byte pmVal = pdc.get(protectMoneyKey, PersistentDataType.BYTE);
        // Flags are stored as bytes, and only 1 reads as true; any other stored byte counts as
        // false.
        boolean pm = (pmVal != null) ? (pmVal == 1) : config.getBoolean(section + ".Coverage.ProtectMoney", true);

        Byte peVal = pdc.get(protectExpKey, PersistentDataType.BYTE);
        boolean pe = (peVal != null) ? (peVal == 1) : config.getBoolean(section + ".Coverage.ProtectExp", true);

        Byte piVal = pdc.get(protectItemsKey, PersistentDataType.BYTE);
        // Item protection defaults on for book keys and off for the rest.
        boolean pi = (piVal != null) ? (piVal == 1) : config.getBoolean(section + ".Coverage.ProtectItems", key.contains("book"));

        Byte pmonVal = pdc.get(preventMonstersKey, PersistentDataType.BYTE);
        boolean pmon = (pmonVal != null) ? (pmonVal == 1) : config.getBoolean(section + ".Coverage.PreventMonsters", true);

        // The display name is serialized back to a markup string; without one, the config name is
        // used, then the material name.
        String name = meta.hasDisplayName() ? MessageUtils.serialize(meta.displayName()) : config.getString(section + ".Name", item.getType().name());
        String matName = item.getType().name();
        int cmd = meta.hasCustomModelData() ? meta.getCustomModelData() : 0;

        // The glint flag is always true here, whatever the item looked like, and the policy gets a
        // new random id.
        return new InsurancePolicy(key, name, matName, pct, pm, pe, pi, pmon, true, cmd);
    }

    /** Extracts policy blueprint from a GUI policy ItemStack. */
    public static InsurancePolicy fromGuiItem(DeathPenaltyPlugin plugin, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        NamespacedKey idKey = new NamespacedKey(plugin, "policy_instance_id");
        // Only items written by toGuiItem carry this key, so ordinary items and physical insurance
        // items return null.
        if (!pdc.has(idKey, PersistentDataType.STRING)) return null;

        String id = pdc.get(idKey, PersistentDataType.STRING);
        String key = pdc.getOrDefault(new NamespacedKey(plugin, "policy_key"), PersistentDataType.STRING, "scroll");
        String name = pdc.getOrDefault(new NamespacedKey(plugin, "policy_name"), PersistentDataType.STRING, item.getType().name());
        String mat = pdc.getOrDefault(new NamespacedKey(plugin, "policy_mat"), PersistentDataType.STRING, item.getType().name());
        // These fallbacks mirror the policy defaults: 100 percent, money, exp and monster
        // protection on, item protection off, glint on. The stored percent passes through the
        // constructor clamp again.
        int pct = pdc.getOrDefault(new NamespacedKey(plugin, "policy_pct"), PersistentDataType.INTEGER, 100);
        boolean pm = pdc.getOrDefault(new NamespacedKey(plugin, "policy_pm"), PersistentDataType.BYTE, (byte) 1) == 1;
        boolean pe = pdc.getOrDefault(new NamespacedKey(plugin, "policy_pe"), PersistentDataType.BYTE, (byte) 1) == 1;
        boolean pi = pdc.getOrDefault(new NamespacedKey(plugin, "policy_pi"), PersistentDataType.BYTE, (byte) 0) == 1;
        boolean pmon = pdc.getOrDefault(new NamespacedKey(plugin, "policy_pmon"), PersistentDataType.BYTE, (byte) 1) == 1;
        boolean glint = pdc.getOrDefault(new NamespacedKey(plugin, "policy_glint"), PersistentDataType.BYTE, (byte) 1) == 1;
        int cmd = pdc.getOrDefault(new NamespacedKey(plugin, "policy_cmd"), PersistentDataType.INTEGER, 0);

        // The constructor gives a random id and the current time; the id is then replaced, while
        // addedTime is not restored.
        InsurancePolicy policy = new InsurancePolicy(key, name, mat, pct, pm, pe, pi, pmon, glint, cmd);
        if (id != null) {
            policy.setId(id); // Keep the original instance id
        }
        return policy;
    }

    /** Clones this policy with a new unique identifier. */
    public InsurancePolicy copy() {
        // Going through the constructor renormalizes fields that setters may have changed: key
        // lower-cased, material upper-cased, percent clamped, null key and material replaced.
        InsurancePolicy p = new InsurancePolicy(this.itemKey, this.name, this.material, this.percent,
                this.protectMoney, this.protectExp, this.protectItems, this.preventMonsters,
                this.enchantGlint, this.customModelData);
        // The constructor already set a new id and time; these lines assign them again.
        p.setId(UUID.randomUUID().toString());
        p.setAddedTime(System.currentTimeMillis());
        return p;
    }

    /** Renders inventory representation item. */
    public ItemStack toGuiItem(DeathPenaltyPlugin plugin, int queueOrder) {
        // queueOrder 1 renders the active policy; any other value renders a reserve entry numbered
        // queueOrder - 1.
        Material mat;
        try {
            // valueOf needs an exact enum name. On failure matchMaterial tries a looser lookup,
            // and an unknown name falls back to ENCHANTED_BOOK.
            mat = Material.valueOf(material);
        } catch (Exception e) {
            mat = Material.matchMaterial(material);
            if (mat == null) mat = Material.ENCHANTED_BOOK;
        }

        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();
        // With no meta, e.g. for air, the stack is returned without lore or tags, and fromGuiItem
        // will then return null for it.
        if (meta != null) {
            // A null or empty name shows a default title, but policy_name below still stores "",
            // so a round trip keeps the name empty.
            String title = (name != null && !name.isEmpty()) ? name : "<#F1C40F><bold>DEATH INSURANCE";
            meta.displayName(MessageUtils.parseGui(title));

            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>------------------------</dark_gray>");
            // For example, queueOrder 3 produces the header "[RESERVE #2]".
            if (queueOrder == 1) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ActiveHeader", "<green>[READY TO USE] ACTIVE ON NEXT DEATH</green>"));
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ActiveSub", "<gray>This policy will trigger first when you die.</gray>"));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ReserveHeader", "<gold>[RESERVE #%order%] QUEUED POLICY</gold>")
                        .replace("%order%", String.valueOf(queueOrder - 1)));
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ReserveSub", "<gray>Will trigger after earlier policies are consumed.</gray>"));
            }
            lore.add("<dark_gray>------------------------</dark_gray>");
            
            // The doubled percent sign leaves one literal % after replacement: percent 75 shows
            // "75% Penalty Relief".
            lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.CoverageLevel", "<aqua>Coverage Level : </aqua><yellow>%percent%% Penalty Relief</yellow>")
                    .replace("%percent%", String.valueOf(this.percent)));
            
            // A key of "gold" is shown as "GOLD".
            lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.TypeLabel", "<aqua>Type           : </aqua><white>%type%</white>")
                    .replace("%type%", this.itemKey.toUpperCase(Locale.ROOT)));
            
            lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.CoverageHeader", "<dark_gray>Coverage Details:</dark_gray>"));
            
            // Only the money and exp lines show the percent; item and monster protection are shown
            // as on or off.
            if (this.protectMoney) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.MoneyProtected", " <green>+ Money Fine: -%percent%%</green>")
                        .replace("%percent%", String.valueOf(this.percent)));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.MoneyUnprotected", " <red>- Money Fine: Unprotected</red>"));
            }
            if (this.protectExp) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ExpProtected", " <green>+ EXP Loss: -%percent%%</green>")
                        .replace("%percent%", String.valueOf(this.percent)));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ExpUnprotected", " <red>- EXP Loss: Unprotected</red>"));
            }
            if (this.protectItems) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ItemsProtected", " <green>+ Inventory Items: Protected (0 Drops)</green>"));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ItemsUnprotected", " <red>- Inventory Items: Dropped</red>"));
            }
            if (this.preventMonsters) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.MonstersProtected", " <green>+ Revenge Mobs: Cancelled</green>"));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.MonstersUnprotected", " <red>- Revenge Mobs: Spawns</red>"));
            }
            lore.add("<dark_gray>------------------------</dark_gray>");
            if (queueOrder == 1) {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ActiveFooter", "<green>* Active in center slot (Ready to use)</green>"));
            } else {
                lore.add(LanguageUtils.getMessage("Insurance.PolicyItem.ReserveFooter", "<yellow>* Drag & drop to center slot to activate!</yellow>"));
            }

            meta.lore(MessageUtils.parseGuiList(lore));

            // Glint comes from a hidden Unbreaking enchantment. Materials whose name contains
            // ENCHANTED, such as ENCHANTED_BOOK, are skipped.
            if (this.enchantGlint && !mat.name().contains("ENCHANTED")) {
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // Zero or a negative value means no custom model data is set.
            if (this.customModelData > 0) {
                meta.setCustomModelData(this.customModelData);
            }

            // Every field except addedTime is stored so fromGuiItem can rebuild the policy; null
            // strings are written as the fallback values shown.
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(new NamespacedKey(plugin, "policy_instance_id"), PersistentDataType.STRING, id);
            pdc.set(new NamespacedKey(plugin, "policy_key"), PersistentDataType.STRING, this.itemKey != null ? this.itemKey : "scroll");
            pdc.set(new NamespacedKey(plugin, "policy_name"), PersistentDataType.STRING, this.name != null ? this.name : "");
            pdc.set(new NamespacedKey(plugin, "policy_mat"), PersistentDataType.STRING, this.material != null ? this.material : "ENCHANTED_BOOK");
            pdc.set(new NamespacedKey(plugin, "policy_pct"), PersistentDataType.INTEGER, this.percent);
            // Booleans are stored as 1 or 0 bytes to match fromGuiItem's test for equality with 1.
            pdc.set(new NamespacedKey(plugin, "policy_pm"), PersistentDataType.BYTE, (byte)(this.protectMoney ? 1 : 0));
            pdc.set(new NamespacedKey(plugin, "policy_pe"), PersistentDataType.BYTE, (byte)(this.protectExp ? 1 : 0));
            pdc.set(new NamespacedKey(plugin, "policy_pi"), PersistentDataType.BYTE, (byte)(this.protectItems ? 1 : 0));
            pdc.set(new NamespacedKey(plugin, "policy_pmon"), PersistentDataType.BYTE, (byte)(this.preventMonsters ? 1 : 0));
            pdc.set(new NamespacedKey(plugin, "policy_glint"), PersistentDataType.BYTE, (byte)(this.enchantGlint ? 1 : 0));
            pdc.set(new NamespacedKey(plugin, "policy_cmd"), PersistentDataType.INTEGER, this.customModelData);

            // getItemMeta hands out a copy in Bukkit, so nothing above reaches the stack until the
            // meta is set back.
            item.setItemMeta(meta);
        }
        return item;
    }

    // Getters & setters
    public String getId() { return id; }
    /**
     * Setters store values as given; none of the constructor's normalization applies.
     */
    public void setId(String id) { this.id = id; }
    public String getItemKey() { return itemKey; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material; }
    public int getPercent() { return percent; }
    public void setPercent(int percent) { this.percent = percent; }
    public boolean isProtectMoney() { return protectMoney; }
    public void setProtectMoney(boolean protectMoney) { this.protectMoney = protectMoney; }
    public boolean isProtectExp() { return protectExp; }
    public void setProtectExp(boolean protectExp) { this.protectExp = protectExp; }
    public boolean isProtectItems() { return protectItems; }
    public void setProtectItems(boolean protectItems) { this.protectItems = protectItems; }
    public boolean isPreventMonsters() { return preventMonsters; }
    public void setPreventMonsters(boolean preventMonsters) { this.preventMonsters = preventMonsters; }
    public boolean isEnchantGlint() { return enchantGlint; }
    public void setEnchantGlint(boolean enchantGlint) { this.enchantGlint = enchantGlint; }
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(int customModelData) { this.customModelData = customModelData; }
    public long getAddedTime() { return addedTime; }
    public void setAddedTime(long addedTime) { this.addedTime = addedTime; }
}

// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The item meta of every item. Named and laid out as triumph-gui expects of the server's meta class
 * ({@code <server package>.inventory.CraftMetaItem} with the fields {@code displayName} and {@code lore}):
 * the name and each lore line are kept as JSON text components, as CraftBukkit did.
 */
public class CraftMetaItem implements ItemMeta {

    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    String displayName;
    List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private StandInPersistentDataContainer persistentData = new StandInPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : JSON.deserialize(displayName);
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? null : JSON.serialize(displayName);
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName());
    }

    @Override
    public void setDisplayName(String name) {
        displayName(name == null || name.isEmpty() ? null : LEGACY.deserialize(name));
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        if (lore == null) {
            return null;
        }
        List<Component> lines = new ArrayList<>(lore.size());
        for (String line : lore) {
            lines.add(JSON.deserialize(line));
        }
        return lines;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        this.lore = new ArrayList<>(lore.size());
        for (Component line : lore) {
            this.lore.add(JSON.serialize(line == null ? Component.empty() : line));
        }
    }

    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>(lore.size());
        for (Component line : lore()) {
            lines.add(LEGACY.serialize(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lore) {
        if (lore == null) {
            lore(null);
            return;
        }
        List<Component> lines = new ArrayList<>(lore.size());
        for (String line : lore) {
            lines.add(line == null ? Component.empty() : LEGACY.deserialize(line));
        }
        lore(lines);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ench == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        // The lower bound here is 1, where Bukkit's item meta checks the enchantment's start
        // level; the two differ only for an enchantment whose start level is not 1.
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchantments.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchantments.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem copy = (CraftMetaItem) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchantments = new LinkedHashMap<>(enchantments);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CraftMetaItem other) || obj.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData)
                && enchantments.equals(other.enchantments) && flags.equals(other.flags)
                && unbreakable == other.unbreakable && persistentData.equals(other.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchantments, flags, unbreakable, persistentData);
    }
}

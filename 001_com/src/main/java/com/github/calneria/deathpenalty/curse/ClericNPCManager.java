/*
 * Keeps cleric NPCs described in the curse configuration under ClericNPC.Clerics in step with live
 * entities in the world. Each entry is parsed into an immutable ClericDefinition and cached by
 * lowercase id; each setter writes the config, saves it and re-reads just that id, while live
 * entities sit in a separate id-to-entity map. Entities carry the cleric id as a string in their
 * persistent data container, and reconciliation (at startup, on chunk load, after create or
 * relocate) finds the tagged entity in the cleric's chunk and re-applies its settings, or spawns a
 * new one. The constructor runs legacy import, default backfill, cache load, listener registration
 * and a delayed spawn pass, in that order.
 */
package com.github.calneria.deathpenalty.curse;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registered as a listener in its own constructor and unregistered by shutdown, so one instance
 * should exist per plugin enable.
 */
public class ClericNPCManager implements Listener {

    private final DeathPenaltyPlugin plugin;

    /**
     * Name of the persistent-data key: a STRING value holds the cleric id, while a BYTE value
     * under the same key marks an entity from the single-location format that predates ids.
     */
    public static final String PDC_KEY = "dp_cleric_npc";
    public static final String DEFAULT_CLERIC_ID = "default";

    private static final String CLERICS_PATH = "ClericNPC.Clerics";
    private static final String LEGACY_LOCATION_PATH = "ClericNPC.Location";
    private static final String LEGACY_IMPORTED_PATH = "ClericNPC.LegacyLocationImported";
    /**
     * Stored wildcard that stands for every registered insurance item; input code also accepts
     * "all" and turns it into this form.
     */
    private static final String ALL_INSURANCE_ITEMS = "*";

    private final NamespacedKey npcKey;
    /**
     * Cleric id to the entity currently standing for it; written and cleared from region, entity
     * and global scheduler tasks, so it must stay a concurrent map.
     */
    private final Map<String, Entity> activeClerics = new ConcurrentHashMap<>();
    /**
     * Parsed snapshot of the config, rebuilt in full by reloadDefinitions and patched per id by
     * refreshDefinition after each write.
     */
    private final Map<String, ClericDefinition> cachedDefinitions = new ConcurrentHashMap<>();

    /**
     * Backfill must see the "default" entry the legacy import may create, and the cache must be
     * filled after both so it holds the defaulted values. The first spawn pass waits 40 ticks
     * instead of running inside the constructor.
     */
    public ClericNPCManager(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        this.npcKey = new NamespacedKey(plugin, PDC_KEY);
        importLegacyCleric();
        backfillDefinitionDefaults();
        reloadDefinitions();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getPluginScheduler().runGlobalLater(40L, this::checkAndSpawnCleric);
    }

    /**
     * Ids are looked up lowercased, so a config key written with capitals is first moved to its
     * lowercase form (unless that key already exists). Entries without Location.World are skipped.
     */
    public synchronized void reloadDefinitions() {
        // Cleared first so ids removed from the file since the last load drop out of the cache.
        cachedDefinitions.clear();
        ConfigurationSection root = getCfg().getConfigurationSection(CLERICS_PATH);
        if (root != null) {
            boolean moved = false;
            for (String rawId : root.getKeys(false)) {
                String id = normalizeId(rawId);
                // Moves an entry only when the lowercase key is free, e.g. "Main" becomes "main"
                // if no "main" exists; if "main" already exists, the "Main" entry stays in the
                // file and is never read under its own name.
                if (!id.equals(rawId) && !root.contains(id) && root.isConfigurationSection(rawId)) {
                    // getValues(true) flattens nested sections into dotted paths such as
                    // "Location.X"; section values are skipped so only leaf values are copied,
                    // rebuilding the tree under the new id.
                    for (Map.Entry<String, Object> entry : root.getConfigurationSection(rawId).getValues(true).entrySet()) {
                        if (!(entry.getValue() instanceof ConfigurationSection)) getCfg().set(path(id, entry.getKey()), entry.getValue());
                    }
                    getCfg().set(CLERICS_PATH + "." + rawId, null);
                    moved = true;
                }
                // Reads under the lowercase id, so a moved entry is picked up straight away from
                // its new path.
                ClericDefinition definition = readDefinition(id);
                if (definition != null) cachedDefinitions.put(id, definition);
            }
            // One save for all moves instead of one per key.
            if (moved) plugin.saveCurseConfig();
        }
    }

    /**
     * Removes the cache entry when the config no longer yields a valid definition, so the cache
     * follows deletions and broken locations as well as edits.
     */
    private synchronized void refreshDefinition(String id) {
        if (id == null) return;
        ClericDefinition definition = readDefinition(id);
        if (definition != null) cachedDefinitions.put(id, definition); else cachedDefinitions.remove(id);
    }

    private FileConfiguration getCfg() { return plugin.getCurseConfig(); }

    /* --- Configuration --- */

    public boolean isEnabled() { return getCfg().getBoolean("ClericNPC.Enable", true); }

    /**
     * Disabling removes the live entities of every cached cleric but leaves definitions and their
     * Spawned flags alone, so enabling again brings back the same set through checkAndSpawnCleric.
     */
    public void setEnabled(boolean enabled) {
        getCfg().set("ClericNPC.Enable", enabled);
        plugin.saveCurseConfig();
        if (!enabled) {
            for (String id : getClericIds()) removeEntity(id, getClericLocation(id));
        } else {
            checkAndSpawnCleric();
        }
    }

    public String getNPCName() {
        return getCfg().getString("ClericNPC.Name", "<yellow>[NPC] <gold>Cleric Priest</gold></yellow>");
    }

    /**
     * Zero or a negative value means configureEntity puts no model helmet on the entity.
     */
    public int getCustomModelData() {
        return getCfg().getInt("ClericNPC.CustomModelData", 0);
    }

    /* --- Definitions and runtime state --- */

    public synchronized Map<String, ClericDefinition> getClerics() {
        // Returns a copy, so callers can iterate while setters change the cache; its order is
        // whatever order the concurrent map yields.
        return Collections.unmodifiableMap(new LinkedHashMap<>(cachedDefinitions));
    }

    public synchronized Optional<ClericDefinition> getCleric(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(cachedDefinitions.get(normalizeId(id)));
    }

    /**
     * Tries the text as an id first, read from the config, not the cache, then as a display name
     * compared without case against cached clerics. A name shared by two clerics is ambiguous and
     * gives null, e.g. two clerics both named "Priest".
     */
    public synchronized String resolveClericReference(String reference) {
        if (reference == null || reference.isBlank()) return null;
        String normalized = normalizeId(reference);
        if (readDefinition(normalized) != null) return normalized;

        String match = null;
        for (ClericDefinition definition : getClerics().values()) {
            if (!definition.name().equalsIgnoreCase(reference.trim())) continue;
            if (match != null) return null;
            match = definition.id();
        }
        return match;
    }

    public List<String> getClericIds() { return new ArrayList<>(getClerics().keySet()); }

    public Entity getClericEntity(String id) { return activeClerics.get(normalizeId(id)); }

    /**
     * Only the STRING form counts here; an entity with the legacy BYTE tag gives null.
     */
    public String getClericId(Entity entity) {
        if (entity == null) return null;
        if (!entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)) return null;
        return entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
    }

    /**
     * Fallback chain for an entity a player interacts with: a valid stored id; the stored text
     * treated as a reference, such as an old name, and re-tagged with the resolved id; a cleric
     * whose saved spot is within 6 blocks; the only cleric there is; or, with no clerics at all, a
     * new definition built from the entity. Otherwise the raw stored id, possibly null or unknown,
     * is returned.
     */
    public String resolveClericIdForInteraction(Entity entity) {
        if (entity == null) return null;
        String id = getClericId(entity);
        if (id != null && getCleric(id).isPresent()) return id;
        if (id != null) {
            String resolved = resolveClericReference(id);
            if (resolved != null && getCleric(resolved).isPresent()) {
                entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, resolved);
                activeClerics.put(resolved, entity);
                return resolved;
            }
        }
        Location loc = entity.getLocation();
        for (ClericDefinition def : getClerics().values()) {
            Location defLoc = def.toLocation();
            // 36 is 6 blocks squared: an entity 5 blocks away (25) binds to that cleric, one 7
            // blocks away (49) does not. The first match in cache order wins when spots overlap.
            if (defLoc != null && defLoc.getWorld() != null && defLoc.getWorld().equals(loc.getWorld())
                    && defLoc.distanceSquared(loc) <= 36) {
                entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, def.id());
                configureEntity(entity, def);
                activeClerics.put(def.id(), entity);
                return def.id();
            }
        }
        // No nearby match: with exactly one cleric defined, the entity is bound to it
        if (getClerics().size() == 1) {
            ClericDefinition sole = getClerics().values().iterator().next();
            entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, sole.id());
            configureEntity(entity, sole);
            activeClerics.put(sole.id(), entity);
            return sole.id();
        }
        // Creating new Cleric
        if (getClerics().isEmpty()) {
            // Keeps the entity's own stored id when it has one, so an entity tagged "Shrine"
            // recreates a cleric "shrine" instead of "default".
            String newId = (id != null && !id.isBlank()) ? normalizeId(id) : DEFAULT_CLERIC_ID;
            String name = entity.getCustomName() != null ? entity.getCustomName() : getNPCName();
            // Saves the entity's current position as the cleric spot, and the global enable flag
            // is switched on so reconciliation is not blocked.
            writeDefinition(newId, name, entity.getLocation(), true);
            getCfg().set("ClericNPC.Enable", true);
            plugin.saveCurseConfig();
            refreshDefinition(newId);
            entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, newId);
            activeClerics.put(newId, entity);
            return newId;
        }
        // No definition could be bound, so callers may get null or an id with no definition.
        return id;
    }

    /**
     * Single-cleric accessor: uses "default" if it exists, else the first cached id.
     */
    public Location getClericLocation() {
        String id = getLegacyTargetId();
        return id == null ? null : getClericLocation(id);
    }

    /**
     * Reads the config directly instead of the cache; null when the id is unknown or its world is
     * not loaded.
     */
    public synchronized Location getClericLocation(String id) {
        ClericDefinition definition = readDefinition(normalizeId(id));
        return definition == null ? null : definition.toLocation();
    }

    public boolean hasSavedLocation() { return getClericLocation() != null; }

    /**
     * Accepts either tag type, so legacy BYTE-tagged entities are still treated as clerics here
     * even though getClericId gives null for them.
     */
    public boolean isClericNPC(Entity entity) {
        if (entity == null) return false;
        return entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)
                || entity.getPersistentDataContainer().has(npcKey, PersistentDataType.BYTE);
    }

    public String createCleric(Location location) { return createCleric(location, getNPCName()); }

    /**
     * Ids are random UUID strings, already lowercase so normalizeId leaves them unchanged; the
     * loop redraws on a clash with an existing key. Returns null without writing when the location
     * has no world.
     */
    public synchronized String createCleric(Location location, String name) {
        if (!isUsable(location)) return null;
        String id;
        // Blank or null names fall back to the configured NPC name before being written.
        do { id = UUID.randomUUID().toString(); } while (getCfg().contains(CLERICS_PATH + "." + id));
        writeDefinition(id, sanitizeName(name), location, true);
        getCfg().set("ClericNPC.Enable", true);
        plugin.saveCurseConfig();
        // Spawns the entity right away if the chunk is loaded; otherwise the chunk-load handler
        // creates it later.
        reconcile(id);
        return id;
    }

    /**
     * Changes only the name; the id, and so the entity tag, stays the same.
     */
    public synchronized boolean renameCleric(String id, String name) {
        id = normalizeId(id);
        ClericDefinition definition = readDefinition(id);
        if (definition == null) return false;
        // Effectively final copy of the id, needed because the lambdas below capture it.
        String stableId = id;
        String cleanName = sanitizeName(name);
        getCfg().set(path(stableId, "Name"), cleanName);
        plugin.saveCurseConfig();
        refreshDefinition(stableId);
        Entity entity = activeClerics.get(stableId);
        if (entity != null) {
            // The name is set on the entity's own scheduler thread; the second task passed to
            // runEntity drops the map entry only if it still maps to this same entity.
            plugin.getPluginScheduler().runEntity(entity, () -> {
                if (entity.isValid()) {
                    entity.setCustomName(MessageUtils.colorAll(cleanName));
                    entity.setCustomNameVisible(true);
                }
            }, () -> activeClerics.remove(stableId, entity));
        }
        return true;
    }

    /**
     * Accepts 0 to 100 inclusive and rejects NaN and infinities; readDefinition clamps to the same
     * range when values are edited by hand.
     */
    public synchronized boolean setPriceMultiplier(String id, double value) {
        id = normalizeId(id);
        if (readDefinition(id) == null || !Double.isFinite(value) || value < 0.0D || value > 100.0D) return false;
        getCfg().set(path(id, "PriceMultiplier"), value);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    public synchronized boolean setDiscountPercent(String id, double value) {
        id = normalizeId(id);
        if (readDefinition(id) == null || !Double.isFinite(value) || value < 0.0D || value > 100.0D) return false;
        getCfg().set(path(id, "DiscountPercent"), value);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * Each level must lie in 1..max of the curse manager; stored sorted, e.g. {3, 1} is written as
     * [1, 3]. An empty set is allowed and is read back as an empty set.
     */
    public synchronized boolean setAllowedCurseLevels(String id, Set<Integer> levels) {
        id = normalizeId(id);
        if (readDefinition(id) == null || levels == null || levels.stream().anyMatch(level ->
                level == null || level < 1 || level > plugin.getCurseManager().getMaxCurseLevel())) return false;
        getCfg().set(path(id, "AllowedCurseLevels"), levels.stream().sorted().toList());
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    public synchronized boolean setShopEnabled(String id, boolean enabled) {
        id = normalizeId(id);
        if (readDefinition(id) == null) return false;
        getCfg().set(path(id, "ShopEnabled"), enabled);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * All or nothing: one null or unregistered key rejects the whole call before anything is
     * written. "all" becomes "*", and any wildcard collapses the list to just "*", e.g. {"scroll",
     * "ALL"} is stored as ["*"]. An empty set stores an empty list.
     */
    public synchronized boolean setInsuranceItemKeys(String id, Set<String> itemKeys) {
        id = normalizeId(id);
        if (readDefinition(id) == null || itemKeys == null) return false;
        Set<String> registered = registeredInsuranceKeys();
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String itemKey : itemKeys) {
            if (itemKey == null) return false;
            String key = itemKey.toLowerCase(java.util.Locale.ROOT);
            if (key.equals("all")) key = ALL_INSURANCE_ITEMS;
            if (!key.equals(ALL_INSURANCE_ITEMS) && !registered.contains(key)) return false;
            normalized.add(key);
        }
        if (normalized.contains(ALL_INSURANCE_ITEMS)) normalized = new LinkedHashSet<>(List.of(ALL_INSURANCE_ITEMS));
        getCfg().set(path(id, "InsuranceItems"), new ArrayList<>(normalized));
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * A wildcard or missing list is first expanded to every registered key so one item can be
     * turned off, e.g. registered {scroll, book, totem}, list ["*"], disabling book stores
     * [scroll, totem]. Otherwise unregistered entries are dropped while the list is rebuilt.
     */
    public synchronized boolean setInsuranceItemEnabled(String id, String itemKey, boolean enabled) {
        id = normalizeId(id);
        String key = normalizeId(itemKey);
        if (readDefinition(id) == null || key == null || !registeredInsuranceKeys().contains(key)) return false;
        LinkedHashSet<String> explicit = new LinkedHashSet<>();
        List<String> configured = getCfg().getStringList(path(id, "InsuranceItems"));
        boolean wildcard = configured.stream().anyMatch(value -> value.equals(ALL_INSURANCE_ITEMS) || value.equalsIgnoreCase("all"));
        if (wildcard || !getCfg().contains(path(id, "InsuranceItems"))) {
            explicit.addAll(registeredInsuranceKeys());
        } else {
            for (String value : configured) {
                String normalized = normalizeId(value);
                if (registeredInsuranceKeys().contains(normalized)) explicit.add(normalized);
            }
        }
        if (enabled) explicit.add(key); else explicit.remove(key);
        getCfg().set(path(id, "InsuranceItems"), new ArrayList<>(explicit));
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * Prices run from 0 to one trillion and apply only to registered items; the key is stored
     * lowercase under ItemPriceOverrides.
     */
    public synchronized boolean setItemPriceOverride(String id, String itemKey, double value) {
        id = normalizeId(id);
        String key = normalizeId(itemKey);
        if (readDefinition(id) == null || key == null || !registeredInsuranceKeys().contains(key)
                || !Double.isFinite(value) || value < 0D || value > 1_000_000_000_000D) return false;
        getCfg().set(path(id, "ItemPriceOverrides." + key), value);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * No registration check, so an override for an item that has since been removed can still be
     * cleared. An empty ItemPriceOverrides section is removed as well, so no empty map is left
     * behind.
     */
    public synchronized boolean clearItemPriceOverride(String id, String itemKey) {
        id = normalizeId(id);
        String key = normalizeId(itemKey);
        if (readDefinition(id) == null || key == null) return false;
        getCfg().set(path(id, "ItemPriceOverrides." + key), null);
        ConfigurationSection overrides = getCfg().getConfigurationSection(path(id, "ItemPriceOverrides"));
        if (overrides != null && overrides.getKeys(false).isEmpty()) getCfg().set(path(id, "ItemPriceOverrides"), null);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        return true;
    }

    /**
     * Order of sources: the cleric's override, then Items.<key>.BaseShopPrice, then
     * Items.<key>.ShopPrice, then 150, clamped to 0..one trillion. Unregistered keys and a null
     * definition give 0.
     */
    public double resolveClericBasePrice(ClericDefinition definition, String itemKey) {
        String key = normalizeId(itemKey);
        if (definition == null || key == null || !registeredInsuranceKeys().contains(key)) return 0D;
        Double override = definition.itemPriceOverrides().get(key);
        double configured = plugin.getInsuranceConfig().getDouble(
                "Items." + key + ".BaseShopPrice",
                plugin.getInsuranceConfig().getDouble("Items." + key + ".ShopPrice", 150D));
        return clamp(override == null ? configured : override, 0D, 1_000_000_000_000D);
    }

    /**
     * Wildcard lists are left as they are; other lists are lowercased, filtered to registered keys
     * and deduplicated, and written only if that changed anything. Override keys are removed by
     * their original spelling so the right config path is cleared.
     */
    public synchronized void cleanupDeletedInsuranceItemKeys(String id) {
        id = normalizeId(id);
        if (id == null || getCfg().getConfigurationSection(CLERICS_PATH + "." + id) == null) return;
        Set<String> registered = registeredInsuranceKeys();
        boolean changed = false;
        List<String> configured = getCfg().getStringList(path(id, "InsuranceItems"));
        if (configured.stream().noneMatch(value -> value.equals(ALL_INSURANCE_ITEMS) || value.equalsIgnoreCase("all"))) {
            List<String> cleaned = configured.stream().map(ClericNPCManager::normalizeId)
                    .filter(registered::contains).distinct().toList();
            if (!cleaned.equals(configured)) {
                getCfg().set(path(id, "InsuranceItems"), cleaned);
                changed = true;
            }
        }
        ConfigurationSection overrides = getCfg().getConfigurationSection(path(id, "ItemPriceOverrides"));
        if (overrides != null) {
            for (String key : new ArrayList<>(overrides.getKeys(false))) {
                if (!registered.contains(normalizeId(key))) {
                    getCfg().set(path(id, "ItemPriceOverrides." + key), null);
                    changed = true;
                }
            }
        }
        if (changed) {
            plugin.saveCurseConfig();
            refreshDefinition(id);
        }
    }

    /**
     * Example: base 200, multiplier 1.5, discount 20 gives 200 × 1.5 × 0.8 = 240. A negative base
     * counts as 0, a 100 percent discount gives 0, and results above one trillion, or an overflow
     * to infinity, are capped at one trillion.
     */
    public double effectivePrice(ClericDefinition definition, double basePrice) {
        if (definition == null || !Double.isFinite(basePrice)) return 0.0D;
        double effective = Math.max(0.0D, basePrice) * definition.priceMultiplier()
                * (1.0D - definition.discountPercent() / 100.0D);
        return Double.isFinite(effective) ? Math.max(0.0D, Math.min(effective, 1_000_000_000_000.0D)) : 1_000_000_000_000.0D;
    }

    /**
     * The new spot is written and saved before the entity moves, and Spawned is set to true. With
     * no tracked entity, reconcile spawns one at the new spot if the chunk is loaded. The result
     * is true once the config is written, even though the teleport finishes later.
     */
    public synchronized boolean relocateCleric(String id, Location location) {
        id = normalizeId(id);
        ClericDefinition definition = readDefinition(id);
        if (definition == null || !isUsable(location)) return false;
        writeDefinition(id, definition.name(), location, true);
        getCfg().set("ClericNPC.Enable", true);
        plugin.saveCurseConfig();
        Entity entity = activeClerics.get(id);
        if (entity == null) {
            reconcile(id);
            return true;
        }
        String stableId = id;
        // Cloned so the rollback check compares against the spot asked for here, whatever happens
        // to the caller's Location object.
        Location attemptedLocation = location.clone();
        plugin.getPluginScheduler().teleport(entity, location).whenComplete((success, error) -> {
            if (error != null || !Boolean.TRUE.equals(success)) {
                // The teleport may complete on another thread, so the configuration and
                // map rollback runs on the global scheduler.
                plugin.getPluginScheduler().runGlobal(() ->
                        rollbackFailedRelocation(stableId, definition, attemptedLocation, entity));
            }
        });
        return true;
    }

    /**
     * Restores the old definition only if the config still holds the failed target, so a later
     * successful relocate is not undone. Dropping the map entry makes reconcile rescan the
     * restored chunk and bind a tagged entity there or spawn one.
     */
    private synchronized void rollbackFailedRelocation(String id, ClericDefinition previous,
                                                       Location attemptedLocation, Entity entity) {
        ClericDefinition current = readDefinition(id);
        if (current == null || !sameLocation(current, attemptedLocation)) return;
        Location previousLocation = previous.toLocation();
        if (previousLocation == null) return;
        writeDefinition(id, previous.name(), previousLocation, previous.spawned());
        plugin.saveCurseConfig();
        activeClerics.remove(id, entity);
        reconcile(id);
    }

    /**
     * Exact coordinate match by Double.compare; yaw and pitch are ignored.
     */
    private boolean sameLocation(ClericDefinition definition, Location location) {
        World world = location.getWorld();
        return world != null && definition.worldName().equals(world.getName())
                && Double.compare(definition.x(), location.getX()) == 0
                && Double.compare(definition.y(), location.getY()) == 0
                && Double.compare(definition.z(), location.getZ()) == 0;
    }

    /**
     * Same as relocateCleric, so spawning also moves the saved spot and sets Spawned to true.
     */
    public boolean spawnCleric(String id, Location location) { return relocateCleric(id, location); }

    /**
     * Keeps the definition but marks it unspawned, so startup and reconcile skip it, and any
     * tagged copy found on a later chunk load is removed.
     */
    public synchronized boolean despawnCleric(String id) {
        id = normalizeId(id);
        ClericDefinition definition = readDefinition(id);
        if (definition == null) return false;
        getCfg().set(path(id, "Spawned"), false);
        plugin.saveCurseConfig();
        refreshDefinition(id);
        removeEntity(id, definition.toLocation());
        return true;
    }

    /**
     * Deletes the whole config section; removeEntity gets the location read before the delete so
     * it can still scan that chunk.
     */
    public synchronized boolean deleteCleric(String id) {
        id = normalizeId(id);
        ClericDefinition definition = readDefinition(id);
        if (definition == null) return false;
        getCfg().set(CLERICS_PATH + "." + id, null);
        plugin.saveCurseConfig();
        cachedDefinitions.remove(id);
        removeEntity(id, definition.toLocation());
        return true;
    }

    /**
     * Completes with false when the cleric is unknown or its world is not loaded.
     */
    public CompletableFuture<Boolean> teleportToCleric(String id, Entity entity) {
        Location destination = getClericLocation(id);
        if (destination == null) return CompletableFuture.completedFuture(false);
        return plugin.getPluginScheduler().teleport(entity, destination);
    }

    /* --- Entity lifecycle reconciliation --- */

    public void checkAndSpawnCleric() {
        if (!isEnabled()) return;
        for (ClericDefinition definition : getClerics().values()) {
            if (definition.spawned()) reconcile(definition.id());
        }
    }

    /**
     * Uses the cached definition and hands the work to the region scheduler that owns the cleric's
     * location, since chunk entities must be read on that thread.
     */
    public void reconcile(String id) {
        ClericDefinition definition = getCleric(id).orElse(null);
        if (definition == null || !definition.spawned() || !isEnabled()) return;
        Location location = definition.toLocation();
        if (location == null) return;
        plugin.getPluginScheduler().runRegion(location, () -> reconcileInRegion(definition));
    }

    /**
     * Chunk coordinates come from an arithmetic shift, which floors for negatives: block x -17 >>
     * 4 gives chunk -2. An unloaded chunk is skipped here because the chunk-load handler
     * reconciles it later.
     */
    private void reconcileInRegion(ClericDefinition definition) {
        Location location = definition.toLocation();
        if (location == null) return;
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;

        Entity match = null;
        Entity legacyMatch = null;
        for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            String entityId = getClericId(entity);
            if (definition.id().equals(entityId)) {
                // The first entity tagged with this id is kept; any further copies in the chunk
                // are removed on their own threads.
                if (match == null) match = entity;
                else plugin.getPluginScheduler().runEntity(entity, entity::remove);
            } else if (DEFAULT_CLERIC_ID.equals(definition.id()) && entityId == null
                    && entity.getPersistentDataContainer().has(npcKey, PersistentDataType.BYTE)
                    && entity.getLocation().distanceSquared(location) <= 16.0D) {
                // Only the "default" cleric may adopt an untagged legacy BYTE entity, and only
                // within 4 blocks (16 squared) of its spot.
                legacyMatch = entity;
            }
        }
        if (match == null && legacyMatch != null) {
            // Adopting writes the string id, so the legacy entity is found by normal id matching
            // from then on.
            legacyMatch.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, definition.id());
            match = legacyMatch;
        }
        if (match != null) {
            configureEntity(match, definition);
            activeClerics.put(definition.id(), match);
            return;
        }
        createClericEntity(definition);
    }

    /**
     * Called from a region task; tags the new entity before configuring it so later scans find it
     * by id.
     */
    private void createClericEntity(ClericDefinition definition) {
        Location loc = definition.toLocation();
        if (loc == null) return;

        // Spawn Entity sesuai config
        String typeStr = getCfg().getString("ClericNPC.EntityType", "VILLAGER");
        EntityType entityType;
        try {
            // The config name is uppercased, so "villager" works; an unknown name falls back to a
            // villager.
            entityType = EntityType.valueOf(typeStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            entityType = EntityType.VILLAGER; // fallback
        }

        Entity entity = loc.getWorld().spawnEntity(loc, entityType);
        entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, definition.id());
        configureEntity(entity, definition);
        activeClerics.put(definition.id(), entity);
    }

    /**
     * Applied to new and re-found entities alike, so config changes reach existing NPCs on the
     * next reconcile. Pitch is forced to 0, and persistence keeps the entity saved with its chunk
     * instead of being discarded.
     */
    private void configureEntity(Entity entity, ClericDefinition definition) {
        entity.setRotation(definition.yaw(), 0.0f);
        entity.setCustomName(MessageUtils.colorAll(definition.name()));
        entity.setCustomNameVisible(true);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.setPersistent(true);

        if (entity instanceof LivingEntity le) {
            le.setAI(false); 
            le.setCollidable(false);
            le.setRemoveWhenFarAway(false);

            // The model helmet is added only for a positive value; PLAYER_HEAD is the default
            // material and a carved pumpkin is used when the configured name is unknown. A zero
            // drop chance stops the helmet from being dropped.
            int customModelData = getCustomModelData();
            if (customModelData > 0) {
                // Baca Material dari config
                String matStr = getCfg().getString("ClericNPC.CustomModelMaterial", "PLAYER_HEAD");
                Material mat;
                try {
                    mat = Material.valueOf(matStr.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    mat = Material.CARVED_PUMPKIN;
                }

                ItemStack modelItem = new ItemStack(mat);
                ItemMeta meta = modelItem.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(customModelData);
                    modelItem.setItemMeta(meta);
                }

                EntityEquipment equip = le.getEquipment();
                if (equip != null) {
                    equip.setHelmet(modelItem);
                    equip.setHelmetDropChance(0.0f);
                }
            }
        }

        if (entity instanceof Villager v) {
            // Baca Profession dari config
            String profStr = getCfg().getString("ClericNPC.Profession", "CLERIC");
            try {
                v.setProfession(Villager.Profession.valueOf(profStr.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                v.setProfession(Villager.Profession.CLERIC);
            }

            // Baca Biome / Tipe Villager dari config
            String biomeStr = getCfg().getString("ClericNPC.BiomeType", "PLAINS");
            try {
                v.setVillagerType(Villager.Type.valueOf(biomeStr.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                v.setVillagerType(Villager.Type.PLAINS);
            }
        }
    }

    /**
     * Two passes: the tracked entity is removed on its own thread only if it still carries this
     * id, and the saved chunk is scanned for any other tagged copies. If that chunk is unloaded,
     * its copies stay until a chunk load removes them.
     */
    private void removeEntity(String id, Location savedLocation) {
        Entity cleric = activeClerics.remove(id);
        if (cleric != null) {
            plugin.getPluginScheduler().runEntity(cleric, () -> {
                if (id.equals(getClericId(cleric))) cleric.remove();
            }, () -> activeClerics.remove(id, cleric));
        }
        if (savedLocation != null) {
            plugin.getPluginScheduler().runRegion(savedLocation, () -> {
                World world = savedLocation.getWorld();
                int chunkX = savedLocation.getBlockX() >> 4;
                int chunkZ = savedLocation.getBlockZ() >> 4;
                if (world == null || !world.isChunkLoaded(chunkX, chunkZ)) return;
                for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
                    if (id.equals(getClericId(entity))) {
                        plugin.getPluginScheduler().runEntity(entity, entity::remove);
                    }
                }
            });
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Block (8, 0, 8) of the chunk is a location inside it, used only to pick the region
        // scheduler that owns the chunk.
        Location center = event.getChunk().getBlock(8, 0, 8).getLocation();
        plugin.getPluginScheduler().runRegion(center, () -> reconcileLoadedChunk(event));
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Two-argument remove drops the mapping only when it points at this entity, so a newer
        // entity for the same id is kept.
        for (Entity entity : event.getChunk().getEntities()) {
            String id = getClericId(entity);
            if (id != null) activeClerics.remove(id, entity);
        }
    }

    /**
     * Tagged entities are checked only in worlds that hold at least one defined cleric; in other
     * worlds they are left as they are.
     */
    private void reconcileLoadedChunk(ChunkLoadEvent event) {
        Map<String, ClericDefinition> definitions = getClerics();
        if (definitions.isEmpty()) return;
        String worldName = event.getWorld().getName();
        boolean hasClericInWorld = false;
        for (ClericDefinition def : definitions.values()) {
            if (def.worldName().equals(worldName)) { hasClericInWorld = true; break; }
        }
        if (!hasClericInWorld) return;
        
        boolean enabled = isEnabled();
        for (Entity entity : event.getChunk().getEntities()) {
            String id = getClericId(entity);
            if (id == null) continue;
            ClericDefinition definition = definitions.get(id);
            // Entities whose cleric is deleted, despawned or disabled globally are removed as
            // their chunk loads.
            if (!enabled || definition == null || !definition.spawned()) {
                plugin.getPluginScheduler().runEntity(entity, entity::remove);
                continue;
            }
            // The first entity to claim an id keeps it; any other entity with the same id is
            // removed as a duplicate.
            Entity existing = activeClerics.putIfAbsent(id, entity);
            if (existing != null && existing != entity) {
                plugin.getPluginScheduler().runEntity(entity, entity::remove);
            } else {
                configureEntity(entity, definition);
            }
        }

        // Reconcile spawned clerics located in this chunk that have no active entity yet
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        for (ClericDefinition definition : definitions.values()) {
            if (!enabled || !definition.spawned()) {
                continue;
            }
            // Location.locToBlock floors the stored double, e.g. x = -0.5 gives block -1 and chunk
            // -1, matching the chunk coordinates of the event.
            if (definition.worldName().equals(worldName)
                    && Location.locToBlock(definition.x()) >> 4 == chunkX
                    && Location.locToBlock(definition.z()) >> 4 == chunkZ) {
                if (!activeClerics.containsKey(definition.id())) {
                    reconcileInRegion(definition);
                }
            }
        }
    }

    /* --- Import and storage helpers --- */

    private synchronized void importLegacyCleric() {
        if (getCfg().getBoolean(LEGACY_IMPORTED_PATH, false)) return;
        ConfigurationSection legacy = getCfg().getConfigurationSection(LEGACY_LOCATION_PATH);
        String worldName = legacy == null ? "" : legacy.getString("World", "");
        if (worldName == null || worldName.isBlank() || getCfg().contains(CLERICS_PATH + ".default")) {
            getCfg().set(LEGACY_LOCATION_PATH, null);
            getCfg().set(LEGACY_IMPORTED_PATH, true);
            plugin.saveCurseConfig();
            return;
        }
        String root = CLERICS_PATH + ".default";
        getCfg().set(root + ".Name", getNPCName());
        getCfg().set(root + ".Spawned", isEnabled());
        getCfg().set(root + ".PriceMultiplier", 1.0D);
        getCfg().set(root + ".DiscountPercent", 0.0D);
        getCfg().set(root + ".ShopEnabled", true);
        getCfg().set(root + ".AllowedCurseLevels", defaultCurseLevels());
        getCfg().set(root + ".InsuranceItems", List.of(ALL_INSURANCE_ITEMS));
        getCfg().set(root + ".Location.World", worldName);
        getCfg().set(root + ".Location.X", legacy.getDouble("X"));
        getCfg().set(root + ".Location.Y", legacy.getDouble("Y"));
        getCfg().set(root + ".Location.Z", legacy.getDouble("Z"));
        getCfg().set(root + ".Location.Yaw", legacy.getDouble("Yaw"));
        getCfg().set(root + ".Location.Pitch", 0.0D);
        getCfg().set(LEGACY_LOCATION_PATH, null);
        getCfg().set(LEGACY_IMPORTED_PATH, true);
        plugin.saveCurseConfig();
    }

    /**
     * Adds missing shop settings to every entry and replaces a list of exactly {scroll, book} (any
     * case) with the wildcard. Stale insurance keys are then cleaned per id, which saves on its
     * own when it changes anything.
     */
    private synchronized void backfillDefinitionDefaults() {
        ConfigurationSection root = getCfg().getConfigurationSection(CLERICS_PATH);
        if (root == null) return;
        boolean changed = false;
        for (String id : root.getKeys(false)) {
            if (!getCfg().contains(path(id, "PriceMultiplier"))) {
                getCfg().set(path(id, "PriceMultiplier"), 1.0D);
                changed = true;
            }
            if (!getCfg().contains(path(id, "DiscountPercent"))) {
                getCfg().set(path(id, "DiscountPercent"), 0.0D);
                changed = true;
            }
            if (!getCfg().contains(path(id, "ShopEnabled"))) {
                getCfg().set(path(id, "ShopEnabled"), true);
                changed = true;
            }
            if (!getCfg().contains(path(id, "AllowedCurseLevels"))) {
                getCfg().set(path(id, "AllowedCurseLevels"), defaultCurseLevels());
                changed = true;
            }
            if (!getCfg().contains(path(id, "InsuranceItems"))) {
                getCfg().set(path(id, "InsuranceItems"), List.of(ALL_INSURANCE_ITEMS));
                changed = true;
            } else {
                Set<String> configured = new LinkedHashSet<>();
                for (String key : getCfg().getStringList(path(id, "InsuranceItems"))) {
                    configured.add(key.toLowerCase(java.util.Locale.ROOT));
                }
                if (configured.equals(Set.of("scroll", "book"))) {
                    getCfg().set(path(id, "InsuranceItems"), List.of(ALL_INSURANCE_ITEMS));
                    changed = true;
                }
            }
        }
        if (changed) plugin.saveCurseConfig();
        for (String id : root.getKeys(false)) cleanupDeletedInsuranceItemKeys(id);
    }

    /**
     * Returns null when the section, its Location or a non-blank World is missing; that null is
     * what keeps broken entries out of the cache. Missing ShopEnabled counts as true, and numeric
     * values are clamped.
     */
    private synchronized ClericDefinition readDefinition(String id) {
        if (id == null || id.isBlank()) return null;
        ConfigurationSection section = getCfg().getConfigurationSection(CLERICS_PATH + "." + id);
        if (section == null) return null;
        ConfigurationSection location = section.getConfigurationSection("Location");
        if (location == null) return null;
        String world = location.getString("World", "");
        if (world == null || world.isBlank()) return null;
        Set<Integer> levels = readAllowedLevels(section);
        Set<String> items = readInsuranceItems(section);
        Map<String, Double> overrides = readItemPriceOverrides(section);
        return new ClericDefinition(
                id,
                section.getString("Name", getNPCName()),
                section.getBoolean("Spawned", true),
                world,
                location.getDouble("X"),
                location.getDouble("Y"),
                location.getDouble("Z"),
                (float) location.getDouble("Yaw"),
                0.0f,
                clamp(section.getDouble("PriceMultiplier", 1.0D), 0.0D, 100.0D),
                clamp(section.getDouble("DiscountPercent", 0.0D), 0.0D, 100.0D),
                !section.contains("ShopEnabled") || section.getBoolean("ShopEnabled", false),
                Collections.unmodifiableSet(levels),
                Collections.unmodifiableSet(items),
                Collections.unmodifiableMap(overrides));
    }

    /**
     * Always overwrites name, Spawned and location, but fills shop settings only where missing, so
     * a relocate keeps prices and item lists. It does not save; each caller saves after it. The
     * location must have a world.
     */
    private void writeDefinition(String id, String name, Location location, boolean spawned) {
        getCfg().set(path(id, "Name"), name);
        getCfg().set(path(id, "Spawned"), spawned);
        if (!getCfg().contains(path(id, "PriceMultiplier"))) getCfg().set(path(id, "PriceMultiplier"), 1.0D);
        if (!getCfg().contains(path(id, "DiscountPercent"))) getCfg().set(path(id, "DiscountPercent"), 0.0D);
        if (!getCfg().contains(path(id, "ShopEnabled"))) getCfg().set(path(id, "ShopEnabled"), true);
        if (!getCfg().contains(path(id, "AllowedCurseLevels"))) getCfg().set(path(id, "AllowedCurseLevels"), defaultCurseLevels());
        if (!getCfg().contains(path(id, "InsuranceItems"))) getCfg().set(path(id, "InsuranceItems"), List.of(ALL_INSURANCE_ITEMS));
        getCfg().set(path(id, "Location.World"), location.getWorld().getName());
        getCfg().set(path(id, "Location.X"), location.getX());
        getCfg().set(path(id, "Location.Y"), location.getY());
        getCfg().set(path(id, "Location.Z"), location.getZ());
        getCfg().set(path(id, "Location.Yaw"), (double) location.getYaw());
        getCfg().set(path(id, "Location.Pitch"), 0.0D);
        refreshDefinition(id);
    }

    private static String path(String id, String child) { return CLERICS_PATH + "." + id + "." + child; }
    /**
     * Root locale keeps lowercasing the same whatever the server's locale, so lookups match the
     * keys written.
     */
    private static String normalizeId(String id) { return id == null ? null : id.trim().toLowerCase(Locale.ROOT); }
    private String sanitizeName(String name) { return name == null || name.isBlank() ? getNPCName() : name.trim(); }
    private static boolean isUsable(Location location) { return location != null && location.getWorld() != null; }
    /**
     * Non-finite values map to the minimum, e.g. a NaN multiplier becomes 0.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return minimum; return Math.max(minimum, Math.min(maximum, value));
    }
    /**
     * Example: max 3 gives [1, 2, 3]; a max of 0 or less still gives [1]. While the curse manager
     * is not yet set, MaxCurseLevel from the curse config is used, default 3.
     */
    private List<Integer> defaultCurseLevels() {
        int max = plugin.getCurseManager() == null ? getCfg().getInt("MaxCurseLevel", 3)
                : plugin.getCurseManager().getMaxCurseLevel();
        List<Integer> result = new ArrayList<>();
        for (int level = 1; level <= Math.max(1, max); level++) result.add(level);
        return result;
    }

    /**
     * Lowercased top-level keys of the insurance Items section; empty when the config or section
     * is missing.
     */
    private Set<String> registeredInsuranceKeys() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (plugin.getInsuranceConfig() != null && plugin.getInsuranceConfig().isConfigurationSection("Items")) {
            for (String key : plugin.getInsuranceConfig().getConfigurationSection("Items").getKeys(false)) {
                result.add(key.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Each entry is parsed through its text form, so both 2 and "2" are read; non-numbers and
     * levels outside 1..max are dropped.
     */
    private Set<Integer> readAllowedLevels(ConfigurationSection section) {
        if (!section.contains("AllowedCurseLevels")) return new LinkedHashSet<>(defaultCurseLevels());
        LinkedHashSet<Integer> valid = new LinkedHashSet<>();
        int max = plugin.getCurseManager() == null ? getCfg().getInt("MaxCurseLevel", 3)
                : plugin.getCurseManager().getMaxCurseLevel();
        for (Object raw : section.getList("AllowedCurseLevels", List.of())) {
            try {
                int level = Integer.parseInt(String.valueOf(raw));
                if (level >= 1 && level <= max) valid.add(level);
            } catch (NumberFormatException ignored) { }
        }
        return valid;
    }

    /**
     * A missing list or a wildcard anywhere in it means every registered item; otherwise
     * unregistered entries are dropped.
     */
    private Set<String> readInsuranceItems(ConfigurationSection section) {
        if (!section.contains("InsuranceItems")) return registeredInsuranceKeys();
        Set<String> registered = registeredInsuranceKeys();
        LinkedHashSet<String> valid = new LinkedHashSet<>();
        for (String raw : section.getStringList("InsuranceItems")) {
            String key = raw.toLowerCase(java.util.Locale.ROOT);
            if (key.equals(ALL_INSURANCE_ITEMS) || key.equals("all")) return registered;
            if (registered.contains(key)) valid.add(key);
        }
        return valid;
    }

    /**
     * Keeps only numeric values from 0 to one trillion for registered keys; text values such as
     * "150" are ignored.
     */
    private Map<String, Double> readItemPriceOverrides(ConfigurationSection section) {
        ConfigurationSection overrides = section.getConfigurationSection("ItemPriceOverrides");
        if (overrides == null) return Collections.emptyMap();
        Set<String> registered = registeredInsuranceKeys();
        Map<String, Double> valid = new LinkedHashMap<>();
        for (String rawKey : overrides.getKeys(false)) {
            String key = normalizeId(rawKey);
            Object raw = overrides.get(rawKey);
            if (registered.contains(key) && raw instanceof Number number) {
                double value = number.doubleValue();
                if (Double.isFinite(value) && value >= 0D && value <= 1_000_000_000_000D) valid.put(key, value);
            }
        }
        return valid;
    }

    /* --- Wrappers targeting the default cleric, or the first one defined --- */

    private String getLegacyTargetId() {
        Map<String, ClericDefinition> definitions = getClerics();
        if (definitions.containsKey(DEFAULT_CLERIC_ID)) return DEFAULT_CLERIC_ID;
        return definitions.keySet().stream().findFirst().orElse(null);
    }
    /**
     * Creates a cleric when none exist, otherwise moves the default or first cleric.
     */
    public void spawnAt(Location location) {
        String id = getLegacyTargetId();
        if (id == null) createCleric(location); else relocateCleric(id, location);
    }
    public void removeCleric() { String id = getLegacyTargetId(); if (id != null) deleteCleric(id); }
    public void removeClericEntity() { String id = getLegacyTargetId(); if (id != null) removeEntity(id, getClericLocation(id)); }
    /**
     * Forgets tracked entities without removing them; being persistent, they stay in the world and
     * are found again by reconciliation.
     */
    public void shutdown() { HandlerList.unregisterAll(this); activeClerics.clear(); }

    /**
     * Immutable snapshot built by readDefinition, which wraps the set and map fields as
     * unmodifiable.
     */
    public record ClericDefinition(String id, String name, boolean spawned, String worldName,
            double x, double y, double z, float yaw, float pitch,
            double priceMultiplier, double discountPercent, boolean shopEnabled,
            Set<Integer> allowedCurseLevels, Set<String> insuranceItemKeys,
            Map<String, Double> itemPriceOverrides) {
        /**
         * Null when the world is not loaded, which makes spawning and teleporting skip this
         * cleric.
         */
        public Location toLocation() {
            World world = Bukkit.getWorld(worldName);
            return world == null ? null : new Location(world, x, y, z, yaw, pitch);
        }
    }
}

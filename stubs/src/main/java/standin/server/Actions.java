// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import standin.server.inventory.CraftMetaItem;
import standin.server.inventory.StandInEntityEquipment;
import standin.server.inventory.StandInInventory;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPersistentDataContainer;
import standin.server.inventory.StandInPlayerInventory;

/**
 * What a player or the world does, for the console lines: each action fires the events a real server fires and
 * prints its result as {@code [receiver] kind: text}. An impossible action throws IllegalArgumentException.
 * Items print as {@code MATERIAL xAmount "name" | lore1 | lore2} (plain text; name and lore only when present).
 */
public final class Actions {

    private final StandInServer server;
    /** Players who joined this run, kept after they quit (a real server keeps their data). */
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();

    public Actions(StandInServer server) {
        this.server = server;
    }

    /** A new player at the spawn of {@code world}, or one who quit, back where they left; PlayerJoinEvent. */
    public StandInPlayer join(String name) {
        UUID uuid = StandInServer.offlineId(name);
        StandInPlayer player = known.get(uuid);
        if (player == null) {
            StandInWorld world = (StandInWorld) server.getWorlds().get(0);
            player = new StandInPlayer(server, name, world.getSpawnLocation());
            known.put(uuid, player);
        }
        player.setOnline(true);
        server.addPlayer(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        print(player, "join", "joined in " + player.getWorld().getName() + " at " + where(player.getLocation()));
        return player;
    }

    /** Closes an open menu, PlayerQuitEvent, then the player leaves. */
    public void quit(StandInPlayer p) {
        p.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        server.removePlayer(p);
        p.setOnline(false);
        print(p, "quit", "left the game");
    }

    /** Into the inventory; what does not fit drops at the player's feet. */
    public void give(StandInPlayer p, Material m, int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("amount must be positive: " + n);
        }
        int dropped = 0;
        for (ItemStack leftover : p.getInventory().addItem(new ItemStack(m, n)).values()) {
            p.getWorld().dropItem(p.getLocation(), leftover);
            dropped += leftover.getAmount();
        }
        print(p, "give", m + " x" + n + (dropped > 0 ? " (" + dropped + " dropped, inventory full)" : ""));
    }

    public void xp(StandInPlayer p, int points) {
        p.giveExp(points);
        print(p, "xp", (points >= 0 ? "+" : "") + points + ", " + experience(p));
    }

    /**
     * Lethal damage: EntityDamageByEntityEvent from the online player {@code killer} or from a new mob of that
     * type spawned beside the victim, else EntityDamageEvent with that damage cause (KILL when null); unless
     * cancelled, the death ({@link StandInPlayer#die}).
     */
    public void kill(StandInPlayer p, String killer) {
        if (p.isDead()) {
            throw new IllegalArgumentException(p.getName() + " is already dead");
        }
        StandInEntity attacker = null;
        EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.KILL;
        if (killer != null) {
            attacker = server.player(killer);
            EntityType type = constant(EntityType.class, killer);
            EntityDamageEvent.DamageCause named = constant(EntityDamageEvent.DamageCause.class, killer);
            if (attacker == null && type != null && type.isAlive() && type != EntityType.PLAYER) {
                attacker = (StandInEntity) p.getWorld().spawnEntity(p.getLocation(), type);
                print(p.getWorld().getName(), "spawn", attacker.getEntityId() + " " + type
                        + " at " + where(attacker.getLocation()));
            } else if (attacker == null && named != null) {
                cause = named;
            } else if (attacker == null) {
                throw new IllegalArgumentException("no online player, living entity type or damage cause " + killer);
            }
        }
        EntityDamageEvent damage = attacker != null
                ? new EntityDamageByEntityEvent(attacker, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, p.getHealth())
                : new EntityDamageEvent(p, cause, p.getHealth());
        server.getPluginManager().callEvent(damage);
        if (damage.isCancelled()) {
            print(p, "damage", "cancelled, " + p.getName() + " lives");
            return;
        }
        p.setLastDamageCause(damage);
        p.die(attacker);
    }

    /** The constant with this name ignoring case, or null. */
    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }

    public void respawn(StandInPlayer p) {
        if (!p.isDead()) {
            throw new IllegalArgumentException(p.getName() + " is not dead");
        }
        p.respawn();
    }

    /** A walk to x y z in that world ({@link StandInPlayer#moveTo}: PlayerMoveEvent). */
    public void move(StandInPlayer p, StandInWorld world, double x, double y, double z) {
        boolean moved = p.moveTo(new Location(world, x, y, z));
        print(p, "move", (moved ? "to " : "cancelled, stays at ") + where(p.getLocation()) + " in " + p.getWorld().getName());
    }

    /** Natural regeneration ({@link StandInPlayer#heal}: EntityRegainHealthEvent, reason SATIATED). */
    public void heal(StandInPlayer p, double amount) {
        alive(p);
        boolean healed = p.heal(amount, EntityRegainHealthEvent.RegainReason.SATIATED);
        print(p, "heal", (healed ? "" : "cancelled, ") + "health " + p.getHealth() + "/" + p.getMaxHealth());
    }

    /** Eating or hunger: FoodLevelChangeEvent, then the food level the event leaves unless cancelled. */
    public void feed(StandInPlayer p, int level) {
        alive(p);
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(p, level);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            p.setFoodLevel(event.getFoodLevel());
        }
        print(p, "feed", (event.isCancelled() ? "cancelled, " : "") + "food " + p.getFoodLevel());
    }

    /** The open menu's title, type and size, then each filled slot. */
    public void view(StandInPlayer p) {
        if (!p.hasMenuOpen()) {
            print(p, "view", "no menu open");
            return;
        }
        StandInInventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        print(p, "view", "\"" + view.getTitle() + "\" " + top.getType() + " " + top.getSize() + " slots");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (!StandInInventory.isEmpty(item)) {
                print(p, "view", "slot " + slot + ": " + describe(item));
            }
        }
    }

    /**
     * InventoryClickEvent on the open view (the player's own inventory when no menu is open) with the action the
     * game would work out; the click moves no item (the plug-in's menus cancel theirs).
     */
    public void click(StandInPlayer p, int rawSlot, ClickType click) {
        StandInInventoryView view = p.getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("no slot " + rawSlot + " (0-" + (view.countSlots() - 1) + ")");
        }
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = p.getItemOnCursor();
        InventoryAction action = action(click, rawSlot, current, cursor);
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        print(p, "click", "slot " + rawSlot + " " + click + " " + action + (event.isCancelled() ? " cancelled" : ""));
    }

    private static InventoryAction action(ClickType click, int rawSlot, ItemStack current, ItemStack cursor) {
        boolean noCurrent = StandInInventory.isEmpty(current);
        boolean noCursor = StandInInventory.isEmpty(cursor);
        if (rawSlot == InventoryView.OUTSIDE) {
            return noCursor ? InventoryAction.NOTHING
                    : click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        switch (click) {
            case LEFT, RIGHT -> {
                if (noCurrent) {
                    return noCursor ? InventoryAction.NOTHING
                            : click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                if (noCursor) {
                    return click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                }
                if (!current.isSimilar(cursor)) {
                    return InventoryAction.SWAP_WITH_CURSOR;
                }
                int room = current.getMaxStackSize() - current.getAmount();
                if (room <= 0) {
                    return InventoryAction.NOTHING;
                }
                return click == ClickType.RIGHT ? InventoryAction.PLACE_ONE
                        : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                return noCurrent ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case DROP, CONTROL_DROP -> {
                return noCurrent ? InventoryAction.NOTHING
                        : click == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT : InventoryAction.DROP_ALL_SLOT;
            }
            case DOUBLE_CLICK -> {
                return noCursor ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            }
            // A middle click always gives NOTHING here. A real server gives CLONE_STACK when the
            // player is in creative mode, the slot holds an item and the cursor is empty.
            case MIDDLE -> {
                return InventoryAction.NOTHING;
            }
            // Other click types, such as NUMBER_KEY and SWAP_OFFHAND, give UNKNOWN here. A real
            // server works out a hotbar action such as HOTBAR_SWAP for them.
            default -> {
                return InventoryAction.UNKNOWN;
            }
        }
    }

    public void close(StandInPlayer p) {
        if (!p.hasMenuOpen()) {
            print(p, "close", "no menu open");
            return;
        }
        String title = p.getOpenInventory().getTitle();
        p.closeInventory();
        print(p, "close", "\"" + title + "\"");
    }

    /** Health, food, experience, place, state, effects, then each filled inventory slot and the cursor. */
    public void status(StandInPlayer p) {
        print(p, "status", "health " + p.getHealth() + "/" + p.getMaxHealth() + ", food " + p.getFoodLevel()
                + ", saturation " + p.getSaturation() + ", exhaustion " + p.getExhaustion());
        print(p, "status", experience(p));
        print(p, "status", "in " + p.getWorld().getName() + " at " + where(p.getLocation())
                + (p.isDead() ? ", dead" : ", alive") + (p.isOp() ? ", op" : ", not op"));
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : p.getActivePotionEffects()) {
            effects.add(effect.getType().getName() + " " + (effect.getAmplifier() + 1) + " for "
                    + effect.getDuration() + " ticks");
        }
        print(p, "status", "effects " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        StandInPlayerInventory inventory = p.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!StandInInventory.isEmpty(item)) {
                print(p, "status", "slot " + slot + ": " + details(item));
            }
        }
        if (!StandInInventory.isEmpty(p.getItemOnCursor())) {
            print(p, "status", "cursor: " + details(p.getItemOnCursor()));
        }
    }

    private static String experience(StandInPlayer p) {
        return "level " + p.getLevel() + ", exp " + String.format(Locale.ROOT, "%.2f", p.getExp())
                + ", total " + p.getTotalExperience();
    }

    /**
     * Each entity: {@code id TYPE at x y z}, then as it applies {@code "custom name"}, {@code health h/max},
     * {@code helmet MATERIAL}, {@code item <item>}, {@code exp n}, {@code data key=value, ...}, {@code [traits]}.
     */
    public void entities(StandInWorld w) {
        List<Entity> entities = w.getEntities();
        if (entities.isEmpty()) {
            print(w.getName(), "entities", "none");
        }
        for (Entity entity : entities) {
            StandInEntity e = (StandInEntity) entity;
            StringBuilder line = new StringBuilder().append(e.getEntityId()).append(' ').append(e.getType());
            if (e instanceof StandInPlayer player) {
                line.append(' ').append(player.getName());
            }
            line.append(" at ").append(where(e.getLocation()));
            if (e.getCustomName() != null) {
                line.append(" \"").append(e.getCustomName()).append('"');
            }
            if (e instanceof StandInLivingEntity living) {
                line.append(" health ").append(living.getHealth()).append('/').append(living.getMaxHealth());
                if (!(e instanceof StandInPlayer) && living.getEquipment() instanceof StandInEntityEquipment equipment && equipment.getHelmet() != null) {
                    line.append(" helmet ").append(equipment.getHelmet().getType());
                }
            }
            if (e instanceof StandInItem item) {
                line.append(" item ").append(details(item.getItemStack()));
            }
            if (e instanceof StandInExperienceOrb orb) {
                line.append(" exp ").append(orb.getExperience());
            }
            if (!e.getPersistentDataContainer().isEmpty()) {
                line.append(" data ").append(e.getPersistentDataContainer());
            }
            if (!e.traits().isEmpty()) {
                line.append(" [").append(e.traits()).append(']');
            }
            print(w.getName(), "entity", line.toString());
        }
    }

    /** EntityPickupItemEvent; unless cancelled the item goes into the player's inventory (or the mob's hands). */
    public void pickup(LivingEntity taker, Item item) {
        StandInItem dropped = (StandInItem) item;
        if (dropped.isRemoved()) {
            throw new IllegalArgumentException("item " + dropped.getEntityId() + " is gone");
        }
        alive(taker);
        EntityPickupItemEvent event = new EntityPickupItemEvent(taker, item);
        server.getPluginManager().callEvent(event);
        String what = dropped.getEntityId() + " " + describe(dropped.getItemStack());
        if (event.isCancelled()) {
            server.output().print(taker.getName(), "pickup", what + " cancelled");
            return;
        }
        if (taker instanceof StandInPlayer player) {
            HashMap<Integer, ItemStack> left = player.getInventory().addItem(dropped.getItemStack());
            if (left.isEmpty()) {
                dropped.remove();
            } else {
                dropped.getItemStack().setAmount(left.get(0).getAmount());
            }
        } else {
            ((StandInMob) taker).keep(dropped.getItemStack());
            dropped.remove();
        }
        server.output().print(taker.getName(), "pickup", what);
    }

    private static void alive(LivingEntity entity) {
        if (entity.isDead()) {
            throw new IllegalArgumentException(entity.getName() + " is dead");
        }
    }

    /** EntityDeathEvent with the mob's drops and experience; then they fall where it died (see {@link StandInMob}). */
    public void mobDeath(LivingEntity mob) {
        if (mob instanceof StandInPlayer player) {
            kill(player, null);
            return;
        }
        StandInLivingEntity living = (StandInLivingEntity) mob;
        if (living.isDead()) {
            throw new IllegalArgumentException("entity " + living.getEntityId() + " is already dead");
        }
        living.setLastDamageCause(new EntityDamageEvent(living, EntityDamageEvent.DamageCause.KILL, living.getHealth()));
        living.die(null);
    }

    /** {@code MATERIAL xAmount "name" | lore1 | lore2}, plain text. */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder().append(item.getType()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(Output.plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            for (Component line : meta.lore()) {
                text.append(" | ").append(Output.plain(line));
            }
        }
        return text.toString();
    }

    /** {@link #describe} plus enchantments, custom model data, unbreakable and persistent data when present. */
    public static String details(ItemStack item) {
        StringBuilder text = new StringBuilder(describe(item));
        if (item.hasItemMeta() && item.getItemMeta() instanceof CraftMetaItem meta) {
            meta.getEnchants().forEach((enchantment, level) ->
                    text.append(" enchant ").append(enchantment.getKey().getKey()).append(' ').append(level));
            if (meta.hasCustomModelData()) {
                text.append(" model ").append(meta.getCustomModelData());
            }
            if (meta.isUnbreakable()) {
                text.append(" unbreakable");
            }
            StandInPersistentDataContainer data = (StandInPersistentDataContainer) meta.getPersistentDataContainer();
            if (!data.isEmpty()) {
                text.append(" data ").append(data);
            }
        }
        return text.toString();
    }

    static String where(Location location) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", location.getX(), location.getY(), location.getZ());
    }

    private void print(StandInPlayer p, String kind, String text) {
        print(p.getName(), kind, text);
    }

    private void print(String receiver, String kind, String text) {
        server.output().print(receiver, kind, text);
    }
}

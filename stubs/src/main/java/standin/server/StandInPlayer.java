// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import standin.server.inventory.StandInEntityEquipment;
import standin.server.inventory.StandInInventory;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPlayerInventory;

/**
 * An online (or, after quitting, remembered) player. Messages, action bars and sounds print as
 * {@code [Name] chat: ...}, {@code [Name] actionbar: ...}, {@code [Name] sound: ...}.
 * Experience follows the game's level maths; death and respawn follow Paper (see {@link #die} and
 * {@link #respawn}).
 */
public class StandInPlayer extends StandInLivingEntity implements Player {

    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInEntityEquipment equipment = new StandInEntityEquipment(inventory);
    private final StandInInventoryView ownView;
    private StandInInventoryView openView;
    private ItemStack cursor;
    private volatile boolean online = true;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private PlayerDeathEvent lastDeath;

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(server, EntityType.PLAYER, location, 20);
        this.name = name;
        this.uuid = StandInServer.offlineId(name);
        this.ownView = new StandInInventoryView(this, new StandInInventory(this, InventoryType.CRAFTING, 5, "Crafting"),
                inventory);
        this.openView = ownView;
    }

    // --- identity, permissions, messages ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Joined again after quitting: back in the world where it left. */
    void setOnline(boolean online) {
        this.online = online;
        if (online) {
            unremove();
            getWorld().addEntity(this);
        } else {
            getWorld().removeEntity(this);
        }
    }

    @Override
    public boolean isDead() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isValid() {
        return online && !isDead();
    }

    @Override
    public boolean isOp() {
        return server.permissions().isOp(uuid);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    @Override
    public void sendMessage(String message) {
        server.output().print(name, "chat", message);
    }

    @Override
    public void sendMessage(Component message) {
        server.output().print(name, "chat", Output.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.output().print(name, "actionbar", Output.plain(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.output().print(name, "sound", sound.name());
    }

    // --- location ---

    /** A walk to the location: PlayerMoveEvent, then the move unless cancelled. */
    public boolean moveTo(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    // --- health, food, experience ---

    /** Natural or other healing: EntityRegainHealthEvent, then the (possibly changed) amount unless cancelled. */
    public boolean heal(double amount, EntityRegainHealthEvent.RegainReason reason) {
        EntityRegainHealthEvent event = new EntityRegainHealthEvent(this, amount, reason);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead()) {
            return false;
        }
        restoreHealth(Math.min(getMaxHealth(), getHealth() + event.getAmount()));
        return true;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    /** Points needed from this level to the next. */
    public static int getExpToLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Adds (or takes) points, moving through levels as the game does. */
    @Override
    public void giveExp(int amount) {
        exp += (float) amount / getExpToLevel(level);
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0) {
            float points = exp * getExpToLevel(level);
            boolean hadLevel = level > 0;
            giveExpLevels(-1);
            exp = hadLevel ? 1 + points / getExpToLevel(level) : 0;
        }
        while (exp >= 1) {
            exp = (exp - 1) * getExpToLevel(level);
            giveExpLevels(1);
            exp /= getExpToLevel(level);
        }
    }

    public void giveExpLevels(int amount) {
        level += amount;
        if (level < 0) {
            level = 0;
            exp = 0;
            totalExperience = 0;
        }
    }

    // --- death and respawn ---

    /**
     * As Paper: the drops are the inventory (none with keepInventory), the dropped experience min(level * 7, 100)
     * (0 with keepInventory), keepLevel starts as keepInventory. After the event the inventory is cleared unless
     * kept, every drop falls at the death spot and the dropped experience as one orb. The player stays dead
     * until {@link #respawn}.
     */
    @Override
    protected void die(StandInEntity killerEntity) {
        restoreHealth(0);
        closeInventory();
        setKiller(killerEntity instanceof Player killerPlayer ? killerPlayer : null);
        boolean keepInventory = getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY);
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) {
            for (ItemStack item : inventory.getContents()) {
                if (!StandInInventory.isEmpty(item)) {
                    drops.add(item.clone());
                }
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, keepInventory ? 0 : Math.min(level * 7, 100));
        event.setKeepInventory(keepInventory);
        event.setKeepLevel(keepInventory);
        server.getPluginManager().callEvent(event);
        lastDeath = event;
        Location at = getLocation();
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        for (ItemStack drop : event.getDrops()) {
            if (!StandInInventory.isEmpty(drop)) {
                getWorld().dropItem(at, drop);
            }
        }
        if (event.getDroppedExp() > 0) {
            getWorld().spawnExperienceOrb(at, event.getDroppedExp());
        }
        String cause = getLastDamageCause() == null ? "" : " (" + getLastDamageCause().getCause() + ")";
        server.output().print(name, "death", (killerEntity == null ? "died" : "killed by " + killerEntity.getName()) + cause
                + " at " + Actions.where(at) + ", drops " + event.getDrops().size() + ", exp " + event.getDroppedExp());
    }

    /**
     * As Paper: health to max, food 20, saturation 5, effects cleared; experience kept when the death event said
     * keepLevel (it overrides the rest), else the event's new level and total with its new points given on top.
     * Then PlayerRespawnEvent at the main world's spawn, and the player moves to its respawn location.
     */
    public void respawn() {
        restoreHealth(getMaxHealth());
        foodLevel = 20;
        saturation = 5;
        exhaustion = 0;
        clearPotionEffects();
        setKiller(null);
        PlayerDeathEvent death = lastDeath;
        lastDeath = null;
        if (death != null && !death.getKeepLevel()) {
            level = death.getNewLevel();
            totalExperience = death.getNewTotalExp();
            exp = 0;
            giveExp(death.getNewExp());
        }
        StandInWorld main = (StandInWorld) server.getWorlds().get(0);
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, main.getSpawnLocation());
        server.getPluginManager().callEvent(event);
        setLocation(event.getRespawnLocation());
        server.output().print(name, "respawn", "at " + Actions.where(getLocation()));
    }

    // --- inventory ---

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInEntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public StandInInventoryView getOpenInventory() {
        return openView;
    }

    /** Whether a menu (anything but the player's own inventory) is open. */
    public boolean hasMenuOpen() {
        return openView != ownView;
    }

    /** Closes an open menu first; InventoryOpenEvent, and no view when it is cancelled. */
    @Override
    public StandInInventoryView openInventory(Inventory inventory) {
        if (hasMenuOpen()) {
            closeInventory();
        }
        StandInInventoryView view = new StandInInventoryView(this, inventory, this.inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    /** InventoryCloseEvent for an open menu; the item on the cursor goes back to the inventory (or drops). */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == ownView) {
            return;
        }
        openView = ownView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            for (ItemStack leftover : inventory.addItem(held).values()) {
                getWorld().dropItem(getLocation(), leftover);
            }
        }
    }

    /** The stack on the cursor itself, or an empty (air) stack. */
    @Override
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = StandInInventory.isEmpty(item) ? null : item.clone();
    }

    @Override
    public boolean isDeeplySleeping() {
        return false;
    }

    @Override
    public int getSleepTicks() {
        return 0;
    }
}

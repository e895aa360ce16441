// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import standin.server.inventory.StandInPersistentDataContainer;

/**
 * An entity in a {@link StandInWorld}: id, type, location, custom name and persistent data. Subclasses
 * add living entities ({@link StandInLivingEntity}), players, dropped items and experience orbs.
 */
public class StandInEntity implements Entity {

    protected final StandInServer server;
    private final int id;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean removed;
    private EntityDamageEvent lastDamageCause;
    private final StandInPersistentDataContainer persistentData = new StandInPersistentDataContainer();
    /** What the plug-in set that the stand-in does not act on (flags, looks); {@code entities} lists it. */
    private final Map<String, Object> traits = new TreeMap<>();

    public StandInEntity(StandInServer server, EntityType type, Location location) {
        this.server = server;
        this.id = server.nextEntityId();
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy: changing it does not move the entity. */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public StandInWorld getWorld() {
        return (StandInWorld) location.getWorld();
    }

    /** Moves the entity, from one world's entity list to the other's when the world changes. */
    public void setLocation(Location to) {
        StandInWorld from = getWorld();
        location = to.clone();
        if (from != getWorld() && !removed) {
            from.removeEntity(this);
            getWorld().addEntity(this);
        }
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location = new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        if (removed || location.getWorld() == null) {
            return CompletableFuture.completedFuture(false);
        }
        setLocation(location);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead();
    }

    @Override
    public void remove() {
        if (!removed) {
            removed = true;
            getWorld().removeEntity(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    /** For a player who joins again after quitting. */
    protected void unremove() {
        removed = false;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        trait("name-visible", flag);
    }

    @Override
    public void setInvulnerable(boolean flag) {
        trait("invulnerable", flag);
    }

    @Override
    public void setPersistent(boolean persistent) {
        trait("persistent", persistent);
    }

    @Override
    public void setSilent(boolean flag) {
        trait("silent", flag);
    }

    /** Keeps a trait for {@code entities}; false or null clears it. */
    protected void trait(String name, Object value) {
        if (value == null || Boolean.FALSE.equals(value)) {
            traits.remove(name);
        } else {
            traits.put(name, value);
        }
    }

    /** The traits as {@code name-visible, profession=CLERIC}; empty when none is set. */
    public String traits() {
        StringBuilder text = new StringBuilder();
        traits.forEach((name, value) -> text.append(text.length() == 0 ? "" : ", ").append(name)
                .append(Boolean.TRUE.equals(value) ? "" : "=" + value));
        return text.toString();
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    @Override
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("Folia's entity scheduler: this stand-in is a Paper server, not Folia");
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** The custom name, else the type's name as the game shows it (e.g. "Zombie"). */
    @Override
    public String getName() {
        if (customName != null) {
            return customName;
        }
        return nameOf(type.name());
    }

    /** An enum constant's name as the game shows it, e.g. GOLD_NUGGET as "Gold nugget". */
    public static String nameOf(String constant) {
        String words = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** Entities other than players ignore messages. */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + type + ", name=" + getName() + "}";
    }
}

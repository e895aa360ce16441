// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.audience.Audience;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * A world: name, spawn at (0, 64, 0), game rules with the vanilla defaults, and its entities in spawn order.
 * Every chunk counts as loaded; there are no blocks beyond their locations.
 */
public class StandInWorld implements World {

    private static final Map<String, Object> DEFAULT_RULES = Map.ofEntries(
            Map.entry("doMobLoot", true), Map.entry("keepInventory", false));

    private final StandInServer server;
    private final String name;
    private final Map<String, Object> rules = new ConcurrentHashMap<>(DEFAULT_RULES);
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule that is neither of the two defaults nor ever set gives null here, unlike Paper,
        // which gives a value for every known game rule.
        return (T) rules.get(rule.getName());
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (value == null) {
            return false;
        }
        rules.put(rule.getName(), value);
        return true;
    }

    /** Every entity in spawn order, players included. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<StandInPlayer> getPlayers() {
        List<StandInPlayer> players = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (entity instanceof StandInPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** The entity with this id, or null. */
    public StandInEntity getEntity(int id) {
        for (StandInEntity entity : entities) {
            if (entity.getEntityId() == id) {
                return entity;
            }
        }
        return null;
    }

    void addEntity(StandInEntity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StandInChunk(x, z);
    }

    /**
     * A living type gives a mob (a {@link StandInVillager} for villagers), anything else a plain entity (nothing
     * here flies or hits); players and items cannot be spawned.
     */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type == EntityType.PLAYER || type == EntityType.ITEM || type == EntityType.UNKNOWN) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
        StandInEntity entity;
        if (type == EntityType.VILLAGER) {
            entity = new StandInVillager(server, at);
        } else if (type.isAlive()) {
            entity = new StandInMob(server, type, at);
        } else if (type == EntityType.EXPERIENCE_ORB) {
            entity = new StandInExperienceOrb(server, at, 0);
        } else {
            entity = new StandInEntity(server, type, at);
        }
        addEntity(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        StandInItem dropped = new StandInItem(server, new Location(this, location.getX(), location.getY(),
                location.getZ()), item);
        addEntity(dropped);
        return dropped;
    }

    /** Dropped where asked (a real server scatters it a little). */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    public StandInExperienceOrb spawnExperienceOrb(Location location, int experience) {
        StandInExperienceOrb orb = new StandInExperienceOrb(server, new Location(this, location.getX(),
                location.getY(), location.getZ()), experience);
        addEntity(orb);
        return orb;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        server.output().print(name, "particle", particle + " x" + count + " at " + Actions.where(location));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        // The offsets and the extra value are ignored, so only the type, place and count reach the
        // output.
        spawnParticle(particle, location, count);
    }

    /** The players in this world. */
    @Override
    public Iterable<? extends Audience> audiences() {
        return getPlayers();
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }

    /** A 16 x 16 column of the world. */
    private final class StandInChunk implements Chunk {
        private final int x;
        private final int z;

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Block getBlock(int bx, int y, int bz) {
            Location location = new Location(StandInWorld.this, (x << 4) + bx, y, (z << 4) + bz);
            return location::clone;
        }

        @Override
        public Entity[] getEntities() {
            List<Entity> inside = new ArrayList<>();
            for (StandInEntity entity : entities) {
                Location at = entity.getLocation();
                if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                    inside.add(entity);
                }
            }
            return inside.toArray(new Entity[0]);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof StandInChunk other && other.x == x && other.z == z && other.world() == world();
        }

        @Override
        public int hashCode() {
            return 31 * (31 * x + z) + name.hashCode();
        }

        private StandInWorld world() {
            return StandInWorld.this;
        }
    }
}

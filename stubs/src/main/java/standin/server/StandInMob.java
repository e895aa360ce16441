// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import standin.server.inventory.StandInEntityEquipment;

/**
 * A spawned mob (any living type but the player). Its drops are one typical item of its kind, the items it
 * picked up and guaranteed equipment; its experience is 5 for a hostile mob, else 1 (0 for villagers,
 * golems and armour stands).
 */
public class StandInMob extends StandInLivingEntity {

    private static final Map<EntityType, Double> MAX_HEALTH = Map.ofEntries(
            Map.entry(EntityType.SPIDER, 16.0), Map.entry(EntityType.CAVE_SPIDER, 12.0),
            Map.entry(EntityType.ENDERMAN, 40.0), Map.entry(EntityType.WITCH, 26.0),
            Map.entry(EntityType.IRON_GOLEM, 100.0), Map.entry(EntityType.WITHER, 300.0),
            Map.entry(EntityType.ENDER_DRAGON, 200.0), Map.entry(EntityType.WARDEN, 500.0),
            Map.entry(EntityType.RAVAGER, 100.0), Map.entry(EntityType.PIG, 10.0), Map.entry(EntityType.COW, 10.0),
            Map.entry(EntityType.SHEEP, 8.0), Map.entry(EntityType.CHICKEN, 4.0), Map.entry(EntityType.WOLF, 8.0),
            Map.entry(EntityType.GHAST, 10.0), Map.entry(EntityType.PIGLIN, 16.0),
            Map.entry(EntityType.EVOKER, 24.0), Map.entry(EntityType.VINDICATOR, 24.0),
            Map.entry(EntityType.PILLAGER, 24.0), Map.entry(EntityType.SNOW_GOLEM, 4.0));
    private static final Map<EntityType, Material> DROP = Map.ofEntries(
            Map.entry(EntityType.ZOMBIE, Material.ROTTEN_FLESH), Map.entry(EntityType.HUSK, Material.ROTTEN_FLESH),
            Map.entry(EntityType.DROWNED, Material.ROTTEN_FLESH),
            Map.entry(EntityType.ZOMBIE_VILLAGER, Material.ROTTEN_FLESH),
            Map.entry(EntityType.ZOMBIFIED_PIGLIN, Material.ROTTEN_FLESH), Map.entry(EntityType.SKELETON, Material.BONE),
            Map.entry(EntityType.STRAY, Material.BONE), Map.entry(EntityType.WITHER_SKELETON, Material.BONE),
            Map.entry(EntityType.CREEPER, Material.GUNPOWDER), Map.entry(EntityType.SPIDER, Material.STRING),
            Map.entry(EntityType.CAVE_SPIDER, Material.STRING), Map.entry(EntityType.ENDERMAN, Material.ENDER_PEARL),
            Map.entry(EntityType.BLAZE, Material.BLAZE_ROD), Map.entry(EntityType.SLIME, Material.SLIME_BALL),
            Map.entry(EntityType.COW, Material.BEEF), Map.entry(EntityType.PIG, Material.PORKCHOP),
            Map.entry(EntityType.CHICKEN, Material.FEATHER), Map.entry(EntityType.SHEEP, Material.WHITE_WOOL));
    private static final Set<EntityType> HOSTILE = Set.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN, EntityType.SKELETON, EntityType.STRAY,
            EntityType.BOGGED, EntityType.WITHER_SKELETON, EntityType.CREEPER, EntityType.SPIDER,
            EntityType.CAVE_SPIDER, EntityType.ENDERMAN, EntityType.WITCH, EntityType.BLAZE, EntityType.PILLAGER,
            EntityType.VINDICATOR, EntityType.EVOKER, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.PHANTOM,
            EntityType.SILVERFISH, EntityType.ENDERMITE, EntityType.VEX, EntityType.GUARDIAN,
            EntityType.ELDER_GUARDIAN, EntityType.SHULKER, EntityType.GHAST, EntityType.HOGLIN, EntityType.ZOGLIN,
            EntityType.RAVAGER, EntityType.WARDEN, EntityType.BREEZE, EntityType.SLIME, EntityType.MAGMA_CUBE,
            EntityType.WITHER, EntityType.ENDER_DRAGON);
    private static final Set<EntityType> NO_EXPERIENCE = Set.of(EntityType.VILLAGER, EntityType.WANDERING_TRADER,
            EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM, EntityType.ARMOR_STAND, EntityType.ALLAY);

    private final StandInEntityEquipment equipment = new StandInEntityEquipment(null);
    private final List<ItemStack> pickedUp = new ArrayList<>();

    public StandInMob(StandInServer server, EntityType type, Location location) {
        // Any type missing from MAX_HEALTH gets 20 in this stub, while the game gives many
        // unlisted mobs other values (a rabbit 3, a bat 6).
        super(server, type, location, MAX_HEALTH.getOrDefault(type, 20.0));
    }

    @Override
    public StandInEntityEquipment getEquipment() {
        return equipment;
    }

    /** An item this mob picked up; it drops again when the mob dies. */
    public void keep(ItemStack item) {
        pickedUp.add(item.clone());
    }

    @Override
    protected void die(StandInEntity killerEntity) {
        restoreHealth(0);
        StandInWorld world = getWorld();
        boolean loot = world.getGameRuleValue(GameRule.DO_MOB_LOOT);
        List<ItemStack> drops = new ArrayList<>();
        // Loot in this stub is one fixed item per listed type, while the game rolls loot tables
        // with random counts, looting and rare drops.
        if (loot && DROP.containsKey(getType())) {
            drops.add(new ItemStack(DROP.get(getType())));
        }
        drops.addAll(pickedUp);
        drops.addAll(equipmentDrops());
        // Experience in this stub is a flat 5 or 1, while the game varies it by mob and equipment
        // (a blaze gives 10, the wither 50).
        int experience = !loot || NO_EXPERIENCE.contains(getType()) ? 0 : HOSTILE.contains(getType()) ? 5 : 1;
        EntityDeathEvent event = new EntityDeathEvent(this, drops, experience);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            restoreHealth(getMaxHealth());
            server.output().print(world.getName(), "death", getEntityId() + " " + getType() + " did not die (event cancelled)");
            return;
        }
        Location at = getLocation();
        remove();
        pickedUp.clear();
        for (ItemStack drop : event.getDrops()) {
            world.dropItem(at, drop);
        }
        if (event.getDroppedExp() > 0) {
            world.spawnExperienceOrb(at, event.getDroppedExp());
        }
        server.output().print(world.getName(), "death", getEntityId() + " " + getType()
                + (getCustomName() == null ? "" : " \"" + getCustomName() + "\"")
                + " died, drops " + event.getDrops().size() + ", exp " + event.getDroppedExp());
    }
}

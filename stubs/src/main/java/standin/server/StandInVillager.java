// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

/** A villager; its looks (profession, type) are listed by {@code entities}. */
public class StandInVillager extends StandInMob implements Villager {

    public StandInVillager(StandInServer server, Location location) {
        super(server, EntityType.VILLAGER, location);
    }

    @Override
    public void setProfession(Profession profession) {
        trait("profession", profession);
    }

    @Override
    public void setVillagerType(Type type) {
        trait("villager-type", type);
    }
}

// Stand-in for the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

public class StandInVillager extends StandInMob implements Villager {

    private Profession profession = Profession.NONE;
    private Type villagerType = Type.PLAINS;

    public StandInVillager(StandInServer server, Location location) {
        super(server, EntityType.VILLAGER, location);
    }

    public Profession getProfession() {
        return profession;
    }

    @Override
    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public Type getVillagerType() {
        return villagerType;
    }

    @Override
    public void setVillagerType(Type type) {
        this.villagerType = type;
    }
}

// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/** An experience orb (the API stand-in has no type for it: it is a plain entity holding its points). */
public class StandInExperienceOrb extends StandInEntity {

    private final int experience;

    public StandInExperienceOrb(StandInServer server, Location location, int experience) {
        super(server, EntityType.EXPERIENCE_ORB, location);
        this.experience = experience;
    }

    public int getExperience() {
        return experience;
    }
}

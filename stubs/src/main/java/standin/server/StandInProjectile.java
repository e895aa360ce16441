// Stand-in for the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;

/** A spawned arrow, snowball, fireball, ... (it does not fly here). */
public class StandInProjectile extends StandInEntity implements Projectile {

    public StandInProjectile(StandInServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}

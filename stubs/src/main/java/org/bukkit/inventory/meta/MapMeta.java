// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {

    void setMapView(MapView map);

    void setScaling(boolean value);

    void setLocationName(String name);

    void setColor(Color color);
}

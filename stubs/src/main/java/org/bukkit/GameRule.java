// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A world game rule, named as in the {@code /gamerule} command.
 */
public final class GameRule<T> {
    private static final Map<String, GameRule<?>> RULES = new LinkedHashMap<>();

    public static final GameRule<Boolean> DO_MOB_LOOT = new GameRule<>("doMobLoot", Boolean.class);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        RULES.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    /** The rule with this exact name, or null. */
    public static GameRule<?> getByName(String name) {
        return RULES.get(name);
    }

    public static GameRule<?>[] values() {
        return RULES.values().toArray(new GameRule<?>[0]);
    }

    @Override
    public String toString() {
        return "GameRule{key=" + name + ", type=" + type + "}";
    }
}

// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** A named area with flag values (all regions rank alike here). Ids are case-insensitive (kept in lower case). */
public abstract class ProtectedRegion implements Comparable<ProtectedRegion> {
    public static final String GLOBAL_REGION = "__global__";
    private static final Pattern VALID_ID = Pattern.compile("^[A-Za-z0-9_,'\\-\\+/]+$");

    private final String id;
    private final Map<Flag<?>, Object> flags = new LinkedHashMap<>();

    protected ProtectedRegion(String id) {
        if (!isValidId(id)) {
            throw new IllegalArgumentException("Invalid region ID: " + id);
        }
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    /** Sets the flag's value here; null removes it. */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    public abstract boolean contains(BlockVector3 position);

    public static boolean isValidId(String id) {
        return VALID_ID.matcher(id).matches();
    }

    /** By id. */
    @Override
    public int compareTo(ProtectedRegion other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProtectedRegion other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ProtectedRegion{id='" + id + "', type='" + getClass().getSimpleName() + "'}";
    }
}

// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.flags;

import java.util.Collection;
import java.util.regex.Pattern;

/** A region flag: a name, a default, and how a value is read from text. */
public abstract class Flag<T> {
    private static final Pattern VALID_NAME = Pattern.compile("^[:A-Za-z0-9\\-]{1,40}$");

    private final String name;

    protected Flag(String name) {
        if (name != null && !isValidName(name)) {
            throw new IllegalArgumentException("Invalid flag name used");
        }
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** The value used where no region sets the flag. */
    public T getDefault() {
        return null;
    }

    /** Picks one of several values set at the same priority; the first unless the flag says otherwise. */
    public T chooseValue(Collection<T> values) {
        return values.isEmpty() ? null : values.iterator().next();
    }

    /** The value stored as {@code o} (e.g. text typed by an admin), or null when it is not one. */
    public abstract T unmarshal(Object o);

    public static boolean isValidName(String name) {
        return VALID_NAME.matcher(name).matches();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "'}";
    }
}

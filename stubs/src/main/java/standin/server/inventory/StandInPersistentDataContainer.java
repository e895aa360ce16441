// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server.inventory;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values kept in their primitive (stored) form, in insertion order; {@link #copy()} is deep. */
public class StandInPersistentDataContainer implements PersistentDataContainer {

    private static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("The key, type and value cannot be null");
        }
        values.put(key, type.toPrimitive(value, CONTEXT));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // The type is checked before reading, so a value stored under the key with another
        // primitive type gives the default here. A real server's getOrDefault throws
        // IllegalArgumentException in that case.
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof StandInPersistentDataContainer container) {
            return container.copy();
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Object element = Array.get(value, i);
                Array.set(copy, i, element == null ? null : copyValue(element));
            }
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInPersistentDataContainer other) || values.size() != other.values.size()) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object mine = entry.getValue();
            Object theirs = other.values.get(entry.getKey());
            if (theirs == null || !(mine.getClass().isArray()
                    ? Objects.deepEquals(mine, theirs) : mine.equals(theirs))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            hash += entry.getKey().hashCode() ^ (value.getClass().isArray() ? Array.getLength(value) : value.hashCode());
        }
        return hash;
    }

    /** {@code key=value, ...}, e.g. {@code deathpenalty:bungul=deathpenaltymonster}. */
    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ");
        values.forEach((key, value) -> joiner.add(key + "=" + (value.getClass().isArray()
                ? Arrays.deepToString(new Object[]{value}).replaceAll("^\\[|]$", "") : value)));
        return joiner.toString();
    }
}

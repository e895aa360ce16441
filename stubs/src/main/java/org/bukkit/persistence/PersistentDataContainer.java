// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored under namespaced keys, each with the {@link PersistentDataType} it was written with. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value is stored under the key and its primitive type matches. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /**
     * @return the value, or null when absent
     * @throws IllegalArgumentException when the stored value has another primitive type
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    void remove(NamespacedKey key);
}

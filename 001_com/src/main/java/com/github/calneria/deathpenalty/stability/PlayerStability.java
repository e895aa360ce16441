package com.github.calneria.deathpenalty.stability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents the Soul Instability data for a single player.
 * <p>
 * Higher {@link #getInstabilityPoints()} means a less stable soul.
 * </p>
 * <p>
 * Fields are backed by atomics so the data can be read and updated from
 * different threads.
 * </p>
 */
public class PlayerStability {

    /**
     * Identity key for this record; only the display name can change after construction.
     */
    private final UUID uuid;
    private volatile String playerName;

    /** Current instability points (0 = stable). */
    private final AtomicInteger instabilityPoints = new AtomicInteger(0);

    /** Time of the most recent recorded death (0 = never). */
    private final AtomicLong lastDeathTime = new AtomicLong(0L);

    /** Time of the most recent recorded recovery (0 = never). */
    private final AtomicLong lastRecoveryTime = new AtomicLong(0L);

    /** True when the in-memory state has changed since the last {@link #markClean()}. */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public PlayerStability(UUID uuid, String playerName, int initialPoints,
                           long lastDeathTime, long lastRecoveryTime) {
        this.uuid = uuid;
        this.playerName = playerName;
        // Only the lower bound is applied here; the cap is supplied by later writes through
        // maxPoints. dirty stays false, so a freshly built record starts clean.
        this.instabilityPoints.set(Math.max(0, initialPoints));
        this.lastDeathTime.set(lastDeathTime);
        this.lastRecoveryTime.set(lastRecoveryTime);
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        // A null or empty name keeps the previous one. Renaming does not set dirty.
        if (playerName != null && !playerName.isEmpty()) {
            this.playerName = playerName;
        }
    }

    public int getInstabilityPoints() {
        return instabilityPoints.get();
    }

    /**
     * Sets the instability points, clamped to {@code [0, maxPoints]}.
     *
     * @param points    new points
     * @param maxPoints configured maximum
     */
    public void setInstabilityPoints(int points, int maxPoints) {
        // The lower bound is applied last, so a maxPoints below 0 yields 0. Example: points 150,
        // max 100 gives 100; points -5 gives 0.
        int clamped = Math.max(0, Math.min(points, maxPoints));
        this.instabilityPoints.set(clamped);
        this.dirty.set(true);
    }

    /**
     * Adds (or removes, with a negative value) instability points atomically.
     *
     * @return the resulting points after the update (clamped to {@code [0, maxPoints]})
     */
    public int addInstabilityPoints(int delta, int maxPoints) {
        // A zero delta changes nothing and leaves dirty untouched.
        if (delta == 0) {
            return instabilityPoints.get();
        }
        // The clamp runs inside the atomic update so concurrent adds cannot push past the bounds.
        // The lambda may be retried, so it must stay free of side effects. Example: current 90,
        // delta 20, max 100 gives 100.
        int updated = instabilityPoints.updateAndGet(current -> {
            int next = current + delta;
            return Math.max(0, Math.min(next, maxPoints));
        });
        this.dirty.set(true);
        return updated;
    }

    /**
     * Reduces instability points by {@code delta}; non-positive deltas are
     * ignored.
     *
     * @return the resulting points (never below zero)
     */
    public int reduceInstabilityPoints(int delta) {
        if (delta <= 0) {
            return instabilityPoints.get();
        }
        // No upper cap is needed when subtracting. Example: 3 minus 5 gives 0.
        int updated = instabilityPoints.updateAndGet(current -> Math.max(0, current - delta));
        // Set even when the value was already 0 and nothing changed.
        this.dirty.set(true);
        return updated;
    }

    public long getLastDeathTime() {
        return lastDeathTime.get();
    }

    public void setLastDeathTime(long time) {
        this.lastDeathTime.set(time);
        this.dirty.set(true);
    }

    public long getLastRecoveryTime() {
        return lastRecoveryTime.get();
    }

    public void setLastRecoveryTime(long time) {
        this.lastRecoveryTime.set(time);
        this.dirty.set(true);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    public void markClean() {
        this.dirty.set(false);
    }
}

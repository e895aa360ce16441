/*
 * Tracks one player's curse instance: which curse it is, its level, and a wall-clock expiry
 * window, with a permanent flag that overrides all timing. Times are epoch milliseconds from
 * System.currentTimeMillis, so nothing has to tick; callers ask isExpired or getRemainingSeconds
 * whenever they need the state. Duration changes go through refreshDuration, which restarts from
 * now, or extendDuration, which pushes the current end further out.
 */
package com.github.calneria.deathpenalty.curse;

import java.util.UUID;

public class ActiveCurse {

    private final UUID playerUUID;
    private final DeathCurse curse;

    private int level;

    private boolean permanent;
    private long startedAtMillis;
    private long expiresAtMillis;

    public ActiveCurse(UUID playerUUID, DeathCurse curse, int level, long durationSeconds, boolean permanent) {
        this.playerUUID = playerUUID;
        this.curse = curse;
        // Levels below 1 are raised to 1, here and in setLevel, so level minus one is never
        // negative.
        this.level = Math.max(1, level);
        this.permanent = permanent;
        this.startedAtMillis = System.currentTimeMillis();
        // For example, durationSeconds 60 puts the expiry 60000 ms after the start; the window is
        // still computed when permanent is true but the checks ignore it.
        this.expiresAtMillis = this.startedAtMillis + (durationSeconds * 1000L);
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public DeathCurse getCurse() {
        return curse;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public long getStartedAtMillis() {
        return startedAtMillis;
    }

    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    public boolean isExpired() {
        if (permanent)
            return false;
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    /**
     * Returns remaining seconds, or -1 if permanent.
     */
    public long getRemainingSeconds() {
        if (permanent)
            return -1;
        long diff = expiresAtMillis - System.currentTimeMillis();
        // Integer division floors, so 1500 ms left reports 1; once past the expiry the negative
        // difference is clamped to 0.
        return Math.max(0, diff / 1000);
    }

    /**
     * Reset the expiry to now + given duration seconds.
     */
    public void refreshDuration(long durationSeconds) {
        this.startedAtMillis = System.currentTimeMillis();
        this.expiresAtMillis = this.startedAtMillis + (durationSeconds * 1000L);
    }

    /**
     * Extends remaining time by the provided duration. If the curse is expired, it
     * refreshes as if it were new.
     */
    public void extendDuration(long additionalSeconds) {
        if (permanent)
            return;
        // An expired curse restarts from now, because adding to an end time already in the past
        // could leave it still expired.
        if (isExpired()) {
            refreshDuration(additionalSeconds);
        } else {
            this.expiresAtMillis += additionalSeconds * 1000L;
        }
    }
}

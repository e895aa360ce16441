package com.github.calneria.deathpenalty.scheduler;

/**
 * cancel() is idempotent; once cancelled, a handle stays cancelled.
 */
public interface TaskHandle {

    /** Cancels the scheduled work and releases internal tracking. */
    void cancel();

    /** Returns whether the work cannot run any further. */
    boolean isCancelled();
}

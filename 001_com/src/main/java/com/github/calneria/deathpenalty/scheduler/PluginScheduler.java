/*
 * Wraps the Bukkit scheduler and Folia's entity, region, global and async schedulers behind one
 * API, choosing the platform once at construction. Each scheduling method registers a
 * PortableTaskHandle in a shared concurrent set, schedules the native task, then attaches that
 * task to the handle so that a cancel reaches it whichever happens first. Task bodies pass through
 * runOneShot or runRepeating, which skip the work once shutdown has begun or the handle is
 * cancelled. cancelAll sets the shutdown flag once and cancels every tracked handle; after that
 * register returns null and every scheduling call returns the shared cancelled handle.
 */
package com.github.calneria.deathpenalty.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PluginScheduler {

    /**
     * The respawn poll timer fires once per tick, so the 1,201st poll cancels the wait whether or
     * not the player has respawned.
     */
    private static final long RESPAWN_POLL_TIMEOUT_TICKS = 1_200L; // 60 seconds

    private final Plugin plugin;
    /**
     * Every scheduling method branches on this, so a handle's native task is either a BukkitTask
     * or a ScheduledTask.
     */
    private final boolean folia;
    /**
     * Never reset once set, so an instance cannot schedule anything again after cancelAll.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Holds handles whose work is pending or repeating; a handle leaves on cancel or, for one-shot
     * work, on complete, so finished tasks do not accumulate. A concurrent set is used because
     * Folia callbacks run on region threads.
     */
    private final Set<PortableTaskHandle> tasks = ConcurrentHashMap.newKeySet();

    public PluginScheduler(final Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    public boolean isFolia() {
        return this.folia;
    }

    /**
     * Schedules work for an entity. On Folia this runs when the entity's region is available; otherwise it
     * runs on the main thread.
     */
    public TaskHandle runEntity(final Entity entity, final Runnable action) {
        // The zero delay sends Folia work through run(); if the entity retires, the handle is only
        // cancelled, so callers who must hear about retirement use the three-argument overload.
        return this.runEntityLater(entity, 0L, action);
    }

    /**
     * Schedules entity work with a retirement callback used when Folia reports that the entity's thread is gone.
     */
    public TaskHandle runEntity(final Entity entity, final Runnable action, final Runnable retired) {
        // A null handle means shutdown has begun; retired still runs so the caller's cleanup
        // happens even though nothing was scheduled.
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            retired.run();
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            // The callback and the line after the call both attach the same task; whichever attach
            // runs first stores it and the other does nothing.
            final ScheduledTask task = entity.getScheduler().run(this.plugin, scheduledTask -> {
                handle.attach(scheduledTask);
                this.runOneShot(handle, action);
            }, () -> {
                handle.cancel();
                retired.run();
            });
            // Null means the entity was already removed; Folia then calls neither callback, so the
            // handle is released and the retired callback runs here.
            if (task == null) {
                handle.cancel();
                retired.run();
            }
            // attach ignores null, so this line has no effect on the removed-entity path.
            handle.attach(task);
        } else {
            // On Bukkit there is no per-entity retirement, so the retired callback is never
            // invoked on this path.
            final BukkitTask task = Bukkit.getScheduler().runTask(this.plugin, () -> this.runOneShot(handle, action));
            handle.attach(task);
        }
        return handle;
    }

    /**
     * Schedules delayed entity work. If a Folia entity retires while waiting, the handle is only cancelled.
     */
    public TaskHandle runEntityLater(final Entity entity, final long delayTicks, final Runnable action) {
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            final Consumer<ScheduledTask> callback = scheduledTask -> {
                handle.attach(scheduledTask);
                this.runOneShot(handle, action);
            };
            // A delay of zero or less goes to run() rather than runDelayed(). If the entity
            // retires first, or was already removed so that no task is returned, the handle is
            // cancelled and the action never runs.
            final ScheduledTask task = delayTicks <= 0L
                    ? entity.getScheduler().run(this.plugin, callback, handle::cancel)
                    : entity.getScheduler().runDelayed(this.plugin, callback, handle::cancel, delayTicks);
            if (task == null) {
                handle.cancel();
            }
            handle.attach(task);
        } else {
            // Any delay of zero or less becomes runTask, so -5 behaves like 0.
            final BukkitTask task = delayTicks <= 0L
                    ? Bukkit.getScheduler().runTask(this.plugin, () -> this.runOneShot(handle, action))
                    : Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.runOneShot(handle, action), delayTicks);
            handle.attach(task);
        }
        return handle;
    }

    /**
     * Repeats work on the entity's scheduler. On retirement the repeating task is cancelled without invoking the
     * body again.
     */
    public TaskHandle repeatEntity(
            final Entity entity,
            final long initialDelayTicks,
            final long periodTicks,
            final Consumer<TaskHandle> action
    ) {
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            // Both delays are clamped to at least one tick here, while the Bukkit branch keeps an
            // initial delay of 0; a call with initial delay 0 therefore starts one tick later on
            // Folia.
            final ScheduledTask task = entity.getScheduler().runAtFixedRate(this.plugin, scheduledTask -> {
                handle.attach(scheduledTask);
                // The body receives the handle so it can stop itself with cancel; runRepeating
                // rechecks the flag before each run.
                this.runRepeating(handle, action);
            }, handle::cancel, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
            // No task is returned for an entity already removed.
            if (task == null) {
                handle.cancel();
            }
            handle.attach(task);
        } else {
            final BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                    this.plugin,
                    () -> this.runRepeating(handle, action),
                    Math.max(0L, initialDelayTicks),
                    Math.max(1L, periodTicks)
            );
            handle.attach(task);
        }
        return handle;
    }

    /** Schedules world/region work at a location. */
    public TaskHandle runRegion(final Location location, final Runnable action) {
        return this.runRegionLater(location, 0L, action);
    }

    /** Schedules delayed world/region work at a location. */
    public TaskHandle runRegionLater(final Location location, final long delayTicks, final Runnable action) {
        final PortableTaskHandle handle = this.register();
        // Without a world there is no region to schedule on; a handle that was just registered is
        // cancelled so it leaves the tracked set before the shared cancelled handle is returned.
        if (handle == null || location == null || location.getWorld() == null) {
            if (handle != null) {
                handle.cancel();
            }
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            final Consumer<ScheduledTask> callback = scheduledTask -> {
                handle.attach(scheduledTask);
                this.runOneShot(handle, action);
            };
            // The region scheduler runs the callback on the region that owns the location.
            final ScheduledTask task = delayTicks <= 0L
                    ? Bukkit.getRegionScheduler().run(this.plugin, location, callback)
                    : Bukkit.getRegionScheduler().runDelayed(this.plugin, location, callback, delayTicks);
            handle.attach(task);
        } else {
            final BukkitTask task = delayTicks <= 0L
                    ? Bukkit.getScheduler().runTask(this.plugin, () -> this.runOneShot(handle, action))
                    : Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.runOneShot(handle, action), delayTicks);
            handle.attach(task);
        }
        return handle;
    }

    /** Schedules work on the global region. */
    public TaskHandle runGlobal(final Runnable action) {
        return this.runGlobalLater(0L, action);
    }

    /** Schedules delayed global work. */
    public TaskHandle runGlobalLater(final long delayTicks, final Runnable action) {
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            final Consumer<ScheduledTask> callback = scheduledTask -> {
                handle.attach(scheduledTask);
                this.runOneShot(handle, action);
            };
            final ScheduledTask task = delayTicks <= 0L
                    ? Bukkit.getGlobalRegionScheduler().run(this.plugin, callback)
                    : Bukkit.getGlobalRegionScheduler().runDelayed(this.plugin, callback, delayTicks);
            handle.attach(task);
        } else {
            final BukkitTask task = delayTicks <= 0L
                    ? Bukkit.getScheduler().runTask(this.plugin, () -> this.runOneShot(handle, action))
                    : Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.runOneShot(handle, action), delayTicks);
            handle.attach(task);
        }
        return handle;
    }

    /** Repeats global work until its handle is cancelled or the plugin shuts down. */
    public TaskHandle repeatGlobal(
            final long initialDelayTicks,
            final long periodTicks,
            final Consumer<TaskHandle> action
    ) {
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            // The global timer has no retired callback, so it ends only through its handle or
            // cancelAll.
            final ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                    this.plugin,
                    scheduledTask -> {
                        handle.attach(scheduledTask);
                        this.runRepeating(handle, action);
                    },
                    Math.max(1L, initialDelayTicks),
                    Math.max(1L, periodTicks)
            );
            handle.attach(task);
        } else {
            final BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                    this.plugin,
                    () -> this.runRepeating(handle, action),
                    Math.max(0L, initialDelayTicks),
                    Math.max(1L, periodTicks)
            );
            handle.attach(task);
        }
        return handle;
    }

    /**
     * Polls until the player is alive again, then runs after the requested number of additional polls. The player
     * is re-fetched by UUID on every poll. The action runs at most once per returned TaskHandle and never after
     * shutdown or cancellation.
     */
    public TaskHandle runAfterRespawn(final UUID uuid, final long delayTicks, final Consumer<Player> action) {
        // Null arguments return early without registering anything.
        if (uuid == null || action == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        // These atomics are shared by timer ticks and entity probes, which on Folia run on
        // different threads. probeQueued allows at most one pending probe, completed guarantees
        // the action runs at most once, pollNumber counts timer ticks, and readyPoll holds the
        // poll from which the action may run, with Long.MAX_VALUE meaning the player has not yet
        // been seen alive.
        final AtomicBoolean probeQueued = new AtomicBoolean(false);
        final AtomicBoolean completed = new AtomicBoolean(false);
        final AtomicLong pollNumber = new AtomicLong(0L);
        final AtomicLong readyPoll = new AtomicLong(Long.MAX_VALUE);
        // A negative delay is treated as zero.
        final long safeDelay = Math.max(0L, delayTicks);
        final Consumer<ScheduledTask> foliaPoll = scheduledTask -> {
            handle.attach(scheduledTask);
            this.pollForRespawn(handle, uuid, safeDelay, action, probeQueued, completed, pollNumber, readyPoll);
        };
        if (this.folia) {
            // The global timer forks a fresh entity task for each probe.
            final ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                    this.plugin,
                    foliaPoll,
                    1L,
                    1L
            );
            handle.attach(task);
        } else {
            // On Bukkit the timer runs on the main thread and each poll probes the player inline.
            final BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                    this.plugin,
                    () -> this.pollForRespawn(handle, uuid, safeDelay, action, probeQueued, completed,
                            pollNumber, readyPoll),
                    1L,
                    1L
            );
            handle.attach(task);
        }
        return handle;
    }

    /** Runs work off the server thread with a matching cancellation handle. */
    public TaskHandle runAsync(final Runnable action) {
        final PortableTaskHandle handle = this.register();
        if (handle == null) {
            return CancelledTaskHandle.INSTANCE;
        }
        if (this.folia) {
            final ScheduledTask task = Bukkit.getAsyncScheduler().runNow(this.plugin, scheduledTask -> {
                handle.attach(scheduledTask);
                this.runOneShot(handle, action);
            });
            handle.attach(task);
        } else {
            final BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> this.runOneShot(handle, action));
            handle.attach(task);
        }
        return handle;
    }

    /** Uses {@link Entity#teleportAsync(Location)} only when a destination world is available. */
    public CompletableFuture<Boolean> teleport(final Entity entity, final Location destination) {
        // Returns an already-completed false future instead of teleporting during shutdown or when
        // the entity, destination or world is missing.
        if (this.shuttingDown.get() || entity == null || destination == null || destination.getWorld() == null) {
            return CompletableFuture.completedFuture(false);
        }
        return entity.teleportAsync(destination);
    }

    /** Cancels plugin-owned tasks. Reentrant calls are harmless. */
    public void cancelAll() {
        // Only the first caller passes this check; later or concurrent calls return at once.
        if (!this.shuttingDown.compareAndSet(false, true)) {
            return;
        }
        // Works on a snapshot because each cancel removes its handle from the set.
        for (final PortableTaskHandle task : this.tasks.toArray(PortableTaskHandle[]::new)) {
            task.cancel();
        }
        // Drops anything left in the set; handles registered during shutdown have already
        // cancelled themselves in register.
        this.tasks.clear();
        // These bulk cancels cover only the global and async schedulers; entity and region tasks
        // are reached only through the handle cancels above.
        if (this.folia) {
            Bukkit.getGlobalRegionScheduler().cancelTasks(this.plugin);
            Bukkit.getAsyncScheduler().cancelTasks(this.plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(this.plugin);
        }
    }

    /**
     * The second check closes a race: if cancelAll takes its snapshot between the first check and
     * the add, the new handle would be missed, so it cancels itself, which also removes it from
     * the set, and null is returned.
     */
    private PortableTaskHandle register() {
        if (this.shuttingDown.get()) {
            return null;
        }
        final PortableTaskHandle handle = new PortableTaskHandle();
        this.tasks.add(handle);
        if (this.shuttingDown.get()) {
            handle.cancel();
            return null;
        }
        return handle;
    }

    /**
     * A skipped run still calls cancel so the handle is untracked. After a run, complete untracks
     * it even if the action throws, but leaves the cancelled flag false.
     */
    private void runOneShot(final PortableTaskHandle handle, final Runnable action) {
        if (this.shuttingDown.get() || handle.isCancelled()) {
            handle.cancel();
            return;
        }
        try {
            action.run();
        } finally {
            handle.complete();
        }
    }

    /**
     * Repeating work never calls complete; the handle stays tracked until it is cancelled. An
     * exception from the action propagates to the platform scheduler.
     */
    private void runRepeating(final PortableTaskHandle handle, final Consumer<TaskHandle> action) {
        if (this.shuttingDown.get() || handle.isCancelled()) {
            handle.cancel();
            return;
        }
        action.accept(handle);
    }

    private void pollForRespawn(
            final PortableTaskHandle handle,
            final UUID uuid,
            final long delayTicks,
            final Consumer<Player> action,
            final AtomicBoolean probeQueued,
            final AtomicBoolean completed,
            final AtomicLong pollNumber,
            final AtomicLong readyPoll
    ) {
        // Once completed is set, the action has already run, and cancelling stops the timer.
        if (this.shuttingDown.get() || handle.isCancelled() || completed.get()) {
            handle.cancel();
            return;
        }
        // Incremented on every tick, including ticks where a probe is still pending, so the
        // timeout and the delay count timer ticks rather than probes.
        final long currentPoll = pollNumber.incrementAndGet();
        if (currentPoll > RESPAWN_POLL_TIMEOUT_TICKS) {
            handle.cancel();
            return;
        }
        final Player player = Bukkit.getPlayer(uuid);
        // A player who is no longer online by UUID ends the wait.
        if (player == null) {
            handle.cancel();
            return;
        }
        // Returns without probing if the previous probe has not finished; the poll count has still
        // advanced.
        if (!probeQueued.compareAndSet(false, true)) {
            return;
        }
        final Runnable entityProbe = () -> {
            try {
                if (handle.isCancelled() || completed.get()) {
                    return;
                }
                if (!player.isOnline()) {
                    handle.cancel();
                    return;
                }
                // A dead or zero-health player leaves readyPoll untouched and polling continues.
                if (player.isDead() || player.getHealth() <= 0.0D) {
                    return;
                }
                // On the first alive sighting the ready poll becomes the current count plus the
                // delay: alive at count 40 with delay 20 gives 60, so probes from polls 40 to 59
                // return and the first probe captured at poll 60 or later runs the action.
                long ready = readyPoll.get();
                if (ready == Long.MAX_VALUE) {
                    final long candidate = pollNumber.get() + delayTicks;
                    // compareAndSet keeps the first candidate if two probes race.
                    readyPoll.compareAndSet(Long.MAX_VALUE, candidate);
                    ready = readyPoll.get();
                }
                // The completed flag is claimed before the action, so a second probe cannot run it
                // again.
                if (currentPoll < ready || !completed.compareAndSet(false, true)) {
                    return;
                }
                try {
                    action.accept(player);
                } finally {
                    // Cancelling stops the poll timer and untracks the handle even when the action
                    // throws.
                    handle.cancel();
                }
            } finally {
                // Cleared on every exit path so the next tick can queue another probe.
                probeQueued.set(false);
            }
        };
        // On Bukkit the timer is already on the main thread, so the probe runs inline.
        if (!this.folia) {
            entityProbe.run();
            return;
        }
        try {
            // Both the retired callback and a rejected schedule (an exception, or no task for a
            // player already removed) clear the flag; otherwise no further probe could be queued.
            if (player.getScheduler().run(this.plugin, scheduledTask -> entityProbe.run(), () -> probeQueued.set(false)) == null) {
                probeQueued.set(false);
            }
        } catch (final RuntimeException ignored) {
            probeQueued.set(false);
        }
    }

    /**
     * Detects the platform by checking whether this class can be loaded.
     */
    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (final ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Shared result when nothing was scheduled; cancel does nothing and isCancelled always reports
     * true.
     */
    private enum CancelledTaskHandle implements TaskHandle {
        INSTANCE;

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return true;
        }
    }

    /**
     * An inner class so cancel and complete can remove the handle from the outer tracked set.
     */
    private final class PortableTaskHandle implements TaskHandle {

        /**
         * Typed Object because it holds either a BukkitTask or a ScheduledTask, and it is set at
         * most once.
         */
        private final AtomicReference<Object> nativeTask = new AtomicReference<>();
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Cancel and attach may run in either order: if cancel came first while no task was
         * stored, attaching the task afterwards cancels it immediately, so the native task cannot
         * outlive its handle.
         */
        void attach(final Object task) {
            if (task == null || !this.nativeTask.compareAndSet(null, task)) {
                return;
            }
            if (this.cancelled.get()) {
                this.cancelNative(task);
            }
        }

        /**
         * Untracks the handle without marking it cancelled.
         */
        void complete() {
            PluginScheduler.this.tasks.remove(this);
        }

        @Override
        public void cancel() {
            // Only the first cancel does any work, so repeated or concurrent cancels are harmless.
            if (!this.cancelled.compareAndSet(false, true)) {
                return;
            }
            final Object task = this.nativeTask.get();
            if (task != null) {
                this.cancelNative(task);
            }
            PluginScheduler.this.tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled.get();
        }

        /**
         * Task objects of any other type are ignored.
         */
        private void cancelNative(final Object task) {
            if (task instanceof BukkitTask bukkitTask) {
                bukkitTask.cancel();
            } else if (task instanceof ScheduledTask scheduledTask) {
                scheduledTask.cancel();
            }
        }
    }
}

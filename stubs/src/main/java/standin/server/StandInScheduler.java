// Stand-in of the Paper server (not the real one): the Bukkit scheduler.
package standin.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Main-thread tasks run in {@link #heartbeat()}, once a tick (20 a second in a run; stepped by a
 * test). A task scheduled with delay d runs at the d-th next tick (0 counts as 1). Async tasks run
 * at once on a small pool; {@link #awaitAsync()} waits until none is pending.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final long AWAIT_MILLIS = 30_000;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final Set<Task> async = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool;
    private final Object asyncLock = new Object();
    private int pendingAsync;
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "StandIn Async #" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public long currentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(new Task(plugin, task, -1), delay);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 in this stub, so the task repeats every tick. CraftBukkit
        // treats a negative period as no repeat and runs the task once.
        return schedule(new Task(plugin, task, Math.max(1, period)), delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, -1);
        async.add(handle);
        submit(() -> {
            try {
                if (!handle.cancelled) {
                    handle.run();
                }
            } finally {
                async.remove(handle);
            }
        });
        return handle;
    }

    /** Runs work of the server itself (e.g. async chat) on the pool; counted by {@link #awaitAsync()}. */
    public Future<?> submit(Runnable work) {
        synchronized (asyncLock) {
            pendingAsync++;
        }
        return pool.submit(() -> {
            try {
                work.run();
            } finally {
                synchronized (asyncLock) {
                    pendingAsync--;
                    asyncLock.notifyAll();
                }
            }
        });
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(task -> task.plugin == plugin && task.cancelAndTrue());
        }
        for (Task task : async) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** One tick: runs the main-thread tasks that are due. */
    public void heartbeat() {
        long tick = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().nextRun <= tick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    /** Waits (up to 30 s) until no async work is pending or running. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + AWAIT_MILLIS;
        synchronized (asyncLock) {
            while (pendingAsync > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    server.getLogger().warning("Async work still running after " + AWAIT_MILLIS + " ms");
                    return;
                }
                try {
                    asyncLock.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void shutdown() {
        synchronized (queue) {
            queue.forEach(Task::cancel);
            queue.clear();
        }
        async.forEach(Task::cancel);
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Task task, long delay) {
        synchronized (queue) {
            task.nextRun = currentTick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long period) {
            // Only null is refused in this stub. CraftBukkit also throws
            // IllegalPluginAccessException when the plug-in is not enabled, which this stub
            // accepts.
            if (plugin == null || runnable == null) {
                throw new IllegalArgumentException("Plugin and task cannot be null");
            }
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, ex);
            }
        }

        private boolean cancelAndTrue() {
            cancel();
            return true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}

// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** One queue for every tick-based scheduler (global, region, entity) and a thread pool for async tasks. */
final class Scheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private static final int SCHEDULED = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

    /**
     * Global, region and entity tasks all wait in this one queue. They run one after another on
     * whichever thread calls tick, whereas Folia spreads regions over several tick threads.
     */
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.seq));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private long seq;
    private int pendingAsync;
    /** Whether a global-region task is running now; as on Folia, that region owns no entity. */
    private volatile boolean globalRunning;

    final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final StandInEntity entity;
        private final Runnable retired;
        private long due;
        private long seq;
        private int state;
        private volatile boolean global;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long period, StandInEntity entity, Runnable retired) {
            if (!plugin.isEnabled()) {
                throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
            }
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
        }

        @Override public Plugin getOwningPlugin() { return plugin; }

        @Override
        public boolean isCancelled() {
            synchronized (Scheduler.this) {
                return state == CANCELLED;
            }
        }

        @Override
        public CancelledState cancel() {
            synchronized (Scheduler.this) {
                switch (state) {
                    case CANCELLED: return CancelledState.CANCELLED_ALREADY;
                    case DONE: return CancelledState.ALREADY_EXECUTED;
                    case RUNNING:
                        if (period <= 0) return CancelledState.RUNNING;
                        state = CANCELLED;
                        return CancelledState.NEXT_RUNS_CANCELLED;
                    default:
                        state = CANCELLED;
                        queue.remove(this);
                        return CancelledState.CANCELLED_BY_CALLER;
                }
            }
        }

        private void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Task threw an exception", t);
            }
        }
    }

    synchronized long currentTick() { return tick; }

    boolean onGlobalRegion() { return globalRunning; }

    private Task global(Task task) {
        task.global = true;
        return task;
    }

    /** Queues a task due delay ticks from now; period 0 runs it once. */
    synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, StandInEntity entity, Runnable retired) {
        if (delay < 1) throw new IllegalArgumentException("Delay must be at least 1 tick: " + delay);
        Task task = new Task(plugin, body, period, entity, retired);
        task.due = tick + delay;
        task.seq = seq++;
        queue.add(task);
        return task;
    }

    /** Advances one tick and runs every task now due on the calling thread, in due then queue order. */
    void tick() {
        long now;
        synchronized (this) {
            now = ++tick;
        }
        while (true) {
            Task task;
            boolean retire;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > now) return;
                queue.poll();
                retire = task.entity != null && !task.entity.isValid();
                task.state = retire ? DONE : RUNNING;
            }
            if (retire) {
                if (task.retired != null) task.retired.run();
                continue;
            }
            globalRunning = task.global;
            task.run();
            globalRunning = false;
            synchronized (this) {
                if (task.state == RUNNING && task.period > 0) {
                    task.state = SCHEDULED;
                    task.due = now + task.period;
                    task.seq = seq++;
                    queue.add(task);
                } else if (task.state == RUNNING) {
                    task.state = DONE;
                }
            }
        }
    }

    static long period(long ticks) {
        if (ticks < 1) throw new IllegalArgumentException("Period must be at least 1 tick: " + ticks);
        return ticks;
    }

    synchronized void cancelAll(Plugin plugin) {
        queue.removeIf(task -> {
            if (task.plugin != plugin) return false;
            task.state = CANCELLED;
            return true;
        });
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return global(schedule(plugin, task, 1, 0, null, null)); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return global(schedule(plugin, task, delayTicks, 0, null, null));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return global(schedule(plugin, task, initialDelayTicks, period(periodTicks), null, null));
    }

    /**
     * The location is ignored and the task is not marked global, so it simply runs on the next
     * tick from the shared queue. Folia runs it on the region that owns the location.
     */
    @Override public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0, null, null); }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, 0, null, null);
        synchronized (this) {
            pendingAsync++;
        }
        try {
            async.execute(() -> {
                try {
                    boolean run;
                    synchronized (this) {
                        run = task.state == SCHEDULED;
                        task.state = run ? RUNNING : task.state;
                    }
                    if (run) task.run();
                } finally {
                    synchronized (this) {
                        task.state = task.state == RUNNING ? DONE : task.state;
                        pendingAsync--;
                        notifyAll();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            synchronized (this) {
                pendingAsync--;
                notifyAll();
            }
            throw new IllegalStateException("The async scheduler has stopped", e);
        }
        return task;
    }

    /** Waits until no async task is queued or running (at most a minute). */
    synchronized void awaitAsync() {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        try {
            while (pendingAsync > 0) {
                long left = end - System.nanoTime();
                if (left <= 0) throw new IllegalStateException(pendingAsync + " async task(s) still running after a minute");
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
